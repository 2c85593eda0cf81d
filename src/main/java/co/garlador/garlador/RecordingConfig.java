/*
 * Collects a recording's settings through chained setters, each writing one field of
 * ImmutableRecordingConfig and returning this. A null field means unset, and merge relies on that
 * to lay one config over another. The package-private setters take a prebuilt FrameOverlay or a
 * restored BaseOverflowStrategy, which the public setters cannot set.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Settings of a recording. Unset values fall back to the defaults of {@link ImmutableRecordingConfig}.
 * <pre>
 * garlador.startRecording(view, new RecordingConfig().id("level-1").maxFrames(60));
 * </pre>
 */
@Keep
public class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * A new config sets no field itself, so every value stays unset until a setter fills it.
     */
    @Keep
    public RecordingConfig() {
    }

    /** Recordings with the same id are the same recording, which can be paused and resumed. */
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /** The most frames kept; when more are captured, the overflow strategy picks which stay. */
    @Keep
    public RecordingConfig maxFrames(int maxFrames) {
        this.maxFrames = maxFrames;
        return this;
    }

    /** Frames captured per second. */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    /** Frames shown per second when the recording is played back. */
    @Keep
    public RecordingConfig playbackFrameRate(int playbackFrameRate) {
        this.playbackFrameRate = playbackFrameRate;
        return this;
    }

    /** How long the last frame is shown, in ms. */
    @Keep
    public RecordingConfig lastFrameDelay(int lastFrameDelayMs) {
        this.lastFrameDelay = lastFrameDelayMs;
        return this;
    }

    /** Where the best moment sits in a HIGHLIGHT recording, from 0 (start) to 1 (end). */
    @Keep
    public RecordingConfig peakLocation(double peakLocation) {
        this.peakLocation = peakLocation;
        return this;
    }

    /**
     * The strategy is held through a WeakReference, and merge copies that reference as it is, so
     * merged configs share it.
     */
    @Keep
    public RecordingConfig overflowStrategy(@NonNull OverflowStrategy overflowStrategy) {
        this.strategyRef = new WeakReference<>(overflowStrategy);
        return this;
    }

    /** Only this part of the view is recorded. */
    @Keep
    public RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /** A drawable laid over the last frame. */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int drawableResource) {
        this.lastFrameOverlayId = drawableResource;
        // Clearing frameOverlay keeps a prebuilt overlay from standing beside the drawable id just
        // set.
        this.frameOverlay = null;
        return this;
    }

    /** An image from the app's assets laid over the last frame. */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(@Nullable String assetPath) {
        this.lastFrameOverlayAsset = assetPath;
        // As with the drawable id, any prebuilt frameOverlay is dropped so it cannot disagree with
        // the asset path.
        this.frameOverlay = null;
        return this;
    }

    RecordingConfig setFrameOverlay(@Nullable FrameOverlay frameOverlay) {
        this.frameOverlay = frameOverlay;
        return this;
    }

    /** The strategy of a restored recording, with its state. */
    RecordingConfig setBaseOverflowStrategy(@NonNull BaseOverflowStrategy strategy) {
        this.overflowStrategy = strategy;
        // Enum valueOf throws IllegalArgumentException when the strategy's name matches no
        // OverflowStrategy constant; the config returned is this.
        return overflowStrategy(OverflowStrategy.valueOf(strategy.getName()));
    }

    /**
     * A new config with this config's values, each replaced by the other config's value where that
     * one is set.
     */
    @NonNull
    RecordingConfig merge(@Nullable RecordingConfig other) {
        final RecordingConfig merged = new RecordingConfig();
        // With no other config, top is this, so every field comes from this and merged is a plain
        // copy.
        final ImmutableRecordingConfig top = other != null ? other : this;
        // Each field follows one rule: top's value when it is not null, else this config's.
        // Example: this has maxFrames 60 and other has null, so merged gets 60; other with 30
        // gives 30.
        merged.recordingId = top.recordingId != null ? top.recordingId : recordingId;
        merged.maxFrames = top.maxFrames != null ? top.maxFrames : maxFrames;
        merged.frameRate = top.frameRate != null ? top.frameRate : frameRate;
        merged.playbackFrameRate = top.playbackFrameRate != null ? top.playbackFrameRate : playbackFrameRate;
        merged.lastFrameDelay = top.lastFrameDelay != null ? top.lastFrameDelay : lastFrameDelay;
        merged.peakLocation = top.peakLocation != null ? top.peakLocation : peakLocation;
        merged.strategyRef = top.strategyRef != null ? top.strategyRef : strategyRef;
        merged.cropRect = top.cropRect != null ? top.cropRect : cropRect;
        // The three overlay fields move as one group: if top sets any of them, all three come from
        // top, nulls included. Example: this has a drawable id and other only an asset path;
        // merged gets the asset path and no drawable id, so two overlays never mix.
        final boolean topOverlay = top.lastFrameOverlayId != null || top.lastFrameOverlayAsset != null
                || top.frameOverlay != null;
        final ImmutableRecordingConfig overlaySource = topOverlay ? top : this;
        merged.lastFrameOverlayId = overlaySource.lastFrameOverlayId;
        merged.lastFrameOverlayAsset = overlaySource.lastFrameOverlayAsset;
        merged.frameOverlay = overlaySource.frameOverlay;
        return merged;
    }
}
