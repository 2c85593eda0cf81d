/*
 * Routes every static call to a NativeBridge chosen once when the class loads: the real bridge if
 * the native library loads, or a no-op bridge otherwise. Callers use the static wrappers and never
 * learn which bridge is active. The native_ methods declare the JNI entry points into that
 * library, and log forwards a message to Diagnostics at debug level.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;

/**
 * Wrapper around native methods
 */
class JNI {
  static {
    NativeBridge bridge = null;
    // Catching Error as well as Exception covers UnsatisfiedLinkError from loadLibrary when the
    // library is missing or fails to link, so class loading does not fail and the no-op bridge is
    // used instead.
    try {
      System.loadLibrary("garlador");
      bridge = new NativeBridge();
    } catch (Exception | Error e) {
      bridge = new NoopNativeBridge();
      Diagnostics.logException(e);
    } finally {
      // Runs on both paths and stores whichever bridge was built.
      nativeBridge = bridge;
    }
  }


  /**
   * Each wrapper forwards its arguments unchanged to the bridge, so the signatures here match the
   * native declarations below.
   */
  static void initializeGif(int encodeType, int gifWidth, String path, int outFrameRate) {
    nativeBridge.initializeGif(encodeType, gifWidth, path, outFrameRate);
  }

  static void analyzeGifFrame(byte[] data) {
    nativeBridge.analyzeGifFrame(data);
  }

  static void addGifFrame(byte[] data, int frameDelay) {
    nativeBridge.addGifFrame(data, frameDelay);
  }

  static boolean persistGif() {
    return nativeBridge.persistGif();
  }

  static boolean saveFrame(byte[] data, String path, int format) {
    return nativeBridge.saveFrame(data, path, format);
  }

  static boolean saveFrameFlip(byte[] data, String path, int format, boolean flip) {
    return nativeBridge.saveFrameFlip(data, path, format, flip);
  }

  static void resetCaptureBuffers() {
    nativeBridge.resetCaptureBuffers();
  }

  static void setRenderThreadInitMethod(Object renderThreadInit, String initMethodName) {
    nativeBridge.setRenderThreadInitMethod(renderThreadInit, initMethodName);
  }

  static void initBackgroundCaptureThread() {
    nativeBridge.initBackgroundCaptureThread();
  }

  static void notifyRenderComplete() {
    nativeBridge.notifyRenderComplete();
  }

  static void initializeScreenCapture(double frameRate) {
    nativeBridge.initializeScreenCapture(frameRate);
  }

  static void setUnscaledDimensions(int width, int height) {
    nativeBridge.setUnscaledDimensions(width, height);
  }

  /**
   * A null result is allowed and passes straight through from the bridge to the caller.
   */
  @Nullable
  static byte[] readFrame(byte[] data) {
    return nativeBridge.readFrame(data);
  }

  static int[] getSize() {
    return nativeBridge.getSize();
  }

  static void initCapture(double frameRate, String name) {
    nativeBridge.initCapture(frameRate, name);
  }

  static void initRenderThread() {
    nativeBridge.initRenderThread();
  }

  static void setDebugLogger() {
    nativeBridge.setDebugLogger();
  }

  static void signalCaptureSemaphore() {
    nativeBridge.signalCaptureSemaphore();
  }

  static void setDebug(boolean debug) {
    nativeBridge.setDebug(debug);
  }

  @Keep
  static void log(String message) {
    Diagnostics.logDebug(message);
  }

  /**
   * Has no initializer, so the assignment made in the static block above stands; an explicit "=
   * null" here would run after that block, since static initializers run in textual order, and
   * would reset it.
   */
  private static NativeBridge nativeBridge;

  /**
   * JNI binds these by name to symbols in libgarlador, such as
   * Java_co_garlador_garlador_JNI_native_1initializeGif. Renaming a method, the class or its
   * package breaks that linkage at call time.
   */
  static native void native_initializeGif(int encodeType, int gifWidth, String path, int outFrameRate);

  static native void native_analyzeGifFrame(byte[] data);

  static native void native_addGifFrame(byte[] data, int frameDelay);

  static native boolean native_persistGif();

  static native boolean native_saveFrame(byte[] data, String path, int format);

  static native boolean native_saveFrameFlip(byte[] data, String path, int format, boolean flip);

  static native void native_resetCaptureBuffers();

  static native void native_setRenderThreadInitMethod(Object renderThreadInit, String initMethodName);

  static native void native_initBackgroundCaptureThread();

  static native void native_notifyRenderComplete();

  static native void native_initializeScreenCapture(double frameRate);

  static native void native_setUnscaledDimensions(int width, int height);

  /**
   * May return null, which readFrame passes through unchanged.
   */
  @Nullable
  static native byte[] native_readFrame(byte[] data);

  static native int[] native_getSize();

  static native void native_initCapture(double frameRate, String name);

  static native void native_initRenderThread();

  static native void native_setDebugLogger();

  static native void native_signalCaptureSemaphore();

  static native void native_setDebug(boolean debug);
}
