/*
 * Holds recording settings as nullable package-private fields, and each getter substitutes a
 * default when its field is unset. getFrameOverlay builds an overlay from either a resource id or
 * an asset name and caches it. buildRecording creates the overflow strategy object before passing
 * this config to a new Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
  private static final OverflowStrategy defaultStrategy = OverflowStrategy.LATEST;

  @Keep @NonNull
  public String getRecordingId() {
    return (recordingId == null) ? "" : recordingId;
  }

  @Nullable
  Rect getCropRect() {
    return cropRect;
  }

  @Keep
  public int getFrameRate() {
    return (frameRate == null) ? 10: frameRate;
  }

  @Keep
  public int getPlaybackFrameRate() {
    return (playbackFrameRate == null) ? 12: playbackFrameRate;
  }

  @Keep
  public int getLastFrameDelay() {
    return (lastFrameDelay == null) ? 1000: lastFrameDelay;
  }

  @Keep
  public double getPeakLocation() {
    return (peakLocation == null) ? 0.7: peakLocation;
  }

  @Keep @NonNull
  public OverflowStrategy getOverflowStrategy() {
      // An unset reference yields LATEST; otherwise the result is whatever the reference currently
      // holds.
      return (strategyRef == null) ? defaultStrategy: strategyRef.get();
  }

  @Keep
  public int getMaxFrames() {
    return (maxFrames == null) ? 50 : maxFrames;
  }

  @Keep
  public int getLastFrameOverlay() {
    return (lastFrameOverlayId == null) ? 0 : lastFrameOverlayId;
  }

  @Keep @Nullable
  public String getLastFrameOverlayAsset() {
    return lastFrameOverlayAsset;
  }

  /**
   * Null means unset; the getters substitute 50 frames, 1000 ms, 10 fps, 12 fps and overlay id 0
   * respectively.
   */
  Integer maxFrames, lastFrameDelay, frameRate, playbackFrameRate, lastFrameOverlayId;

  String recordingId;
  Double peakLocation;

  String lastFrameOverlayAsset;
  Reference<OverflowStrategy> strategyRef;
  // The rect used for cropping the GIF, may be null.
  Rect cropRect;

  BaseOverflowStrategy overflowStrategy;


  FrameOverlay frameOverlay;

  @Nullable
  FrameOverlay getFrameOverlay() {
    if (frameOverlay != null) {
      return frameOverlay;
    }

    FrameOverlay overlay = null;
    // The resource id wins over the asset name when both are set. If neither is set, null is
    // stored, so the next call checks both fields again.
    if (lastFrameOverlayId != null) {
      overlay = new ResourceFrameOverlay(lastFrameOverlayId);
    } else if (lastFrameOverlayAsset != null) {
      overlay = new AssetFrameOverlay(lastFrameOverlayAsset);
    }

    frameOverlay = overlay;

    return frameOverlay;
  }

  @Override
  public String toString() {
    return String.format(Locale.ENGLISH,
      "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
      getRecordingId(), getMaxFrames(), getLastFrameDelay(), getFrameRate(), getPlaybackFrameRate(), getOverflowStrategy(),
      (getFrameOverlay() == null)
        ? "lastFrameOverlay=null"
        : getFrameOverlay().toString());
  }

  Recording buildRecording(Context context) {
    // Assigned before new Recording(this), so the config handed over already carries the strategy
    // object.
    this.overflowStrategy = BaseOverflowStrategy.create(context, getOverflowStrategy());

    return new Recording(this);
  }
}
