/*
 * libgarlador: the native half of co.garlador.garlador.JNI.
 *
 * - GIF encoding with giflib (per-frame, analysed or fixed palette).
 * - PNG frame files with libpng.
 * - GL framebuffer capture on the game's render thread, optionally flipped on a background thread.
 * - Debug logging through the static JNI.log(String).
 */
#include <jni.h>
#include <GLES2/gl2.h>
#include <gif_lib.h>
#include <png.h>
#include <pthread.h>
#include <semaphore.h>
#include <stdarg.h>
#include <stdbool.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* JNI_FN(void, setDebug) declares Java_co_garlador_garlador_JNI_native_1setDebug, bound by name. */
#define JNI_FN(type, name) JNIEXPORT type JNICALL Java_co_garlador_garlador_JNI_native_1##name

/* ---------------------------------------------------------------- logging */

static JavaVM *java_vm;
static jclass jni_class;
static jmethodID log_method;
static volatile bool debug_on;

/* printf-style; calls JNI.log when debug is on and the logger is set. */
static void dlog(const char *fmt, ...) {
    if (!debug_on || log_method == NULL) {
        return;
    }
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);

    JNIEnv *env;
    bool attached = false;
    if ((*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        /* A void * converts to the JNIEnv ** (Android) or void ** (JDK) parameter alike. */
        if ((*java_vm)->AttachCurrentThread(java_vm, (void *) &env, NULL) != JNI_OK) {
            return;
        }
        attached = true;
    }
    jstring text = (*env)->NewStringUTF(env, msg);
    if (text != NULL) {
        (*env)->CallStaticVoidMethod(env, jni_class, log_method, text);
        (*env)->DeleteLocalRef(env, text);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (attached) {
        (*java_vm)->DetachCurrentThread(java_vm);
    }
}

/* ---------------------------------------------------------------- GIF */

enum { GIF_DYNAMIC, GIF_ANALYZED, GIF_FIXED };

#define MAX_SAMPLES (1 << 18)      /* pixels kept for the ANALYZED palette */
#define SAMPLES_PER_FRAME 4096     /* pixels sampled from each analysed frame */

static struct {
    int mode, width, height, fps, frames;
    char *path;
    GifFileType *file;             /* opened at the first frame, when the height is known */
    bool failed;
    ColorMapObject *palette;       /* ANALYZED and FIXED: the global palette */
    GifByteType *samples;          /* ANALYZED: r, g and b planes of MAX_SAMPLES each */
    long sampled;                  /* pixels offered to the sample reservoir so far */
    short nearest[1 << 15];        /* ANALYZED: palette index per 5-bit RGB, -1 = not known */
    GifByteType *scratch;          /* per frame: r, g, b planes and the index plane */
    size_t scratch_size;
} gif;

static void gif_reset(void) {
    if (gif.file != NULL) {
        EGifCloseFile(gif.file, NULL);
    }
    GifFreeMapObject(gif.palette);
    free(gif.path);
    free(gif.samples);
    free(gif.scratch);
    memset(&gif, 0, sizeof gif);
}

static void gif_init(int mode, int width, const char *path, int fps) {
    gif_reset();
    gif.mode = mode;
    gif.width = width;
    gif.fps = fps;
    gif.path = strdup(path);
    dlog("GIF started: mode %d, width %d, %d fps, %s", mode, width, fps, path);
}

/* Adds up to SAMPLES_PER_FRAME pixels of a frame to the reservoir, so every frame has an equal chance. */
static void gif_analyze(const unsigned char *rgba, size_t pixels) {
    if (gif.mode != GIF_ANALYZED || pixels == 0) {
        return;
    }
    if (gif.samples == NULL && (gif.samples = malloc(3 * MAX_SAMPLES)) == NULL) {
        return;
    }
    size_t step = (pixels + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
    for (size_t i = 0; i < pixels; i += step, gif.sampled++) {
        long slot = gif.sampled < MAX_SAMPLES ? gif.sampled : rand() % (gif.sampled + 1);
        if (slot < MAX_SAMPLES) {
            for (int c = 0; c < 3; c++) {
                gif.samples[c * MAX_SAMPLES + slot] = rgba[i * 4 + c];
            }
        }
    }
}

/* Builds the global palette: quantized samples (ANALYZED) or 6 x 7 x 6 levels (FIXED). */
static bool gif_build_palette(const unsigned char *first_frame, size_t pixels) {
    GifColorType colors[256] = {{0}};
    if (gif.mode == GIF_FIXED) {
        for (int i = 0; i < 252; i++) {
            colors[i].Red = (i / 42) * 255 / 5;
            colors[i].Green = (i / 6 % 7) * 255 / 6;
            colors[i].Blue = (i % 6) * 255 / 5;
        }
    } else {
        if (gif.sampled == 0) {
            gif_analyze(first_frame, pixels);
        }
        int count = gif.sampled < MAX_SAMPLES ? gif.sampled : MAX_SAMPLES, size = 256;
        GifByteType *out = malloc(count);
        GifByteType *s = gif.samples;
        bool ok = out != NULL && s != NULL && GifQuantizeBuffer(count, 1, &size, s, s + MAX_SAMPLES,
                s + 2 * MAX_SAMPLES, out, colors) == GIF_OK;
        free(out);
        free(gif.samples);
        gif.samples = NULL;
        if (!ok) {
            return false;
        }
        memset(gif.nearest, 0xff, sizeof gif.nearest);
    }
    gif.palette = GifMakeMapObject(256, colors);
    return gif.palette != NULL;
}

static int nearest_color(const ColorMapObject *map, int r, int g, int b) {
    int best = 0, best_distance = 1 << 30;
    for (int i = 0; i < map->ColorCount; i++) {
        const GifColorType *c = &map->Colors[i];
        int d = (c->Red - r) * (c->Red - r) + (c->Green - g) * (c->Green - g) + (c->Blue - b) * (c->Blue - b);
        if (d < best_distance) {
            best_distance = d;
            best = i;
        }
    }
    return best;
}

/* Opens the file and writes the screen descriptor and the NETSCAPE2.0 loop-forever extension. */
static bool gif_open(const unsigned char *first_frame, int height) {
    int error;
    static const GifByteType loop[3] = {1, 0, 0};   /* sub-block 1: loop count 0 = forever */
    gif.height = height;
    if (gif.mode != GIF_DYNAMIC && !gif_build_palette(first_frame, (size_t) gif.width * height)) {
        return false;
    }
    gif.file = EGifOpenFileName(gif.path, false, &error);
    if (gif.file == NULL) {
        return false;
    }
    EGifSetGifVersion(gif.file, true);
    return EGifPutScreenDesc(gif.file, gif.width, height, 8, 0, gif.palette) == GIF_OK
           && EGifPutExtensionLeader(gif.file, APPLICATION_EXT_FUNC_CODE) == GIF_OK
           && EGifPutExtensionBlock(gif.file, 11, "NETSCAPE2.0") == GIF_OK
           && EGifPutExtensionBlock(gif.file, 3, loop) == GIF_OK
           && EGifPutExtensionTrailer(gif.file) == GIF_OK;
}

static void gif_add(const unsigned char *rgba, size_t length, int delay_ms) {
    int w = gif.width, h = w > 0 ? (int) (length / (4 * (size_t) w)) : 0;
    if (gif.failed || gif.path == NULL || h == 0) {
        return;
    }
    if (gif.file == NULL && !gif_open(rgba, h)) {
        gif.failed = true;
        return;
    }
    if (h > gif.height) {
        h = gif.height;
    }
    size_t n = (size_t) w * h;
    if (gif.scratch_size < 4 * n) {
        free(gif.scratch);
        gif.scratch_size = (gif.scratch = malloc(4 * n)) != NULL ? 4 * n : 0;
        if (gif.scratch == NULL) {
            gif.failed = true;
            return;
        }
    }
    GifByteType *r = gif.scratch, *g = r + n, *b = g + n, *index = b + n;
    ColorMapObject *local = NULL;
    for (size_t i = 0; i < n; i++) {
        const unsigned char *p = rgba + i * 4;
        if (gif.mode == GIF_DYNAMIC) {
            r[i] = p[0], g[i] = p[1], b[i] = p[2];
        } else if (gif.mode == GIF_FIXED) {
            index[i] = (p[0] * 5 + 127) / 255 * 42 + (p[1] * 6 + 127) / 255 * 6 + (p[2] * 5 + 127) / 255;
        } else {
            int key = (p[0] >> 3) << 10 | (p[1] >> 3) << 5 | p[2] >> 3;
            if (gif.nearest[key] < 0) {
                gif.nearest[key] = nearest_color(gif.palette, (p[0] & ~7) | 4, (p[1] & ~7) | 4, (p[2] & ~7) | 4);
            }
            index[i] = gif.nearest[key];
        }
    }
    if (gif.mode == GIF_DYNAMIC) {
        GifColorType colors[256] = {{0}};
        int size = 256;
        if (GifQuantizeBuffer(w, h, &size, r, g, b, index, colors) != GIF_OK
                || (local = GifMakeMapObject(256, colors)) == NULL) {
            gif.failed = true;
            return;
        }
    }

    if (delay_ms <= 0) {
        delay_ms = gif.fps > 0 ? 1000 / gif.fps : 100;
    }
    GraphicsControlBlock gcb = {DISPOSAL_UNSPECIFIED, false, (delay_ms + 5) / 10, NO_TRANSPARENT_COLOR};
    GifByteType gce[4];
    EGifGCBToExtension(&gcb, gce);
    bool ok = EGifPutExtension(gif.file, GRAPHICS_EXT_FUNC_CODE, 4, gce) == GIF_OK
              && EGifPutImageDesc(gif.file, 0, 0, w, h, false, local) == GIF_OK;
    for (int y = 0; ok && y < h; y++) {
        ok = EGifPutLine(gif.file, index + (size_t) y * w, w) == GIF_OK;
    }
    GifFreeMapObject(local);
    if (ok) {
        gif.frames++;
    } else {
        gif.failed = true;
    }
}

/* Finishes the file; false (and no file left) when no frame was added or writing failed. */
static bool gif_persist(void) {
    bool ok = gif.file != NULL && gif.frames > 0 && !gif.failed;
    int error;
    if (gif.file != NULL && EGifCloseFile(gif.file, &error) != GIF_OK) {
        ok = false;
    }
    gif.file = NULL;
    if (!ok && gif.path != NULL) {
        remove(gif.path);
    }
    dlog("GIF %s: %d frames, %s", ok ? "persisted" : "failed", gif.frames, gif.path ? gif.path : "(none)");
    gif_reset();
    return ok;
}

/* ---------------------------------------------------------------- PNG */

static bool write_png(const char *path, const unsigned char *rgba, int w, int h, bool flip) {
    FILE *fp = fopen(path, "wb");
    if (fp == NULL) {
        return false;
    }
    png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
    png_infop info = png != NULL ? png_create_info_struct(png) : NULL;
    volatile bool ok = false;
    if (info != NULL && !setjmp(png_jmpbuf(png))) {
        png_init_io(png, fp);
        png_set_compression_level(png, 1);
        png_set_IHDR(png, info, w, h, 8, PNG_COLOR_TYPE_RGBA, PNG_INTERLACE_NONE,
                     PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
        png_write_info(png, info);
        for (int y = 0; y < h; y++) {
            png_write_row(png, rgba + (size_t) (flip ? h - 1 - y : y) * w * 4);
        }
        png_write_end(png, NULL);
        ok = true;
    }
    png_destroy_write_struct(&png, &info);
    return fclose(fp) == 0 && ok;
}

/* ---------------------------------------------------------------- GL capture */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int width, height;             /* capture size, 0 = not known */
    bool fixed_size;               /* set by setUnscaledDimensions */
    bool armed, requested;
    double interval, next;         /* seconds between captures (0 = no limit), next due time */
    unsigned char *raw;            /* GL rows, bottom row first */
    unsigned char *frame;          /* newest frame, top row first */
    size_t size;                   /* bytes in raw and in frame */
    bool pending;                  /* raw holds rows the background thread has not flipped yet */
    bool fresh;                    /* frame not yet returned by readFrame */
    bool background;
    sem_t posted;
} cap;

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Caller holds the lock. */
static void read_viewport_size(void) {
    GLint viewport[4] = {0, 0, 0, 0};
    glGetIntegerv(GL_VIEWPORT, viewport);
    cap.width = viewport[2];
    cap.height = viewport[3];
}

/* Caller holds the lock. */
static void flip_raw_into_frame(void) {
    size_t row = (size_t) cap.width * 4;
    for (int y = 0; y < cap.height; y++) {
        memcpy(cap.frame + y * row, cap.raw + (cap.height - 1 - y) * row, row);
    }
    cap.pending = false;
    cap.fresh = true;
}

static void *flip_thread(void *unused) {
    for (;;) {
        sem_wait(&cap.posted);
        pthread_mutex_lock(&lock);
        if (cap.pending && cap.raw != NULL) {
            flip_raw_into_frame();
        }
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static void start_background_thread(void) {
    pthread_mutex_lock(&lock);
    if (!cap.background) {
        pthread_t thread;
        sem_init(&cap.posted, 0, 0);
        cap.background = pthread_create(&thread, NULL, flip_thread, NULL) == 0;
        if (cap.background) {
            pthread_detach(thread);
        }
    }
    pthread_mutex_unlock(&lock);
}

static void arm_capture(double frame_rate) {
    pthread_mutex_lock(&lock);
    cap.armed = true;
    cap.interval = frame_rate > 0 ? 1.0 / frame_rate : 0;
    cap.next = 0;
    pthread_mutex_unlock(&lock);
    dlog("Capture armed at %.1f fps (0 = no limit)", frame_rate);
}

static void free_capture_buffers(void) {
    free(cap.raw);
    free(cap.frame);
    cap.raw = cap.frame = NULL;
    cap.size = 0;
    cap.pending = cap.fresh = false;
}

/* Render thread, after the game drew a frame. */
static void render_complete(void) {
    bool post = false;
    pthread_mutex_lock(&lock);
    double now = now_seconds();
    /* A tenth of an interval of slack keeps render-time jitter from skipping a due frame. */
    bool due = cap.requested || now >= cap.next - cap.interval / 10;
    if (cap.armed && due) {
        /* Keep the cadence, unless a request or a long pause restarts it from now. */
        bool restart = cap.requested || now - cap.next > cap.interval;
        cap.next = restart ? now + cap.interval : cap.next + cap.interval;
        cap.requested = false;
        if (cap.width <= 0 || cap.height <= 0) {
            read_viewport_size();
        }
        size_t size = (size_t) cap.width * cap.height * 4;
        if (size != cap.size) {
            free_capture_buffers();
            cap.raw = malloc(size);
            cap.frame = malloc(size);
            cap.size = cap.raw != NULL && cap.frame != NULL ? size : 0;
        }
        if (cap.size > 0) {
            glReadPixels(0, 0, cap.width, cap.height, GL_RGBA, GL_UNSIGNED_BYTE, cap.raw);
            cap.pending = true;
            if (cap.background) {
                post = true;
            } else {
                flip_raw_into_frame();
            }
        }
    }
    pthread_mutex_unlock(&lock);
    if (post) {
        sem_post(&cap.posted);
    }
}

/* ---------------------------------------------------------------- JNI bindings */

JNI_FN(void, initializeGif)(JNIEnv *env, jclass cls, jint type, jint width, jstring path, jint fps) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p != NULL) {
        gif_init(type, width, p, fps);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

JNI_FN(void, analyzeGifFrame)(JNIEnv *env, jclass cls, jbyteArray data) {
    jbyte *px = (*env)->GetByteArrayElements(env, data, NULL);
    if (px != NULL) {
        gif_analyze((unsigned char *) px, (*env)->GetArrayLength(env, data) / 4);
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
}

JNI_FN(void, addGifFrame)(JNIEnv *env, jclass cls, jbyteArray data, jint delay_ms) {
    jbyte *px = (*env)->GetByteArrayElements(env, data, NULL);
    if (px != NULL) {
        gif_add((unsigned char *) px, (*env)->GetArrayLength(env, data), delay_ms);
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
}

JNI_FN(jboolean, persistGif)(JNIEnv *env, jclass cls) {
    return gif_persist();
}

JNI_FN(jboolean, saveFrameFlip)(JNIEnv *env, jclass cls, jbyteArray data, jstring path, jint format, jboolean flip) {
    pthread_mutex_lock(&lock);
    int w = cap.width, h = cap.height;
    pthread_mutex_unlock(&lock);
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < (jsize) w * h * 4) {
        return false;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jbyte *px = p != NULL ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    bool ok = px != NULL && write_png(p, (unsigned char *) px, w, h, flip);
    if (px != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
    if (p != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    return ok;
}

JNI_FN(jboolean, saveFrame)(JNIEnv *env, jclass cls, jbyteArray data, jstring path, jint format) {
    return Java_co_garlador_garlador_JNI_native_1saveFrameFlip(env, cls, data, path, format, false);
}

JNI_FN(void, resetCaptureBuffers)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free_capture_buffers();
    cap.armed = cap.requested = cap.fixed_size = false;
    cap.width = cap.height = 0;
    pthread_mutex_unlock(&lock);
}

static jobject init_object;
static char *init_method;

JNI_FN(void, setRenderThreadInitMethod)(JNIEnv *env, jclass cls, jobject obj, jstring name) {
    if (init_object != NULL) {
        (*env)->DeleteGlobalRef(env, init_object);
    }
    free(init_method);
    init_object = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    const char *n = name != NULL ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    init_method = n != NULL ? strdup(n) : NULL;
    if (n != NULL) {
        (*env)->ReleaseStringUTFChars(env, name, n);
    }
}

JNI_FN(void, initRenderThread)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (!cap.fixed_size) {
        read_viewport_size();
    }
    pthread_mutex_unlock(&lock);
    if (init_object != NULL && init_method != NULL) {
        jclass type = (*env)->GetObjectClass(env, init_object);
        jmethodID method = (*env)->GetMethodID(env, type, init_method, "()V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, init_object, method);
        } else {
            (*env)->ExceptionClear(env);
            dlog("Render thread init method %s() not found", init_method);
        }
        (*env)->DeleteLocalRef(env, type);
    }
}

JNI_FN(void, initBackgroundCaptureThread)(JNIEnv *env, jclass cls) {
    start_background_thread();
}

JNI_FN(void, notifyRenderComplete)(JNIEnv *env, jclass cls) {
    render_complete();
}

JNI_FN(void, initializeScreenCapture)(JNIEnv *env, jclass cls, jdouble frame_rate) {
    arm_capture(frame_rate);
}

JNI_FN(void, initCapture)(JNIEnv *env, jclass cls, jdouble frame_rate, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    if (n != NULL) {
        dlog("initCapture %s", n);
        (*env)->ReleaseStringUTFChars(env, name, n);
    }
    arm_capture(frame_rate);
}

JNI_FN(void, setUnscaledDimensions)(JNIEnv *env, jclass cls, jint width, jint height) {
    pthread_mutex_lock(&lock);
    if (width != cap.width || height != cap.height) {
        free_capture_buffers();
    }
    cap.width = width;
    cap.height = height;
    cap.fixed_size = true;
    pthread_mutex_unlock(&lock);
}

JNI_FN(jbyteArray, readFrame)(JNIEnv *env, jclass cls, jbyteArray data) {
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    if (cap.fresh && cap.frame != NULL) {
        jsize size = (jsize) cap.size;
        result = data != NULL && (*env)->GetArrayLength(env, data) >= size ? data : (*env)->NewByteArray(env, size);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) cap.frame);
            cap.fresh = false;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNI_FN(jintArray, getSize)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint size[2] = {cap.width, cap.height};
    pthread_mutex_unlock(&lock);
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    }
    return result;
}

JNI_FN(void, setDebugLogger)(JNIEnv *env, jclass cls) {
    if (log_method == NULL && (*env)->GetJavaVM(env, &java_vm) == JNI_OK) {
        jni_class = (*env)->NewGlobalRef(env, cls);
        log_method = (*env)->GetStaticMethodID(env, jni_class, "log", "(Ljava/lang/String;)V");
    }
}

JNI_FN(void, signalCaptureSemaphore)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    cap.requested = true;
    pthread_mutex_unlock(&lock);
}

JNI_FN(void, setDebug)(JNIEnv *env, jclass cls, jboolean debug) {
    debug_on = debug;
}
