/*
 * Runs every share for the app: startShare keeps one share at a time, merges the default config,
 * and posts a ShareRunnable to a dedicated handler thread. That thread calls buildShareIntent,
 * which creates and saves the Share, starts the media encoders or picks a fallback image, and
 * wraps a chooser of targeted intents into a ShareActivity intent. Share records live in
 * SharedPreferences as JSON strings, written by the synchronized load-modify-store helpers.
 * ApiClient callbacks mark shares submitted, hand over fetched target behaviors, and hand back
 * failed media uploads, which are parked in a retry directory until retryMediaUploads sends them
 * again.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Facade with sharing functionality.
 */
class SharingManager implements ShareListener, GifUploadListener, ShareUpdateListener, BehaviorListener {

    /**
     * Shared by every instance and guarded by the class lock; set by startShare and cleared only
     * by resetShareInProgress, so a share whose reset never happens blocks others only until
     * shareTimeout passes.
     */
    private static boolean shareInProgress = false;
    private static long lastShareStart;
    /**
     * In milliseconds of SystemClock.elapsedRealtime; after this long a new share may start even
     * while the flag is still set.
     */
    private static long shareTimeout = 2000L;

    /**
     * Fragments matched as substrings of package names by containsAny; shareToX passes these very
     * arrays, and createTargetedIntents compares by reference to name the target channel.
     */
    private static final String[] messengerPackages = new String[] {"facebook.orca", "facebook.mlite"};
    private static final String[] mailPackages = new String[] {"email", "mail", "gm", "outlook", "k9"};
    private static final String[] messagingPackages = new String[] {"messaging", "mms", "sms", "conversations"};
    private static final String[] twitterPackages = new String[] {"twitter"};

    private final Context context;
    private final Gson gson;
    final SdkComponents sdkComponents;
    private final SharedPreferences preferences;
    final Handler handler;
    final ReferralCodeHolder referralCodeHolder;
    final ApiClient apiClient;
    final DeviceInfo deviceInfo;
    private final RecordingManager recordingManager;
    /**
     * Supplies the cached share targets, their launch counts and the asynchronous refresh.
     */
    private CachedActivityManager targetResolver;
    /**
     * Compared against ClockSync.now() in refreshIfStale; zero makes the first call refresh.
     */
    private long lastRefreshMillis = 0; // When the share targets were last refreshed
    /**
     * Guards the four behavior maps below, so that a reader sees one complete set from a single
     * onBehaviorsLoaded call.
     */
    private final Object behaviorLock = new Object();
    /**
     * Null until onBehaviorsLoaded supplies this type; chooseMap substitutes the matching
     * DefaultBehaviors map when null or empty.
     */
    @Nullable private Map<String, Integer> linkImageBehaviors;
    @Nullable private Map<String, Integer> linkGifBehaviors;
    @Nullable private Map<String, Integer> mediaGifBehaviors;
    @Nullable private Map<String, Integer> mediaImageBehaviors;

    // The default share config, merged with the config given to a share
    private volatile ShareConfig shareConfig = new ShareConfig();

    /**
     * Holds the package-and-class key built in onShareChannelSelected, not a display label.
     */
    private String shareTargetName;

    /**
     * Written on the share thread by buildShareIntent and read from other threads, hence volatile.
     */
    @Nullable
    private volatile Share lastShare;
    @Nullable
    private volatile ShareListener shareListener;

    /**
     * Pulls its collaborators from the BitmapLoader singleton and registers itself for three
     * ApiClient callbacks before any share can run.
     */
    public SharingManager(@NonNull final Context context) {
        this.context = context;
        BitmapLoader bitmapLoader = BitmapLoader.getInstance();
        gson = bitmapLoader.getSerializer();
        referralCodeHolder = bitmapLoader.getReferralCodeHolder();
        recordingManager = bitmapLoader.getRecordingManager();
        apiClient = bitmapLoader.getApiClient();
        deviceInfo = bitmapLoader.getDeviceInfo();
        apiClient.setShareUpdateListener(this);
        apiClient.setGifUploadListener(this);
        sdkComponents = bitmapLoader.getSdkComponents();
        preferences = BitmapLoader.getInstance().getPreferences();
        // All posted work runs on this one thread in order, so share building and the delayed
        // refresh never overlap each other.
        handler = GarladorUtils.createHandlerThread("ShareThread");
        targetResolver = bitmapLoader.getTargetResolver();
        apiClient.setBehaviorListener(this);
        // The initial refresh runs two seconds after construction
        handler.postDelayed(new DelayedRefreshRunnable(this), 2000);
    }

