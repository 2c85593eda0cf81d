package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ImageView replacement which plays the GIF frames of a PreviewData.
 * Frame loading is set up on a loader thread when the view is created.
 *
 * After the view is destroyed, the instance should be dereferenced.
 */
@SuppressLint("AppCompatCustomView")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("FieldCanBeLocal")
public class GifImageView extends ImageView implements Animatable {
  /**
   * Two reusable decode buffers. loadNextFrame alternates between them, so each decode reuses a
   * buffer other than the one used by the decode just before it.
   */
  private Bitmap frontBitmap;
  private Bitmap backBitmap;

  Drawable placeholder;
  Drawable loadedDrawable;

  private final Runnable frameLoopTask = new FrameLoopRunnable(this);
  private final Runnable frameLoadTask = new FirstFrameRunnable(this);

  private final AtomicBoolean running = new AtomicBoolean(false);
  // When the animation was started, in nanotime
  final AtomicLong startTime = new AtomicLong();

  private final Handler loaderHandler = GarladorUtils.createHandlerThread("GifImageViewFrameLoader");
  private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

  private boolean useFront = true;

  final Object frameLock = new Object();

  // Whether we should continue running based on whether or not we had focus before losing it.
  private boolean resumeOnFocus = false;

  final PreviewData previewData;

  private final Handler mainHandler;

  public GifImageView(Context context, PreviewData previewData) {
    super(context);
    this.previewData = previewData;
    mainHandler = new Handler(context.getMainLooper());
    initOnLoaderThread();
  }


  /**
   * Start the animation and post the frameLoadTask which takes care of looping frames.
   */
  @Override
  @Keep
  public void start() {
    final long start = System.nanoTime();
    try {
      // With no frames, running is never set, so isRunning() stays false and nothing is scheduled.
      if (getNumberOfFrames() == 0) {
        Diagnostics.logDebug("No frames to show");
        return;
      }

      // startTime is set before running flips to true, so any thread that sees running as true
      // also sees this start time.
      startTime.set(start);
      running.set(true);

      // The first frameLoadTask runs on the main thread and starts the chain that postNextFrame
      // keeps going. A frameLoadTask still pending from an earlier start is dropped, so only one
      // chain runs.
      mainHandler.removeCallbacks(frameLoadTask);
      mainHandler.post(frameLoadTask);

      Diagnostics.logTiming("GifImageView.start", start);
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
    }
  }

