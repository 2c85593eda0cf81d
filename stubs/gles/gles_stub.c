/*
 * Stand-in for the device's libGLESv2, used on this machine (no GPU/GL here). It is not a
 * renderer: it offers a solid 64 x 48 framebuffer in which every pixel is RGBA
 * (0x33, 0x99, 0xCC, 0xFF), and the viewport covers all of it.
 */
#include <GLES2/gl2.h>

#define STUB_WIDTH 64
#define STUB_HEIGHT 48

static const unsigned char stub_pixel[4] = {0x33, 0x99, 0xCC, 0xFF};

void glGetIntegerv(GLenum pname, GLint *data) {
    if (pname == GL_VIEWPORT) {
        data[0] = 0;
        data[1] = 0;
        data[2] = STUB_WIDTH;
        data[3] = STUB_HEIGHT;
    }
}

/* Fills the asked rectangle (rows of width * 4 bytes), leaving pixels outside the framebuffer. */
void glReadPixels(GLint x, GLint y, GLsizei width, GLsizei height, GLenum format, GLenum type,
                  GLvoid *pixels) {
    if (format != GL_RGBA || type != GL_UNSIGNED_BYTE) {
        return;
    }
    for (GLint row = 0; row < height; row++) {
        for (GLint col = 0; col < width; col++) {
            if (x + col >= 0 && x + col < STUB_WIDTH && y + row >= 0 && y + row < STUB_HEIGHT) {
                unsigned char *p = (unsigned char *) pixels + ((long) row * width + col) * 4;
                for (int i = 0; i < 4; i++) {
                    p[i] = stub_pixel[i];
                }
            }
        }
    }
}