    /** Updates the default share configuration used unless overridden */
    void setShareConfig(@Nullable ShareConfig shareConfig) {
        // A null argument restores a fresh default instead of storing null, so getShareConfig
        // never returns null.
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull ShareConfig getShareConfig() {
        return shareConfig;
    }

    /** Returns the name of the share target that was chosen last */
    @Nullable
    String getShareTargetName() {
        return shareTargetName;
    }

    /** Sets the name of the chosen share target */
    void setShareTargetName(@Nullable final String shareTargetName) {
        this.shareTargetName = shareTargetName;
    }

    /** The share that was started last, or null. */
    @Nullable
    Share getLastShare() {
        return lastShare;
    }

    /** Hears the share target that the user chose. */
    void setShareListener(@Nullable ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * Passed straight to ApiClient; this class keeps no reference to it.
     */
    void setShareCallback(@Nullable ShareResultCallback callback) {
        apiClient.setShareCallback(callback);
    }

    /**
     * Work posted here is serialized with share building and the delayed refresh.
     */
    void postOnShareThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Returns at once; the intent is built later on the share thread by ShareRunnable, which
     * receives the activity, the merged config and the package filter.
     */
    public void startShare(@NonNull final Activity activity, @Nullable final ShareConfig config,
                           @NonNull final Uri rawShareUrl, @Nullable final String[] packages,
                           @Nullable final Bundle extras) {

        synchronized (SharingManager.class) {
            long now = SystemClock.elapsedRealtime();
            // Example: a second call 1500 ms after the first, with no reset in between, logs and
            // returns; the same call at 2500 ms proceeds and restarts the 2000 ms window.
            if (shareInProgress && now - lastShareStart < shareTimeout) {
                Diagnostics.logDebug("Share already in progress, aborting");
                return;
            } else {
                shareInProgress = true;
                lastShareStart = now;
            }
        }

        // The same nanoTime value is stored in ShareActivity.fullShareStartTime and passed on as
        // this share's id.
        final long id = ShareActivity.fullShareStartTime = System.nanoTime();
        // Per-call settings are merged over the default config into an immutable copy, so later
        // setShareConfig calls cannot alter a share already queued.
        final ImmutableShareConfig iConfig = shareConfig.mergeWith(config);

        Diagnostics.putObject("strategy", iConfig.getStrategy());
        Diagnostics.putString("baseUrl", rawShareUrl.getHost() + rawShareUrl.getPath());
        Locale locale = Locale.getDefault();
        Diagnostics.putString("locale_country", locale.getCountry());
        Diagnostics.putString("locale_language", locale.getLanguage());
        // Locale.getScript exists only from API 21, so older devices omit this diagnostic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Diagnostics.putString("locale_script", locale.getScript());
        }

        // The activity reference travels to the share thread, where the chooser is built.
        postOnShareThread(new ShareRunnable(this, id, iConfig, rawShareUrl, packages, extras, activity));
    }

    /** Marks that no share is in progress anymore */
    static void resetShareInProgress() {
        // Takes the same class lock as startShare so the flag and lastShareStart are seen
        // consistently.
        synchronized (SharingManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Creates the Share with a fresh referral code, publishes it as lastShare, ties it to the
     * recording's share id, produces media, uploads and saves it, then returns a ShareActivity
     * intent carrying the chooser and the share id.
     */
    @NonNull Intent buildShareIntent(@NonNull ImmutableShareConfig shareConfig,
                                     @NonNull Uri rawShareUrl, @Nullable String[] packages,
                                     @Nullable Bundle extras) {
        Share share = shareConfig.createShare(referralCodeHolder.generateCode());
        lastShare = share;
        share.setBaseUrlFromUri(rawShareUrl);
        final Recording recording =
                recordingManager.getOrCreateRecording(new RecordingConfig().id(shareConfig.getRecordingId()));
        if (recording.getShareId() == null) {
            recording.setShareId(null);
        }
        share.setMediaId(recording.getShareId());
        // When capture is supported the media is encoded from the recording; otherwise the share
        // is marked fallback and an optional configured image is copied instead.
        boolean animatedAndSendingGif = recording.isCaptureSupported();

        Uri shareUri = createShareUri(rawShareUrl, share);
        // True unless the built share URL equals the bare path "/".
        Diagnostics.putBoolean("hasUrl", !Uri.parse("/").equals(share.getUrl()));

        File shareableMediaFile = null;
        Diagnostics.putString("media", "no-source");

        if (animatedAndSendingGif) {
            // A single-frame recording produces only a PNG, with no barrier since only one encoder
            // runs.
            if (recording.hasSingleFrame()) {
                runEncoder(MediaEncoder.getPngEncoder(), recording, shareConfig, share, null);
            } else {
                final List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
                // The barrier has one party per encoder, so each encoder that awaits it waits for
                // the others; one encoder gets null.
                CyclicBarrier barrier = encoders.size() > 1 ? new CyclicBarrier(encoders.size()) : null;
                for (MediaEncoder encoder : encoders) {
                    runEncoder(encoder, recording, shareConfig, share, barrier);
                }
            }
            Diagnostics.putString("media", "encode");
        } else {
            share.markFallback();
            // A drawable resource id other than 0 wins over an asset path; with neither,
            // shareableMediaFile stays null and targets may receive text only.
            if (shareConfig.getFallbackImage() != 0) {
                shareableMediaFile = GarladorUtils.getShareableDrawableCopy(context, shareConfig.getFallbackImage());
                Diagnostics.putString("fallback", "bitmap");
            } else if (shareConfig.getFallbackImageAsset() != null) {
                shareableMediaFile = GarladorUtils.getShareableAssetCopy(context, shareConfig.getFallbackImageAsset());
                Diagnostics.putString("fallback", "path");
            }
        }

        // The share is uploaded and saved locally unsubmitted; onSharesAdded or onSharesChanged
        // later marks it submitted and saves it again.
        apiClient.uploadShare(share);
        updateShare(share);
        final String url = shareUri.toString();
        final String shareMessage = buildPlainText(shareConfig.getMessage(), url);
        final String shareHtmlMessage = buildHtmlText(shareConfig.getMessage(), url);
        // The share id from the Share, not the recording, is what the chooser callback carries.
        final Intent intent = createChooserIntent(recording, shareMessage, shareHtmlMessage,
                share.getShareId(), shareConfig, shareableMediaFile, packages, extras);
        // ShareActivity receives the chooser under EXTRA_SHARE_INTENT and launches it.
        Intent result = new Intent(context, ShareActivity.class);
        result.putExtra("EXTRA_SHARE_INTENT", intent);
        result.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return result;
    }

    /**
     * Each shareToX helper only passes its fixed fragment array as the package filter; the array's
     * identity selects the targetChannel diagnostic.
     */
    void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri rawShareUrl) {
        startShare(activity, config, rawShareUrl, messengerPackages, null);
    }

    void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri rawShareUrl) {
        startShare(activity, config, rawShareUrl, twitterPackages, null);
    }

    void shareToMessaging(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri rawShareUrl) {
        startShare(activity, config, rawShareUrl, messagingPackages, null);
    }

    void shareToEmail(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri rawShareUrl) {
        startShare(activity, config, rawShareUrl, mailPackages, null);
    }

    /**
     * Only the host and path of the raw URL are used; its scheme, query and fragment are dropped.
     */
    private Uri createShareUri(@NonNull Uri rawShareUrl, @NonNull Share share) {
        return share.buildShareUrl(rawShareUrl.getHost(), rawShareUrl.getPath());
    }

    /**
     * Builds the system chooser from the targeted intents; with none it falls back to a plain
     * chooser carrying the fallback image or the recording's GIF.
     */
    private Intent createChooserIntent(@NonNull Recording recording,
                                       @NonNull String plainText, @NonNull String htmlText,
                                       @NonNull String shareId, @NonNull ImmutableShareConfig config,
                                       @Nullable File shareableMediaFile,
                                       @Nullable String[] packageFilter,
                                       @Nullable Bundle extras) {
        final long now = System.nanoTime();
        List<LabeledIntent> intents = createTargetedIntents(
                recording, plainText, htmlText, shareableMediaFile,
                packageFilter, extras, config.getStrategy());

        // An empty list cannot supply a main intent for Intent.createChooser, so a generic
        // ACTION_SEND with no package is used.
        if (intents.isEmpty()) {
            Diagnostics.warn("Unable to create Garlador chooser intent " +
                    "(no intents found to handle media), defaulting to standard " +
                    "system chooser intent for GIFs only.");
            final Uri gifUri;
            if (shareableMediaFile != null) {
                gifUri = getFileUri(shareableMediaFile);
            } else {
                final File gifFile =
                        ShareMediaType.GIF.getMediaFile(context, recording.getRecordingId(),
                                recording.getShareId());
                gifUri = getFileUri(gifFile);
            }
            return Intent.createChooser(
                    populateIntent(new Intent(), gifUri, plainText, htmlText, null, null),
                    config.getModalTitle());
        }

        // The last intent becomes the chooser's main intent and all earlier ones go into
        // EXTRA_INITIAL_INTENTS; with three intents, the first two are initial and the third is
        // main, and with one the array is empty.
        LabeledIntent[] initialIntents = new LabeledIntent[intents.size() - 1];
        Iterator<LabeledIntent> iterator = intents.iterator();
        LabeledIntent intentToUse = null;
        int initialIntentIndex = 0;
        while (iterator.hasNext()) {
            intentToUse = iterator.next();
            if (iterator.hasNext()) {
                initialIntents[initialIntentIndex++] = intentToUse;
            } else {
                break;
            }
        }

        Diagnostics.putInt("activityCount", intents.size());

        final Intent chooser;

        // From API 22 the chooser can report the picked component through this IntentSender; older
        // devices get no selection broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final Intent shareIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            shareIntent.putExtra("EXTRA_SHARE_ID", shareId);
            shareIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", intentToUse);
            // This app's receiver alone gets it. The extras are replaced for each share, and the
            // chooser must be able to add the chosen component (mutable from API 31).
            shareIntent.setPackage(context.getPackageName());
            final int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            final PendingIntent sender = PendingIntent.getBroadcast(context, 0, shareIntent, flags);
            chooser = Intent.createChooser(intentToUse, config.getModalTitle(), sender.getIntentSender());
        } else {
            chooser = Intent.createChooser(intentToUse, config.getModalTitle());
        }

        // Initial intents are listed in the chooser beside the targets the system resolves for the
        // main intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        Diagnostics.logTiming("getChooserIntent", now);
        return chooser;
    }