  /**
   * Stop the animation view-side.
   */
  @Override
  @Keep
  public void stop() {
    final long start = System.nanoTime();
    try {
      // Stopping an idle view does nothing and logs no timing.
      if (running.get()) {
        running.set(false);
        Diagnostics.logTiming("GifImageView.stop", start);
      }
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean windowFocused) {
    super.onWindowFocusChanged(windowFocused);
    if (windowFocused) {
      if (resumeOnFocus) {
        start();
      }
    } else {
      // Remembers whether the animation was playing when focus was lost, so regaining focus
      // restarts only an animation that was playing.
      resumeOnFocus = running.get();
      stop();
    }
  }

  /**
   * Return the number of frames to display.
   */
  @Keep
  public int getNumberOfFrames() {
    return previewData.getNumberOfFrames();
  }

  @Keep
  public void destroy() {
    final long start = System.nanoTime();
    try{
      stop();
      // Pending loader tasks are dropped before quitting, so the loader thread stops after the
      // task it is running. Main-thread posts are not removed; they end because running is now
      // false.
      loaderHandler.removeCallbacksAndMessages(null);
      loaderHandler.getLooper().quitSafely();

      Diagnostics.logTiming("GifImageView.destroy", start);
    } catch(RuntimeException e) {
      Diagnostics.logException(e);
    }
  }

  /**
   * Shows the loaded frame, schedules the next frameLoadTask after the current frame's delay
   * and posts the frameLoopTask to the loader thread.
   */
  final void postNextFrame() {
    // Once running is false, nothing is reposted, which ends the frame chain.
    if (running.get()) {
      if (placeholder != null) {
        setImageDrawable(placeholder);
      }
      // The current frame's delay sets when the next frame is shown. For example, a delayMs of 83
      // means the next frameLoadTask runs about 83 ms later.
      mainHandler.postDelayed(frameLoadTask, previewData.currentFrame().delayMs);

      // The next frame is decoded on the loader thread while the current one is on screen.
      postToLoader(frameLoopTask);
    }
  }

  /**
   * Loads the next frame into a Drawable that will be shown during the next
   * frameLoadTask execution.
   */
  final void loadNextFrame() {
    final long start = System.nanoTime();
    try {
      // Decode alternately into the front and back frame buffer, swapping on each execution.
      decodeOptions.inBitmap = useFront ? frontBitmap : backBitmap;
      // The buffer flips even when the frame turns out null or fails to decode.
      useFront = !useFront;

      PreviewFrame frame = previewData.getNextFrame();

      // A null frame ends playback. Clearing running makes postNextFrame stop scheduling.
      if (frame == null) {
        running.set(false);
        return;
      }

      final Bitmap bitmap = BitmapLoader.getInstance().getBitmapCodec()
        .decodeFile(frame.path, decodeOptions);

      // On a failed decode, loadedDrawable keeps the previous frame.
      if (bitmap == null) {
        Diagnostics.warn("Unable to decode frame, skipping");
        Diagnostics.logTiming("GifImageView.loadFileBytesUnsuccessful", start);
        return;
      }

      BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
      // loadedDrawable is read from another thread, so it is only swapped under frameLock.
      synchronized (frameLock) {
        loadedDrawable = bitmapDrawable;
      }

      Diagnostics.logTiming("GifImageView.loadFileBytes", start);

    } catch (RuntimeException e) {
      Diagnostics.logException(e);
    }
  }

  @Override
  @Keep
  public boolean isRunning() {
    return running.get();
  }

  @Keep
  public void setRepeat(boolean repeat) {
    previewData.setRepeat(repeat);
  }

  /**
   * Called once during view instantiation to start frame loading on the loader thread.
   */
  private void initOnLoaderThread() {
    postToLoader(new GifFrameLoader(this));
  }

  /**
   * Waits at most 2 seconds. After a timeout the back buffer is filled anyway. A single-frame
   * preview skips both the wait and the second load.
   */
  final void preloadFirstFrame() {
    // Load the first frame, then post and wait for a callback to show it.
    loadNextFrame();
    CountDownLatch latch = new CountDownLatch(1);
    mainHandler.post(new FirstFrameWaitRunnable(this, latch));

    // Wait for the frame to be shown
    if (getNumberOfFrames() > 1) {
      try {
        latch.await(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Diagnostics.logDebug("Interrupted while waiting for first frame to be displayed");
        // Restores the interrupt flag for the caller and skips loading the back buffer.
        Thread.currentThread().interrupt();
        return;
      }
      // fill the back-buffer now that the front-buffer has been shown on screen.
      loadNextFrame();
    }
  }

  /**
   * Post a task to the loader thread responsible for loading the GIF frames.
   *
   * @param task the task to run on the loader thread
   */
  void postToLoader(Runnable task) {
    loaderHandler.post(task);
  }

  /**
   * Allocates the front and back frame buffers and sets up the decode options.
   *
   * @param frameOptions The options returned by reading the first frame's dimensions.
   */
  private void allocateBuffers(@NonNull BitmapFactory.Options frameOptions) {
    // Buffers use the full-size frame dimensions, while decoding uses inSampleSize 2, so every
    // decoded frame fits. For example, a 640x480 frame decodes to 320x240 inside a 640x480 RGB_565
    // buffer.
    frontBitmap = Bitmap.createBitmap(frameOptions.outWidth, frameOptions.outHeight,
      Bitmap.Config.RGB_565);
    backBitmap = Bitmap.createBitmap(frameOptions.outWidth, frameOptions.outHeight,
      Bitmap.Config.RGB_565);

    decodeOptions.inBitmap = frontBitmap;
    decodeOptions.inSampleSize = 2;
    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
  }

  /**
   * Sets up the frame buffers for frames of the given size and rewinds the preview, whose first
   * frames were read to find that size.
   */
  final void displayPlaceholder(@NonNull BitmapFactory.Options frameOptions) {
    allocateBuffers(frameOptions);
    previewData.restart();
  }

  @NonNull
  static BitmapFactory.Options readFrameDimensions(@NonNull PreviewFrame frame) {
    final long start = System.nanoTime();

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Reads only the header to fill outWidth and outHeight. No pixel memory is allocated.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(frame.path, options);

    Diagnostics.logTiming("GifImageView.getFrameDimensions", start);
    return options;
  }
}
