/*
 * Stand-in for the device's <GLES2/gl2.h>, used on this machine (no GPU/GL here); not the real
 * header. It declares only the GLES2 types, constants and functions that garlador.c uses, with
 * their standard names and values. On a device the real header is found instead.
 */
#ifndef GARLADOR_STUB_GLES2_GL2_H
#define GARLADOR_STUB_GLES2_GL2_H

typedef unsigned int GLenum;
typedef int GLint;
typedef int GLsizei;
typedef void GLvoid;

#define GL_VIEWPORT       0x0BA2
#define GL_UNSIGNED_BYTE  0x1401
#define GL_RGBA           0x1908

void glGetIntegerv(GLenum pname, GLint *data);
void glReadPixels(GLint x, GLint y, GLsizei width, GLsizei height, GLenum format, GLenum type,
                  GLvoid *pixels);

#endif