    /**
     * Produces one explicit ACTION_SEND intent per resolved target whose package passes the
     * filter, with media chosen per target from its media-type flags.
     */
    private List<LabeledIntent> createTargetedIntents(@NonNull final Recording recording,
                                                      @NonNull final String plainText,
                                                      @NonNull final String htmlText,
                                                      @Nullable final File shareableMediaFile,
                                                      @Nullable final String[] packageFilter,
                                                      @Nullable final Bundle extras,
                                                      @NonNull final SharingStrategy strategy) {
        Map<String, Integer> behaviors = selectBehaviorMap(strategy, recording);
        // Same test as in selectBehaviorMap; the two must agree so targets match the behavior map
        // that was chosen.
        boolean useGif = recording.hasMultipleFrames()
                && ShareMediaType.MP4.isSupported(context);
        List<CachedActivity> targets = targetResolver.getShareTargets(useGif, behaviors);
        // Order follows CachedActivity's natural ordering and decides which intent ends up last
        // and so becomes the chooser's main intent.
        Collections.sort(targets);
        List<LabeledIntent> intents = new ArrayList<>(targets.size());

        final String recordingId = recording.getRecordingId();
        final String shareId = recording.getShareId();
        // The URIs are resolved once for all targets; the MP4 URI stays null on devices where MP4
        // is not supported.
        final Uri pngUri = getFileUri(ShareMediaType.PNG.getMediaFile(context, recordingId, shareId));
        final Uri gifUri = getFileUri(ShareMediaType.GIF.getMediaFile(context, recordingId, shareId));
        Uri mp4Uri = null;
        if (ShareMediaType.MP4.isSupported(context)) {
            mp4Uri = getFileUri(ShareMediaType.MP4.getMediaFile(context, recordingId, shareId));
        }

        // A null file gives a null URI, which chooseMediaUri treats as having no configured media.
        Uri shareableMediaUri = getFileUri(shareableMediaFile);

        for (CachedActivity target : targets) {
            final String packageName = target.getPackageName();
            // A null filter accepts every target.
            if (containsAny(packageFilter, packageName)) {
                final int flags = target.getMediaTypes();
                Uri mediaUri = chooseMediaUri(
                        flags, shareableMediaUri, recording, pngUri, gifUri, mp4Uri);
                Intent intent = populateIntent(new Intent(), mediaUri, plainText, htmlText, extras, packageName);

                // Explicit components make each intent open exactly the resolved activity instead
                // of prompting again.
                intent.setComponent(new ComponentName(packageName, target.getClassName()));

                // Flag to open in new activity instance
                if ((flags & 1) != 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                intents.add(new LabeledIntent(intent, packageName, target.getLabel(), target.getIcon()));
                
            }
        }

        // The retry passes a null filter, so it can recurse at most once; a filter that matched
        // nothing widens to all targets.
        if (packageFilter != null) {
            if (intents.isEmpty()) {
                Diagnostics.warn("Unable to get targeted intents, defaulting to regular share");
                intents = createTargetedIntents(
                        recording, plainText, htmlText, shareableMediaFile,
                        null, extras, strategy);
            } else if (packageFilter == mailPackages) {
                Diagnostics.putString("targetChannel", "mail");
            } else if (packageFilter == messagingPackages) {
                Diagnostics.putString("targetChannel", "messages");
            } else if (packageFilter == messengerPackages) {
                Diagnostics.putString("targetChannel", "messenger");
            } else if (packageFilter == twitterPackages) {
                Diagnostics.putString("targetChannel", "twitter");
            }
        }

        return intents;
    }

    /**
     * Picks one of four maps from strategy and media kind: any strategy other than LINK is treated
     * as media.
     */
    @NonNull private Map<String, Integer> selectBehaviorMap(
            @NonNull SharingStrategy strategy, @NonNull Recording recording) {
        Map<String, Integer> behaviors;
        final boolean useGif = recording.hasMultipleFrames()
                && ShareMediaType.MP4.isSupported(context);
        // Read under the same lock that onBehaviorsLoaded writes under, so all four maps come from
        // one update.
        synchronized (behaviorLock) {
            if (strategy == SharingStrategy.LINK) {
                if (useGif) {
                    Diagnostics.putString("behavior", "link-gif");
                    behaviors = linkBehaviorsForGif();
                } else {
                    Diagnostics.putString("behavior", "link-image");
                    behaviors = linkBehaviorsForImage();
                }
            } else {
                if (useGif) {
                    Diagnostics.putString("behavior", "media-gif");
                    behaviors = mediaBehaviorsForGif();
                } else {
                    Diagnostics.putString("behavior", "media-image");
                    behaviors = mediaBehaviorsForImage();
                }
            }
        }

        return behaviors;
    }

    @NonNull private Map<String, Integer> linkBehaviorsForGif() {
        return chooseMap(linkGifBehaviors, DefaultBehaviors.LINK_GIF);
    }

    @NonNull private Map<String, Integer> linkBehaviorsForImage() {
        return chooseMap(linkImageBehaviors, DefaultBehaviors.LINK_IMAGE);
    }

    @NonNull private Map<String, Integer> mediaBehaviorsForGif() {
        return chooseMap(mediaGifBehaviors, DefaultBehaviors.MEDIA_GIF);
    }

    @NonNull private Map<String, Integer> mediaBehaviorsForImage() {
        return chooseMap(mediaImageBehaviors, DefaultBehaviors.MEDIA_IMAGE);
    }

    /**
     * Null or empty fetched data falls back to the built-in defaults, so callers always get a map.
     */
    @NonNull private Map<String, Integer> chooseMap(@Nullable Map<String, Integer> fetched, @NonNull Map<String, Integer> fallback) {
        if (fetched == null || fetched.isEmpty()) {
            return fallback;
        }

        return fetched;
    }

    /**
     * Matching is substring-based: "com.twitter.android" passes the twitter fragment, and "gm"
     * also passes any package whose name contains "gm".
     */
    private static boolean containsAny(@Nullable String[] packageFilter, @NonNull String packageName) {
        if (packageFilter == null) {
            return true;
        }

        for (String fragment : packageFilter) {
            if (packageName.contains(fragment)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param flags Flags from share target
     * @param shareableMediaUri URI for media defined by ShareConfig, may be null
     * @param recording Recording to be shared
     * @param pngUri Link to the PNG of this recording
     * @param gifUri Link to the GIF of this recording
     * @param mp4Uri Link to the MP4 of this recording
     * @return The chosen media URI to be used based on the given parameters
     */
    private static Uri chooseMediaUri(final int flags, @Nullable final Uri shareableMediaUri,
                                      @NonNull final Recording recording, @Nullable final Uri pngUri,
                                      @Nullable final Uri gifUri, @Nullable final Uri mp4Uri) {
        // Returns null, meaning a text-only intent, when bit 2 is set and no configured media
        // applies, or when capture is unsupported and no configured media applies.
        final boolean shouldSendGif = recording.isCaptureSupported();
        Uri mediaUri = null;
        // Configured media wins only for targets with bit 4; flags 6 with a configured file still
        // gives that file.
        if (shareableMediaUri != null && (flags & 4) != 0) {
            mediaUri = shareableMediaUri;
        } else if (shouldSendGif && (flags & 2) == 0) {
            // Among generated media: a single-frame recording with flag 4 gets PNG. GIF is used when
            // flag 4 is set and a GIF exists, or when there is no MP4 or flag 8 is unset; otherwise
            // MP4 is used. For example, flags 8 with a multi-frame recording and an MP4 gives MP4,
            // and flags 0 gives GIF.
            if (recording.hasSingleFrame() && (flags & 4) != 0) {
                mediaUri = pngUri;
            } else if ((gifUri != null && (flags & 4) != 0)
                    || (mp4Uri == null || (flags & 8) == 0)) {
                mediaUri = gifUri;
            } else {
                mediaUri = mp4Uri;
            }
        }
        return mediaUri;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runEncoder(@NonNull MediaEncoder encoder,
                            @NonNull final Recording recording,
                            @NonNull final ImmutableShareConfig shareConfig,
                            @NonNull final Share share,
                            @Nullable CyclicBarrier barrier) {
        encoder.encodeAndShare(context, recording, shareConfig, share, apiClient, barrier);
    }

    /**
     * Returns null for a null file or when the FileProvider lookup throws NullPointerException, in
     * which case the warning names the expected authority.
     */
    @Nullable Uri getFileUri(@Nullable final File file) {
        if (file != null) {
            Uri result = null;
            String authority = getFileProviderAuthority();
            try {
                result = GarladorFileProvider.getUriForFile(context, authority, file);
            } catch (NullPointerException e) {
                String warning = "Application is misconfigured, there's no file provider declared with the expected "
                        + "authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by "
                        + "clicking \"Save changes\" in the Garlador configuration.";
                Diagnostics.warn(warning, authority);
                Diagnostics.logException(e);
            }
            return result;
        } else {
            return null;
        }
    }

    private static String buildPlainText(String message, String shareUrl) {
        return message + "\n" + shareUrl;
    }

    private static String buildHtmlText(String message, String shareUrl) {
        final String htmlUrl =
                "<a href=\"" + shareUrl + "\">" + shareUrl.replaceFirst("[a-z]+://", "")
                        + "</a>";
        return message + "<br />" + htmlUrl;
    }

    /**
     * Fills in the ACTION_SEND action, type, stream, texts and extras; a null URI makes it a
     * text/plain share with no stream or URI grant.
     */
    private Intent populateIntent(@NonNull final Intent intent, @Nullable final Uri uri,
                                  final String plainText, final String htmlText,
                                  @Nullable final Bundle extras, @Nullable final String packageName) {
        // With no target package, the read grant is made to the empty package name.
        final String receiver = (packageName != null) ? packageName : "";
        intent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // The MIME type comes from the content resolver for the provider URI.
            intent.setType(context.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(receiver, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // This package gets the message as the subject and a fixed keyword string with the app
        // name as the text.
        if (receiver.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, plainText);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + GarladorUtils.getAppName(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, plainText);
        }

        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        if (extras != null) {
            // Caller extras are applied last, so they overwrite any text, subject or stream set
            // above under the same keys.
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * @return The expected FileProvider authority, based on the package/bundle ID.
     */
    private String getFileProviderAuthority() {
        // Must match the authority of the file provider declared in the app manifest, built from
        // the package name.
        return context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * Save the share locally. Will overwrite existing share if shareIds match.
     * @param share share to be saved, if share is null we do nothing.
     */
    void updateShare(@Nullable Share share) {
        // Null shares are ignored, so callers may pass the result of a lookup directly.
        if (share != null) {
            saveShare(share);
        }
    }

    /**
     * Stores the share, replacing a stored share with the same share ID.
     *
     * @param share The share to store.
     */
    private synchronized void saveShare(Share share) {
        boolean updated = false;
        List<Share> shares = loadShares();
        // Loop through current list of shares and replace share if shareIds match
        for (int j = 0; j < shares.size(); j++) {
            // The first stored share with the same id is replaced in place; ids are assumed unique
            // in storage.
            if (shares.get(j).getShareId().equals(share.getShareId())) {
                updated = true;
                shares.set(j, share);
                break;
            }
        }
        // Save share to list
        if (!updated) {
            shares.add(share);
        }

        storeShares(shares);
    }

    /**
     * @return All shares in SharedPreferences
     */
    @NonNull private List<Share> loadShares() {
        // Each set entry is one JSON Share; unparseable or null entries are skipped, so one
        // corrupt entry does not drop the rest.
        Set<String> items = preferences.getStringSet("garlador-shares", Collections.<String>emptySet());
        List<Share> shares = new ArrayList<>();
        for (String item : items) {
            try {
                final Share share = gson.fromJson(item, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonParseException e) {
                Diagnostics.warn("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }

        // Sorted by Share's natural ordering, because the stored set has no order.
        Collections.sort(shares);
        return shares;
    }

    /**
     * @param shares The shares to store in SharedPreferences, old ones are overwritten
     */
    private void storeShares(@NonNull List<Share> shares) {
        // A HashSet collapses shares that serialize to identical JSON; the write replaces the
        // whole set and apply() commits in the background.
        Set<String> items = new HashSet<>();
        for (Share share : shares) {
            items.add(gson.toJson(share));
        }

        preferences.edit().putStringSet("garlador-shares", items).apply();
    }

    /**
     * @param callback Optional callback
     * @param filter Filter determining which shares to fetch, a default filter is used if null
     * @return List of shares found, which are also reported to the server
     */
    List<Share> fetchShares(@Nullable final Garlador.ShareCallback callback,
                                   @Nullable final Garlador.ShareFilter filter) {
        // Only shares that are submitted and whose referral code has a user id reach the filter; a
        // null filter uses DefaultShareFilter.
        List<Share> shares = loadShares();
        List<Share> sharesToReport = new ArrayList<>();
        Garlador.ShareFilter shareFilter = (filter != null) ? filter : new DefaultShareFilter();

        // Only submitted shares with a user ID are passed to the filter
        for (Share share : shares) {
            if (share.isSubmitted() && share.getReferralCode().hasUserId()) {
                try {
                    if (shareFilter.accept(share)) {
                        sharesToReport.add(share);
                    }
                } catch (RuntimeException e) {
                    // Exceptions thrown by the caller's filter are wrapped so their stack trace
                    // appears under the cause.
                    throw new WrappedException(e);
                }
            }
        }

        // Nothing is sent when no share qualifies, but the empty list is still returned.
        if (!sharesToReport.isEmpty()) {
            uploadShares(sharesToReport, callback);
        }

        return sharesToReport;
    }

    /** Upload the given share data, triggering the callback and saving if response */
    private void uploadShares(@NonNull final List<Share> sharesToReport,
                              @Nullable final Garlador.ShareCallback callback) {
        // The adapter receives this manager and the caller's callback for the server's reply.
        apiClient.updateShares(sharesToReport, new ShareCallbackAdapter2(this, callback));
    }

    /** Saves all shares in the list and notifies the callback */
    void saveSharesAndNotify(@NonNull final List<Share> shares,
                                     @Nullable final Garlador.ShareCallback callback) {
        // Each share goes through saveShare, replacing any stored copy with the same id.
        for (Share share : shares) {
            saveShare(share);
        }

        if (callback != null) {
            // The callback is handed to GarladorUtils.runCallback with a runnable carrying the
            // saved shares.
            GarladorUtils.runCallback(callback, new SharesSavedRunnable(callback, shares));
        }
    }

    /**
     * Removes the stored shares that are accepted by the filter.
     * @param filter Filter determining which shares to remove from storage
     */
    synchronized void removeShares(Garlador.ShareFilter filter) {
        // Keeps the shares the filter rejects and rewrites storage with only those, so accepted
        // ones are removed.
        List<Share> shares = loadShares();

        List<Share> filteredShares = new ArrayList<>();

        for (Share share : shares) {
            if (!filter.accept(share)) {
                filteredShares.add(share);
            }
        }

        storeShares(filteredShares);
    }

    /**
     * Marks the given shares as submitted and saves them
     * @param shares List of changed shares
     */
    @Override
    public void onSharesChanged(List<Share> shares) {
        // Server-reported changes are treated like additions: marked submitted and saved without a
        // callback.
        markSharesReady(shares);
    }

    /**
     * Moves the media file of the given share into the retry directory
     *
     * @param file The media file
     * @param share The share the media file belongs to
     */
    @Override
    public void onUploadFailed(File file, Share share) {
        // The file is moved, not copied, into the retry directory under the share id for
        // retryMediaUploads.
        moveMediaFile(file, share);
    }

    /**
     * Marks the given shares as submitted and saves them
     * @param shares List of added shares
     */
    @Override
    public void onSharesAdded(List<Share> shares) {
        markSharesReady(shares);
    }

    /**
     * Stores the given share behaviors by their type
     * @param behaviors List of behaviors
     */
    @Override
    public void onBehaviorsLoaded(List<ShareBehavior> behaviors) {
        // Types missing from the list leave their map null, so a reload clears earlier data for
        // that type and defaults apply.
        Map<String, Integer> linkImage = null,
                linkGif = null,
                mediaGif = null,
                mediaImage = null;

        for (ShareBehavior behavior : behaviors) {
            // Entries whose type failed to deserialize are skipped; a later entry of a repeated
            // type overwrites an earlier one.
            if (behavior.type == null) {
                Diagnostics.warn("Skipping share behaviors that failed to deserialize");
                continue;
            }

            switch (behavior.type) {
                case LINK_IMAGE: linkImage = behavior.behaviors; break;
                case LINK_GIF: linkGif = behavior.behaviors; break;
                case MEDIA_GIF: mediaGif = behavior.behaviors; break;
                case MEDIA_IMAGE: mediaImage = behavior.behaviors; break;
            }
        }

        // All four maps are swapped together under the lock, so readers never see a mix of old and
        // new sets.
        synchronized (behaviorLock) {
            linkImageBehaviors = linkImage;
            linkGifBehaviors = linkGif;
            mediaGifBehaviors = mediaGif;
            mediaImageBehaviors = mediaImage;
        }
    }

    /**
     * All shares in list are marked as submitted and they are saved in SharedPreferences
     * @param shares List of shares to be marked as ready for stats reporting
     */
    private void markSharesReady(List<Share> shares) {
        // Submitted shares become eligible for fetchShares reporting.
        for (Share share : shares) {
            share.setSubmitted(true);
        }

        saveSharesAndNotify(shares, null);
    }

    /**
     * Moves the media file into the retry directory, named after the share ID,
     * and deletes older media files with the same extension so that only one remains besides it
     *
     * @param file The media file to move
     * @param share The share the media file belongs to
     */
    synchronized void moveMediaFile(File file, Share share) {
        // Keeps the retry directory small: older files with the same extension are deleted first,
        // then this file is renamed into it.
        File retryDir = GarladorUtils.retryDir(context);

        String fileExtension = GarladorUtils.extensionOf(file);

        // Delete existing media to avoid file clutter
        File[] existingFiles = retryDir.listFiles(new MediaFileFilter(fileExtension));
        // listFiles returns null when the directory cannot be listed; the rename below is still
        // attempted.
        if (existingFiles == null) {
            Diagnostics.warn("Unable to delete existing media, none found");
        } else {
            List<File> filesList = GarladorUtils.sortFiles(new ArrayList<>(Arrays.asList(existingFiles)), true);

            // Deletes from the front of the sorted list until one remains; with three matching
            // files the first two are removed.
            while (filesList.size() >= 2) {
                File fileToDelete = filesList.remove(0);
                if (!fileToDelete.delete()) {
                    Diagnostics.logVerbose("Failed to delete file: %s", fileToDelete.getAbsolutePath());
                }
            }
        }

        // retryMediaUploads recovers the share id by stripping the extension from this name.
        File nameWithShareId = new File(retryDir.getAbsolutePath() + "/" + share.getShareId() + fileExtension);
        // A failed rename is only logged; the file stays where it was and is not retried.
        boolean renamed = file.renameTo(nameWithShareId);
        if (!renamed) {
            Diagnostics.logDebug("Unable to rename " + file.getPath() + " to " + nameWithShareId.getPath());
        }
    }
    /**
     * Uploads the media files found in the retry directory. Each leaves it once its upload is
     * queued; synchronized with moveMediaFile, so a failed upload's copy is moved back only after
     * that.
     */
    synchronized void retryMediaUploads() {
        // Each file whose name ends with a known media extension is uploaded with its stored
        // share, or with a minimal share built from the id in its name.
        File retryDir = GarladorUtils.retryDir(context);
        File[] files = retryDir.listFiles();
        if (files == null) {
            Diagnostics.logDebug("Failed to get files in media retry directory");
        } else {

            for (File file : files) {
                ShareMediaType shareMediaType = null;
                // The first media type in enum order whose extension ends the name wins; other
                // files are left untouched.
                for (ShareMediaType mediaType : ShareMediaType.values()) {
                    if (file.getName().endsWith(mediaType.extension)) {
                        shareMediaType = mediaType;
                        break;
                    }
                }

                if (shareMediaType != null) {
                    // Extract shareId from file name
                    String shareId = file.getName().replace(shareMediaType.extension, "");
                    Share share = null;
                    // Storage is reloaded for each file, so shares saved meanwhile are seen.
                    List<Share> shares = loadShares();
                    for (Share storedShare : shares) {
                        if (storedShare.getShareId().equals(shareId)) {
                            share = storedShare;
                            break;
                        }
                    }

                    if (share == null) {
                        share = new Share(null, null, new ReferralCode(null, shareId));
                    }

                    // The file is deleted only when uploadGif returns true; a failed deletion is
                    // logged and the file stays for the next pass.
                    if (apiClient.uploadGif(context, shareMediaType, file, share) && !file.delete()) {
                        Diagnostics.logVerbose("Failed to delete retried media: %s", file.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Re-sends every stored share not yet marked submitted.
     */
    void uploadPendingShares() {
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.isSubmitted()) {
                apiClient.uploadShare(share);
            }
        }
    }

    /** Resolve targets, but only if stale */
    void refreshIfStale() {
        // The window is 1000 * 60 * 5 = 300000 ms, five minutes by ClockSync.
        if (ClockSync.now() - lastRefreshMillis >= 1000 * 60 * 5) {
            targetResolver.refreshAsync();
            lastRefreshMillis = ClockSync.now();
        }
    }

    @Override
    public void onShareChannelSelected(@NonNull String packageName, @NonNull String activityClassName) {
        // The same key format the target cache uses, stored as the chosen target name.
        final String channel = CachedActivity.makeKey(packageName, activityClassName);
        setShareTargetName(channel);

        VersionReporter event = new VersionReporter("share-channel-selected", deviceInfo.getDeviceId());
        event.data.channel = channel;
        PackageManager packageManager = context.getPackageManager();
        try {
            // An uninstalled package leaves packageVersion unset; the event is tracked anyway.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            event.data.packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // The channel event is tracked even when the package version could not be read.
        sdkComponents.track(event);
        // Bumps the chosen target's count in the cache, which can affect later target ordering.
        targetResolver.incrementAsync(packageName, activityClassName);
        // The outside listener hears the choice only after tracking and the count update have been
        // started.
        if (shareListener != null) {
            shareListener.onShareChannelSelected(packageName, activityClassName);
        }
    }
}
