/*
 * Turns a recording's frame files into an H.264 MP4 using a MediaCodec fed through an input
 * surface and a MediaMuxer, on its own handler thread. encode first runs encodeAttempt with the
 * highest supported AVC profile the encoder reports. If that attempt returns no file, it runs once
 * more without a custom profile. Each attempt builds a format and a codec, then decodes each frame
 * file to a bitmap and draws it with a timestamp taken from the count of frames drawn. Drawing
 * alternates with drainEncoder, which creates the muxer when the output format arrives and writes
 * the encoded samples. The codec, surface, muxer and buffer fields are per-attempt state, and
 * release frees them after every attempt.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is an encoder for constructing mp4 videos from frames.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class Mp4Encoder extends MediaEncoder {
    /**
     * Capacity 6 with load factor 1 holds these six profiles without resizing; createFormat picks
     * only profiles found in this set.
     */
    private static final Set<Integer> supportedProfiles = new HashSet<>(6, 1);

    static {
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422); //32
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10); //16
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh); //8
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended); //4
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain); //2
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline); //1
    }

    /**
     * codec, inputSurface, muxer, bufferInfo and outputBuffers are set up during each attempt by
     * encodeAttempt, createCodec and drainEncoder, and are shared with encodeFrame and release.
     */
    private MediaCodec codec;
    private InputSurface inputSurface;
    private MediaMuxer muxer;
    /**
     * Created in createCodec and reused by every drainEncoder call, so createCodec must run before
     * any draining.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] outputBuffers;

    private volatile Recording recording;
    private int trackIndex;
    /**
     * Counts only successful draws; it sets each frame's timestamp and the failedFrames figure.
     */
    private int framesAdded;
    /**
     * Sum of the per-frame decode times, each one truncated to whole milliseconds, so a 1.9 ms
     * decode adds 1.
     */
    private long decodeTimeMs;
    private boolean useCustomProfile;

    @NonNull
    @Override
    Handler createHandler() {
        return GarladorUtils.createHandlerThread("MP4Encoder");
    }

    @NonNull
    private MediaCodecInfo findAvcEncoder() throws EncoderException {
        final int list_size = MediaCodecList.getCodecCount();
        // Returns the first encoder in MediaCodecList order that lists the AVC type, compared
        // ignoring case. createCodec chooses its codec separately, so this one only supplies
        // profile levels.
        for (int i = 0; i < list_size; ++i) {
            final MediaCodecInfo codec_info = MediaCodecList.getCodecInfoAt(i);
            if (!codec_info.isEncoder()) {
                continue;
            }
            for (String type : codec_info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return codec_info;
                }
            }
        }
        // getEncoders treats this exception as MP4 being unavailable, and encodeAttempt treats it
        // as a failed attempt.
        throw new EncoderException("encode-h264", "Unable to get MediaCodecInfo");
    }

    @NonNull
    MediaFormat createFormat(int width, int height, boolean useCustomProfileLevel) throws EncoderException {
        MediaCodecInfo mediaCodecInfo = findAvcEncoder();
        int codecProfile = -1;
        int codecLevel = -1;

        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (useCustomProfileLevel) {
            // Keeps the entry with the largest profile value in the supported set, together with
            // that entry's level; among equal profiles the first one listed wins. Example: entries
            // Baseline (1), High (8) and Main (2) give profile 8 with High's level. The
            // diagnostics hold the last pick.
            for (final MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (supportedProfiles.contains(profileLevel.profile) && profileLevel.profile > codecProfile) {
                    codecProfile = profileLevel.profile;
                    codecLevel = profileLevel.level;
                    Diagnostics.putInt("mp4Profile", codecProfile);
                    Diagnostics.putInt("mp4Level", codecLevel);
                }
            }
        }

        // The dimensions go through roundUpTo16 first, and the surface color format means frames
        // arrive through createInputSurface rather than byte buffers.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                GarladorUtils.roundUpTo16(width),
                GarladorUtils.roundUpTo16(height));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bit rate is 1,000,000 bits per second, with a key frame requested every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        // Only apply a custom profile and level when the codec reported both,
        // otherwise a retry without them is not needed.
        if (codecProfile > -1 && codecLevel > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, codecProfile);
            format.setInteger(MediaFormat.KEY_LEVEL, codecLevel);
        } else {
            this.useCustomProfile = false;
        }

        return format;
    }

    @NonNull
    MediaCodec createCodec(@NonNull MediaFormat format, int frameRate) throws EncoderException {
        // Allocated here so that drainEncoder has a BufferInfo for the codec that this call
        // creates.
        bufferInfo = new MediaCodec.BufferInfo();

        MediaCodec codec;
        try {
            // On API 21 and above, the platform list picks an encoder for this exact format, and
            // the first AVC encoder by type is used if it finds none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                codec = createCodecForFormat(format);
            } else {
                codec = createAvcEncoder();
            }
        } catch (IOException e) {
            throw new EncoderException("encode-h264", "Unable to create MediaCodec", e);
        }

        // The frame rate is added only after the codec is chosen, so the format given to
        // findEncoderForFormat has no KEY_FRAME_RATE, while configure sees it.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        try {
            codec.configure(
                    format,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            EncoderException encoderException = new EncoderException("encode-h264", "Unable to configure codec", e);
            // On API 23 and above, a CodecException adds its error code and diagnostic info to the
            // thrown exception; the half-made codec is released first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                encoderException.addDetail("code", codecException.getErrorCode());
                encoderException.addDetail("diagnostic", codecException.getDiagnosticInfo());
            }
            codec.release();
            throw encoderException;
        }

        return codec;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaCodec createCodecForFormat(MediaFormat format) throws IOException {
        String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(format);
        if (codecName == null) {
            return createAvcEncoder();
        } else {
            return MediaCodec.createByCodecName(codecName);
        }
    }

    private MediaCodec createAvcEncoder() throws IOException {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    @Nullable
    @Override
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames) throws EncodeException {
        File file = encodeAttempt(context, recording, frames, true);
        // Retries only when the first attempt returned null rather than throwing, and only while
        // useCustomProfile is still true. createFormat clears that flag when no profile was
        // applied, so an attempt that already used the defaults is not repeated.
        if (file == null && useCustomProfile) {
            Diagnostics.putBoolean("retry", true);
            Diagnostics.logDebug("Failed to encode with custom profile/level combination. Attempting again without these settings");
            file = encodeAttempt(context, recording, frames, false);
        }
        return file;
    }

    /**
     * trackIndex, framesAdded, decodeTimeMs, muxer and useCustomProfile are reset for each attempt.
     * Returns the file only if at least one frame was drawn and the muxer was created. Returns null
     * on EncoderException, when nothing was drawn or when no muxer could be created. Other runtime
     * failures become EncodeException, and resources are released in every case.
     */
    @Nullable
    private File encodeAttempt(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames, boolean useCustomProfileLevel) throws EncodeException {
        int frameIndex = 0;
        this.recording = recording;
        this.trackIndex = 0;
        this.framesAdded = 0;
        this.decodeTimeMs = 0;
        this.muxer = null;
        this.useCustomProfile = useCustomProfileLevel;
        final int targetFrameRate = recording.frameRate();
        BitmapFactory.Options bitmapOptions;
        boolean encodeFinished = false;
        FrameResult result = FrameResult.INCOMPLETE;
        File file = null;

        try {
            // createInputSurface runs between configure, done inside createCodec, and start, the
            // order MediaCodec requires for surface input.
            codec = createCodec(createFormat(recording.getWidth(), recording.getHeight(), useCustomProfileLevel), targetFrameRate);
            inputSurface = new InputSurface(codec.createInputSurface());
            codec.start();

            // The cache path is cleared before encoding; drainEncoder opens the muxer on this same
            // path when the output format arrives.
            file = getFormat().cacheFile(context, recording.getRecordingId(), recording.getShareId());
            if (!GarladorUtils.deleteFile(file)) {
                Diagnostics.logDebug("Unable to delete previous MP4 file.");
            }

            inputSurface.makeCurrent();

            bitmapOptions = createBitmapOptions(recording.getWidth(), recording.getHeight());
            // drainEncoder indexes this array and refreshes it when the codec reports
            // INFO_OUTPUT_BUFFERS_CHANGED.
            outputBuffers = codec.getOutputBuffers();

            // Loop until the encoder has finished encoding
            while (!encodeFinished) {
                // Only encode frames that haven't completed
                if (result != FrameResult.COMPLETE) {
                    // frameIndex advances on every call, skipped frames included, while timestamps
                    // follow framesAdded. Example at 10 fps, with frames 0 to 2 where frame 1
                    // fails: frame 0 lands at 0 ns and frame 2 at 100,000,000 ns.
                    result = encodeFrame(context, bitmapOptions, frames, targetFrameRate, frameIndex);
                    frameIndex++;
                }

                // Drain after encoding the frame in order to minimize the time spent waiting
                // for drainEncoder with no MediaCodec buffer available for input
                if (result != FrameResult.ERROR) {
                    // After an ERROR result the drain is skipped and the next frame is tried at
                    // once. After COMPLETE, only draining goes on, until drainEncoder reports end
                    // of stream or a muxer failure.
                    encodeFinished = drainEncoder(context);
                }
            }

            // Example: 10 frames with 8 drawn reports 2.
            Diagnostics.putInt("failedFrames", frames.size() - framesAdded);
            Diagnostics.putLong("frameLoadTimeMs", decodeTimeMs);
            // A muxer that was never created, or zero drawn frames, gives null, which lets encode
            // retry.
            if (framesAdded > 0 && muxer != null) {
                return file;
            }
        } catch (EncoderException ex) {
            Diagnostics.logException(ex);
        } catch (RuntimeException ex) {
            Diagnostics.logExceptionWithMessage("Exception during encoding", ex);
            // Other runtime failures, such as an unexpected negative output index, become
            // EncodeException and bypass the retry in encode.
            throw new EncodeException("Unknown error", ex);
        } finally {
            // Runs on every path, the return of the file included.
            release();
        }
        return null;
    }

    private FrameResult encodeFrame(Context context,
                                    BitmapFactory.Options bitmapOptions,
                                    List<File> frames,
                                    int targetFrameRate,
                                    int frameIndex) {
        // With an empty list, size minus one is -1, so no frame counts as last, and frames.get(0)
        // throws, which encodeAttempt turns into EncodeException.
        boolean lastFrame = frameIndex == frames.size() - 1;
        File frameFile = frames.get(frameIndex);
        long frameLoadStart = System.nanoTime();
        Bitmap frame = BitmapLoader.getInstance().getBitmapCodec().decodeFile(frameFile.getAbsolutePath(), bitmapOptions);
        decodeTimeMs += (System.nanoTime() - frameLoadStart) / 1000000L;
        // An undecodable last frame still ends the input so the stream can finish, but it gets no
        // overlay and no trailing frames.
        if (frame == null) {
            Diagnostics.logDebug("Unable to decode frame to bitmap, skipping");
            if (lastFrame) {
                codec.signalEndOfInputStream();
            }
            return lastFrame ? FrameResult.COMPLETE : FrameResult.ERROR;
        }
        // The timestamp comes from the frames drawn so far, computed before this draw.
        long presentationTimeNs = toPresentationTime(framesAdded, targetFrameRate);
        // The overlay is applied only to the last frame, and its result replaces the decoded
        // bitmap.
        if (lastFrame && recording.hasLastFrameOverlay()) {
            frame = recording.lastFrameOverlay().drawLastFrameOverlay(context, frame);
        }
        // A failed draw leaves framesAdded unchanged, so the next frame takes the same timestamp.
        if (inputSurface.drawFrame(frame, presentationTimeNs)) {
            framesAdded++;
        }
        if (lastFrame) {
            // Trailing frames are drawn before the end of input is signalled, since the surface
            // takes no input after signalEndOfInputStream.
            appendTrailingFrames(context, presentationTimeNs);
            codec.signalEndOfInputStream();
        }
        return lastFrame ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
    }

    private void appendTrailingFrames(Context context, long presentationTimeNs) {
        // Fewer than 1 trailing second adds nothing.
        if (recording.getTrailingSeconds() >= 1) {

            // Half a frame duration in nanoseconds, so the second trailing frame lands on a new frame
            long frameDurationNs = (1000 / recording.frameRate()) * 500000L;
            // Example: a last frame at 900,000,000 ns with 2 trailing seconds puts the first extra
            // frame at 2,900,000,000 ns.
            long timeNs = presentationTimeNs + (1000000000L * recording.getTrailingSeconds());

            // A drain before each draw with a null bitmap, and one after the second, pull pending
            // output into the muxer; their return values are not used here.
            drainEncoder(context);
            inputSurface.drawFrame(null, timeNs);

            drainEncoder(context);
            inputSurface.drawFrame(null, timeNs + frameDurationNs);

            drainEncoder(context);
        }
    }

    /**
     * Reads data from the encoder and writes it to the MediaMuxer.
     *
     * @return true if the end of the stream has been reached or the muxer could not be created
     */
    private boolean drainEncoder(Context context) {
        // Waits up to 500,000 microseconds, half a second, for output. The flags are read here and
        // read again if the buffers change.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500000L);
        boolean endOfStream = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
        switch (outputBufferIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The output format change comes before encoded data, so the muxer is created and
                // started here with a track built from the codec's actual output format.
                File file = getFormat().cacheFile(context, recording.getRecordingId(), recording.getShareId());
                try {
                    muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IllegalArgumentException e) {
                    Diagnostics.logExceptionWithMessage("MP4 output isn't supported on this device", e);
                    // Returning true stops the encode loop as if the stream had ended; with no
                    // muxer, encodeAttempt returns no file.
                    return true;
                } catch (IOException e) {
                    Diagnostics.logVerbose("Error creating MP4 file: %s", Diagnostics.stackTraceToString(e));
                    return true;
                }

                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                return false;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // No output available yet
                Diagnostics.logDebug("Timed out waiting for OutputBuffer, requeueing");
                // Returning false keeps encodeAttempt looping, so drainEncoder is called again.
                return false;

            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // Refreshes the array and dequeues once more; a negative result from that second
                // try reaches the exception below.
                outputBuffers = codec.getOutputBuffers();
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500000L);
                endOfStream = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
                // Fall through

            default:
                break;
        }

        // Any other negative index ends the attempt through the RuntimeException handling in
        // encodeAttempt.
        if (outputBufferIndex < 0) {
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        // Codec config data is not written as a sample
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Config data is still released below; it is just not handed to the muxer.
            bufferInfo.size = 0;
        }

        if (bufferInfo.size > 0) {
            // Position and limit bound the write to the valid bytes of this buffer.
            outputBuffers[outputBufferIndex].position(bufferInfo.offset);
            outputBuffers[outputBufferIndex].limit(bufferInfo.offset + bufferInfo.size);
            muxer.writeSampleData(trackIndex, outputBuffers[outputBufferIndex], bufferInfo);
        }
        // Passing false returns the buffer to the codec without rendering it.
        codec.releaseOutputBuffer(outputBufferIndex, false);
        return endOfStream;
    }

    /**
     * Each resource is freed in its own try, so a failure in one still lets the rest be freed. The
     * order is surface, then muxer (stop before release), then codec; encodeAttempt resets muxer
     * before the next attempt.
     */
    private void release() {
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (RuntimeException e) {
                Diagnostics.logExceptionWithMessage("Caught exception trying to release input surface", e);
            }
        }
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (RuntimeException e) {
                Diagnostics.logExceptionWithMessage("Caught exception trying to release media muxer", e);
            }
        }
        if (codec != null) {
            try {
                codec.flush();
                codec.stop();
                codec.release();
            } catch (RuntimeException e) {
                Diagnostics.logExceptionWithMessage("Caught exception trying to release codec", e);
            }
        }
    }

    @Override
    boolean isCached(@NonNull Context context, @NonNull String recordingId, @Nullable String shareId) {
        // Checks the media file that moveToCache renames into, not the cache file written while
        // encoding. An empty file counts as not cached.
        File mediaFile = getFormat().getMediaFile(context, recordingId, shareId);
        return mediaFile.exists() && mediaFile.length() > 0;
    }

    @Override
    ShareMediaType getFormat() {
        return ShareMediaType.MP4;
    }

    private static long toPresentationTime(int frameCount, int targetFrameRate) {
        // Multiplying by a long keeps the product from overflowing an int: frame 3 at 10 fps gives
        // 300,000,000 ns. A frame rate of 0 throws ArithmeticException.
        return frameCount * 1000000000L / targetFrameRate;
    }
}
