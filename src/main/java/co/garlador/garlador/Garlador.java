/*
 * Acts as the SDK's single entry point: start() builds one shared instance under double-checked
 * locking and then registers its listeners. The constructor wires the parsed app config, local
 * storage, API client, event dispatcher, recording and sharing managers, network monitor and
 * session tracker together, in an order where later parts receive earlier ones. Most public
 * methods delegate to recordingManager or sharingManager and wrap the call in an API-level check,
 * timing and a RuntimeException catch that reports to Diagnostics. handleDeepLink is static and
 * parks a link in pendingDeepLink until start() runs. resetIdentity only sets a flag that the next
 * constructor consumes.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The SDK is built around one central object, the Garlador object. This is where all configuration can be done, for instance for specifying recording and sharing settings and starting the flow.
 * <p/>
 * To create your Garlador object, use <code>Garlador.start()</code>
 * <pre>
 * Garlador garlador = Garlador.start(this, "app config");
 * </pre>
 **/
public class Garlador {
    /**
     * Holds at most one link, so a second call to handleDeepLink before start() replaces the
     * first. start() replays the stored link and then clears it.
     */
    private static Uri pendingDeepLink;
    /**
     * Volatile so the unlocked null check in start() sees a fully published instance;
     * getInstance() returns it as is.
     */
    private static volatile Garlador instance;

    /**
     * The application context, not the one passed to the constructor. The constructor casts it to
     * Application to register lifecycle callbacks.
     */
    final Context appContext;

    /**
     * Receives every recording call; the share methods call its stopAndWait() before sharing.
     */
    final RecordingManager recordingManager;

    /**
     * One dispatcher serves as the API client's notification and referral listener, gets
     * LinkClickedEvents from handleDeepLink and holds the user-id listener.
     */
    private final EventDispatcher notificationListener;

    final SharingManager sharingManager;

    /**
     * Turns the referral code string from a parsed deep link into a ReferralCode in
     * handleDeepLink.
     */
    private final ReferralCodeHolder referralCodeHolder;

    /**
     * Taken from GarladorConfig when set, otherwise built from the app config. handleDeepLink
     * matches incoming links against it, and every share call passes it on.
     */
    @NonNull
    final Uri baseUri;

    private final ApiClient apiClient;

    private final Object lock = new Object();

    /**
     * Created in the constructor but registered only in registerListeners(), after the instance
     * exists.
     */
    final NetworkMonitor networkMonitor;
    /**
     * Fed by the registered ActivityLifecycleTracker, and also started directly by handleDeepLink
     * with the incoming link.
     */
    private final SessionTracker sessionTracker;
    final SdkComponents sdkComponents;
    /**
     * Replaced by each recognized deep link, so it holds only the code from the most recent one.
     */
    private ReferralCode currentReferralCode;
    /**
     * Only read and cleared in the constructor, so resetIdentity() affects only the next Garlador
     * that gets constructed.
     */
    private static boolean resetRequested = false;

    /**
     * Steps run in dependency order: Diagnostics is configured first, so later steps can log.
     * Storage is cleared before the API client is built on it, and the dispatcher is attached
     * before Diagnostics starts submitting through the client. The context must resolve to an
     * Application, because of the cast used for lifecycle registration.
     */
    Garlador(@NonNull Context context, @NonNull String appConfigRaw, @NonNull GarladorConfig garladorConfig) {
        // Set before anything else, so every later log and exception report carries the package
        // name.
        Diagnostics.setPackageName(context.getPackageName());
        Diagnostics.setNativeLogger();
        AppConfig appConfig = AppConfig.parse(appConfigRaw);

        this.appContext = context.getApplicationContext();

        BitmapLoader bitmapLoader = BitmapLoader.create(appContext);
        SharedPreferences sp = bitmapLoader.getPreferences();

        // The reset happens here, before this storage is handed to createApiClient, so the new
        // client starts from emptied storage.
        LocalStorage storage = new LocalStorage(context);
        if (resetRequested) {
            storage.clear();
            resetRequested = false;
        }
        this.referralCodeHolder = bitmapLoader.getReferralCodeHolder();
        final Uri baseUrl = garladorConfig.getBaseUrl();
        // A base Uri from GarladorConfig takes precedence over the one derived from the app
        // config.
        this.baseUri =
                baseUrl != null ? baseUrl : GarladorUtils.buildBaseUri(appConfig.getBaseUrl(), appContext.getResources());

        // Restores the saved clock offset; 0 is used when no offset has been stored yet.
        ClockSync.setOffset(sp.getLong("garlador-local-time-offset", 0L));

        // A "garlador.apiUrl" system property overrides the default backend URL.
        final String apiUrl = System.getProperty("garlador.apiUrl", "https://api.sdk-backend.example");

        String packageName = appContext.getPackageName();
        // Stays "NA" when the package lookup throws NameNotFoundException, so the client always
        // gets a non-null version string.
        String appVersion = "NA";
        try {
            appVersion = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        this.apiClient = bitmapLoader.createApiClient(appConfig, storage, apiUrl, packageName, appVersion, garladorConfig.getWrapperName(), garladorConfig.getWrapperVersion());

        notificationListener =
                new EventDispatcher(referralCodeHolder, sp, garladorConfig.getBaseEventListener());

        // The same dispatcher is registered for both kinds of API client callback.
        this.apiClient.setNotificationListener(notificationListener);
        this.apiClient.setReferralListener(notificationListener);
        Diagnostics.setSubmitter(apiClient);

        sdkComponents = bitmapLoader.createSdkComponents();

        bitmapLoader.prepare();

        this.recordingManager = bitmapLoader.createRecordingManager();
        this.sharingManager = bitmapLoader.createSharingManager();
        // The callback wraps this instance; the monitor does not listen until registerListeners()
        // calls register().
        networkMonitor = new NetworkMonitor(appContext, new ContextCallback(this));
        this.apiClient.setNetworkMonitor(networkMonitor);

        this.sessionTracker = bitmapLoader.createSessionTracker(appContext, baseUri);
        final ActivityLifecycleTracker activityLifecycleTracker = new ActivityLifecycleTracker(sessionTracker);
        ((Application) appContext).registerActivityLifecycleCallbacks(activityLifecycleTracker);
        // An Activity passed to start() has already gone through create, start and resume before
        // the tracker was registered. Those three callbacks are replayed by hand, in lifecycle
        // order, with a null saved state.
        if (context instanceof Activity) {
            activityLifecycleTracker.onActivityCreated((Activity) context, null);
            activityLifecycleTracker.onActivityStarted((Activity) context);
            activityLifecycleTracker.onActivityResumed((Activity) context);
        }

        // Unlike the lookup above, this returns null on failure, and then nothing is reported.
        final String versionName = getAppVersionName(context);
        if (versionName != null) {
            VersionReporter.report(versionName);
        }

        // LOLLIPOP_MR1 is API 22; on older devices no share-selected receiver is registered, so
        // ShareSelectedReceiver never reaches sharingManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final IntentFilter intentFilter = new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            appContext.registerReceiver(new ShareSelectedReceiver(sharingManager), intentFilter);
        }

        // setShareListener() later overwrites this registry listener, and passing it null clears
        // it.
        bitmapLoader.getListenerRegistry().setEventListener(garladorConfig.getBaseEventListener());
    }

    /**
     * Runs only in the thread that constructed the instance, after instance is assigned and
     * outside the class lock. The adapters it installs hold a reference to this.
     */
    private void registerListeners() {
        networkMonitor.register();
        apiClient.setShareCallback(new ShareCallbackAdapter(this));
        sharingManager.setShareListener(new ShareListenerAdapter(this));

        // Drops any recording stored under the fixed screenshot id when the SDK starts.
        recordingManager.removeRecording("co.garlador.garlador.ScreenshotRecordingId");
    }

    /**
     * Returns null instead of throwing when the package manager cannot find the host package.
     */
    @Nullable
    private String getAppVersionName(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();

        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(
                    "Garlador",
                    "Could not retrieve host application version: %s",
                    e);
        }

        return null;
    }

    /**
     * Same as start(context, appConfig, config) with a default GarladorConfig.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context,
                                 @NonNull String appConfig) {
        // Falls through to the three-argument start() with an empty config, so the base Uri comes
        // from the app config and no listener is set.
        return start(context, appConfig, new GarladorConfig());
    }

    /**
     * @deprecated Use {@link Garlador#start(Context, String, GarladorConfig)} instead.
     */
    @Deprecated
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context,
                                 @NonNull String appConfig,
                                 @Nullable OnEventsReceivedListener eventListener) {
        // Passes null wrapper values, which the next overload ignores.
        return start(context, appConfig, eventListener, null, null);
    }

    /**
     * @deprecated Use {@link Garlador#start(Context, String, GarladorConfig)} instead.
     */
    @Deprecated
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context,
                                 @NonNull String appConfig,
                                 @Nullable OnEventsReceivedListener eventListener,
                                 @Nullable String wrapperName,
                                 @Nullable String wrapperVersion) {
        GarladorConfig config = new GarladorConfig();
        // The wrapper is recorded only when both name and version are given; one of them alone is
        // dropped.
        if (wrapperName != null && wrapperVersion != null) {
            config.wrapper(wrapperName, wrapperVersion);
        }
        // Sets a static flag on EventDispatcher that nothing here resets, and adapts the old
        // listener type to the EventListener interface.
        if (eventListener != null) {
            EventDispatcher.hasEventListener = true;
            config.eventListener(new EventsListenerAdapter(eventListener));
        }
        return start(context, appConfig, config);
    }


    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context,
                                 @NonNull String appConfig,
                                 @Nullable GarladorConfig config) {
        // Later calls return the existing instance and ignore the context, app config and config
        // they are given.
        final long startTime = System.nanoTime();
        try {
            // Double-checked locking: the outer check skips the lock once an instance exists, and
            // the inner check stops two threads from both constructing. The create flag makes only
            // the constructing thread call registerListeners().
            if (instance == null) {
                boolean create = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // A null config is replaced with an empty one, so the constructor never
                        // sees null.
                        instance = new Garlador(context, appConfig, config != null ? config : new GarladorConfig());
                        create = true;
                    }
                }
                // If registerListeners() throws, instance is already set, so the catch below still
                // returns it and later calls will not retry the registration.
                if (create) instance.registerListeners();
            }
            // Replays a link saved before start(). It is cleared whatever handleDeepLink returns,
            // so an unrecognized link is not retried.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
            // Reached only when nothing threw, so failed starts log an exception and no timing.
            Diagnostics.logTiming("start", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        // Null when construction threw; a later call tries again, because instance is still null.
        return instance;
    }

    /**
     * Handles a link that opened the app, so that users arriving from
     * links shared by their friends (tweets, text messages, e-mails)
     * are tracked.
     * <p/>
     * <pre class="prettyprint"><code>
     *     @Override
     *     protected void onCreate(Bundle savedInstanceState) {
     *         super.onCreate(savedInstanceState);
     *         setContentView(R.layout.activity_main);
     *
     *         Garlador.handleDeepLink(getIntent().getData());
     *     }
     * </code></pre>
     *
     * @param url The data of the arriving <code>Intent</code> that opened this <code>Activity</code>, as retrieved with <code>getIntent().getData()</code>.
     * @return true if the Url was recognized and handled
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri url) {
        // A null url returns false at once, with no timing logged.
        final long startTime = System.nanoTime();

        if (url == null) {
            return false;
        }
        try {
            Garlador garlador = getInstance();
            // Returns false even though the link is kept; the caller only learns the outcome when
            // start() replays it.
            if (garlador == null) {
                // not started yet, keep the link until start() is called
                pendingDeepLink = url;
                Diagnostics.logDebug("Saving pre-start() url for later");
            } else {
                // A null result means the link does not match baseUri and is only logged at debug
                // level.
                DeepLink deepLink = GarladorUtils.toDeepLink(garlador.baseUri, url);
                if (deepLink == null) {
                    Log.d(
                            "Garlador",
                            String.format(
                                    Locale.ENGLISH,
                                    "Ignoring apparently non-Garlador Uri: %s",
                                    url.toString()));
                } else {
                    // The referral code is parsed and stored before the session starts and the
                    // event is sent, so listeners see the same code that currentReferralCode
                    // holds.
                    ReferralCode referralCode = garlador.referralCodeHolder.parseCode(deepLink.referralCode);

                    LinkClickedEvent linkClicked =
                            new LinkClickedEvent(Uri.parse(deepLink.url), referralCode);
                    garlador.currentReferralCode = referralCode;

                    // The session is started with the full incoming url, not the target url taken
                    // from the deep link.
                    garlador.sessionTracker.startSession(url, true);

                    garlador.notificationListener.notifyEvent(linkClicked);

                    Diagnostics.logTiming("handleDeepLink", startTime);

                    // garlador-link was found and parsed
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }

        // Reached for a parked link, an unrecognized link, or a RuntimeException.
        return false;
    }


    /**
     * Starts recording, with the initial frame set to the given <code>View</code>. This is normally the <code>View</code> of the root element in the <code>Activity</code> or <code>Fragment</code> that is currently in use.
     *
     * @param view The <code>View</code> to record. Has to be the <code>View</code> of the root element of your current <code>Fragment</code> or <code>Activity</code>. Using <code>findViewById</code> will capture only this element.
     */
    @Keep
    public void startRecording(@Nullable View view) {
        // Uses the default recording config by passing null.
        startRecording(view, null);
    }

    /**
     * Starts recording, with the initial frame set to the given <code>View</code>. This is normally the <code>View</code> of the root element in the <code>Activity</code> or <code>Fragment</code> that is currently in use.
     *
     * @param view The <code>View</code> to record. Has to be the <code>View</code> of the root element of your current <code>Fragment</code> or <code>Activity</code>. Using <code>findViewById</code> will capture only this element.
     * @param recordingConfig The <code>RecordingConfig</code> to be used for this recording.
     */
    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig recordingConfig) {
        // JELLY_BEAN_MR2 is API 18; below it, recording methods only warn and return.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        final long startTime = System.nanoTime();

        try {
            recordingManager.startCapture(view, recordingConfig);
            Diagnostics.logTiming("startRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Stops the current recording.
     */
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        final long startTime = System.nanoTime();

        try {
            // Resets the recording, where pauseRecording() calls stopAndWait().
            recordingManager.resetRecording();
            // N_MR1 is API 25, so the stale-share refresh runs only on API 26 and above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.refreshIfStale();
            }
            Diagnostics.logTiming("stopRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Registers a score change of 1 for the current recording.
     */
    @Keep
    public void registerScoreChange() {
        // Equivalent to registerScoreChange(1).
        registerScoreChange(1);
    }

    @Keep
    public void registerScoreChange(int scoreDelta) {
        // There is no API-level check and no exception catch here, so a RuntimeException from the
        // manager reaches the caller.
        final long startTime = System.nanoTime();
        recordingManager.registerScoreChange(scoreDelta);
        Diagnostics.logTiming("registerScoreChange", startTime);
    }

    /**
     * Pauses recording and renders a preview of the recording.
     *
     * @return A <code>GifImageView</code> showing the preview, or null if none is available
     */
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {return renderPreviewOfGif("");}

    /**
     * Pauses recording before building the preview, and the timing starts after the pause. Returns
     * null below API 18, when the recording has no preview data, or when building the view throws.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return null;
        }
        pauseRecording();
        final long startTime = System.nanoTime();

        GifImageView gif = null;
        try {
            PreviewData previewData = getPreviewDataForRecording(recordingId);
            if (previewData != null) {
                gif = new GifImageView(appContext, previewData);
                Diagnostics.logTiming("renderPreviewOfGif", startTime);
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        return gif;
    }

    /**
     * Returns 0 when the manager throws; the finally block logs timing on success and on failure.
     */
    @Keep
    public int getNumberOfFrames(@Nullable String recordingId) {
        final long startTime = System.nanoTime();
        try {
            return recordingManager.frameCountFor(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            return 0;
        } finally {
            Diagnostics.logTiming("getNumberOfFrames", startTime);
        }
    }

    /**
     * -1 covers both a missing recording and an exception, so callers cannot tell them apart.
     */
    @Keep
    public int getRecordingScore(@Nullable String recordingId) {
        final long startTime = System.nanoTime();
        try {
            final Recording recording = recordingManager.findRecording(recordingId);
            if (recording == null) {
                Diagnostics.warn("No recording");
                return -1;
            }

            return recording.recordingScore();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            return -1;
        } finally {
            Diagnostics.logTiming("getRecordingScore", startTime);
        }
    }

    /**
     * On an exception, 10 is returned instead of the recording's frame rate.
     */
    @Keep
    public int getFrameRate(@Nullable String recordingId) {
        final long startTime = System.nanoTime();
        try {
            return recordingManager.currentFrameRateFor(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            return 10;
        } finally {
            Diagnostics.logTiming("getFrameRate", startTime);
        }
    }

    /**
     * The preview work is bracketed by startAction/endAction, and endAction runs on every path.
     * Null comes back below API 18 or after an exception.
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return null;
        }
        Diagnostics.startAction("preview");
        try {
            return recordingManager.previewDataFor(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
        return null;
    }

    /**
     * Passed straight to the manager; how a null config is handled is left to the manager.
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
        recordingManager.setConfig(config);
    }

    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getConfig();
    }

    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig config) {
        sharingManager.setShareConfig(config);
    }

    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return sharingManager.getShareConfig();
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
        recordingManager.setKeepCompletedRecordings(keepCompletedRecordings);
    }

    /**
     * Uses the default config and forceAdd false.
     */
    @Keep
    public void captureFrame(@Nullable View view) {
        captureFrame(view, null, false);
    }

    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        captureFrame(view, config, false);
    }

    /**
     * forceAdd is handed on to the manager unchanged; the two shorter overloads pass false.
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean forceAdd) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        final long startTime = System.nanoTime();
        try {
            recordingManager.captureFrame(view, config, forceAdd);
            Diagnostics.logTiming("captureFrame", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * stopAndWait() blocks the caller until recording has stopped, and then refreshes stale shares
     * on API 26 and above.
     */
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        final long startTime = System.nanoTime();

        try {
            recordingManager.stopAndWait();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.refreshIfStale();
            }
            Diagnostics.logTiming("pauseRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Deletes the recording with the given id.
     */
    @Keep
    public void deleteRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.warn("Recording and encoding require at least API 18");
            return;
        }
        final long startTime = System.nanoTime();
        try {
            // A null id is passed on as is; the manager decides what it matches.
            recordingManager.removeRecording(recordingId);
            Diagnostics.logTiming("deleteRecording", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Keep
    public void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Stored in a static field, so it is shared across the process instead of belonging to
        // this instance.
        GifSettings.colorTable = colorTable;
    }

    /**
     * Pauses the current recording and starts sharing with the default <code>ShareConfig</code>, initiated from the given <code>Activity</code>.
     *
     * @param activity Instance of the <code>Activity</code> to use
     */
    @Keep
    public void share(@NonNull Activity activity) {
        // Uses the default share config and no extra bundle.
        shareInternal(activity, null, null);
    }

    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        shareInternal(activity, shareConfig, null);
    }

    /**
     * Waits for recording to stop before starting the share, so the share is always set up after
     * capture has halted. The fourth argument to startShare is always null from here.
     */
    void shareInternal(@NonNull Activity activity,
                       @Nullable ShareConfig additionalShareConfig,
                       @Nullable Bundle bundle) {
        Diagnostics.startAction("share");
        try {
            recordingManager.stopAndWait();
            sharingManager.startShare(activity, additionalShareConfig, baseUri, null, bundle);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View view) {
        shareScreenshot(activity, view, null, null);
    }

    @Keep
    public void shareScreenshot(@NonNull Activity activity,
                                @Nullable View view,
                                @Nullable RecordingConfig recordingConfig,
                                @Nullable ShareConfig shareConfig) {
        Diagnostics.startAction("share-screenshot");
        try {
            // Below API 18 no screenshot can be captured, so this falls back to a plain share with
            // the given ShareConfig and ignores the view and RecordingConfig.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                share(activity, shareConfig);
                return;
            }
            final long startTime = System.nanoTime();
            // The task is queued on the recording manager and runs later. The share-screenshot
            // action therefore ends once it is posted, and the task gets startTime for its own
            // timing.
            recordingManager.post(new ScreenshotShareTask(this, startTime, recordingConfig, view, shareConfig, activity));
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Deprecated
    @Keep
    public void shareToMessenger(@NonNull Activity activity) {
        // Uses the default share config.
        shareToMessenger(activity, null);
    }

    @Deprecated
    @Keep
    public void shareToTwitter(@NonNull Activity activity) {
        shareToTwitter(activity, null);
    }

    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    @Deprecated
    @Keep
    public void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        // Each shareTo* method follows the same pattern: stop recording and wait, then hand the
        // activity, config and baseUri to the matching sharing manager method.
        Diagnostics.startAction("share");
        try {
            recordingManager.stopAndWait();
            sharingManager.shareToMessenger(activity, shareConfig, baseUri);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Deprecated
    @Keep
    public void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.startAction("share");
        try {
            recordingManager.stopAndWait();
            sharingManager.shareToTwitter(activity, shareConfig, baseUri);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.startAction("share");
        try {
            recordingManager.stopAndWait();
            sharingManager.shareToMessaging(activity, shareConfig, baseUri);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.startAction("share");
        try {
            recordingManager.stopAndWait();
            sharingManager.shareToEmail(activity, shareConfig, baseUri);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    /**
     * Calls the two-argument overload with no filter.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Returns the shares available now, or an empty list when an exception occurs. A non-null
     * callback later receives shares with their backend state.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback callback, @Nullable ShareFilter filter) {
        final long startTime = System.nanoTime();
        try {
            // The handler is created on the calling thread and stored in a static reference shared
            // by every ShareCallback. Per the callback contract, it delivers results to the thread
            // that called getShares; a second call replaces it.
            if (callback != null)
                ShareCallback.handlerRef.set(GarladorUtils.createHandler("ShareCallback"));
            List<Share> shares = sharingManager.fetchShares(callback, filter);
            Diagnostics.logTiming("getShares", startTime);
            return shares;
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            return Collections.emptyList();
        }
    }

    @Keep
    public void deleteShares(@NonNull ShareFilter filter) {
        final long startTime = System.nanoTime();
        try {
            sharingManager.removeShares(filter);
            Diagnostics.logTiming("deleteShares", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Get notifications about shares. Passing null removes the current listener.
     *
     * @param shareListener the listener to get the callbacks.
     */
    @Keep
    @Deprecated
    public void setShareListener(@Nullable ShareListener shareListener) {
        // Replaces the listener that the constructor set from GarladorConfig. Passing null leaves
        // no event listener in the registry, so the two ways of listening cannot be used together.
        if (shareListener == null)
            BitmapLoader.getInstance().getListenerRegistry().setEventListener(null);
        else
            BitmapLoader.getInstance().getListenerRegistry().setEventListener(new ShareEventAdapter(shareListener));
    }

    @Keep
    public static void resetIdentity() {
        // Only sets the flag. Since start() constructs at most once, calling this after a
        // successful start() affects nothing in this process.
        resetRequested = true;
    }

    @NonNull
    Context getContext() {
        return appContext;
    }

    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod) {
        // A scale factor of 0.0 is passed when none is given.
        setCaptureMethod(captureMethod, 0.0);
    }

    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod, double scaleFactor) {
        final long startTime = System.nanoTime();
        try {
            // Static on RecordingManager, so the setting applies process-wide rather than to this
            // instance.
            RecordingManager.setCaptureMethod(captureMethod, scaleFactor);
            Diagnostics.logTiming("setCaptureMethod", startTime);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    @Nullable
    @Keep
    public static Garlador getInstance() {
        // Null until a start() call has constructed the instance.
        return instance;
    }

    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener onUserIdReceivedListener) {
        Diagnostics.startAction("get-user-id");
        try {
            // Wrapped in a get-user-id diagnostics action; errors are logged, and the listener may
            // then not be set.
            notificationListener.setUserIdListener(onUserIdReceivedListener);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endAction();
        }
    }

    @Keep
    public static void setDebug(boolean enabled) {
        // Static, so it can be called before start().
        Diagnostics.setEnabled(enabled);
    }

    @Keep
    public static void submitDebugData(@Nullable String message) {
        Diagnostics.submitDebugData(message);
    }

    @Keep
    public static void initRenderThread() {
        // For the OpenGL ES capture methods; must be called on the render thread.
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        // Called on the render thread after each frame finishes rendering.
        JNI.notifyRenderComplete();
    }

    /**
     * Gets the shares that {@link #getShares} found, with their state from the backend. It is
     * called on the thread that called getShares.
     */
    @Keep
    public interface ShareCallback extends HandlerHolder {
        /**
         * Called with the shares after their state has been fetched.
         */
        void shares(@NonNull List<Share> shares);
    }

    /**
     * Picks the shares for {@link #getShares} and {@link #deleteShares}.
     */
    @Keep
    public interface ShareFilter {
        /**
         * Returning true keeps a share for getShares, or marks it for removal in deleteShares.
         */
        boolean accept(@NonNull Share share);
    }

    /**
     * @deprecated Use {@link EventListener} instead.
     */
    @Deprecated
    @Keep
    public interface ShareListener {
        /** The share was sent to the app that the user chose. */
        void shareCompleted();

        /** The share dialog was closed without choosing an app. */
        void shareDismissed();
    }

    /**
     * @deprecated Use {@link EventListener} instead.
     */
    @Deprecated
    @Keep
    public interface OnEventsReceivedListener {
        /**
         * Receives the events, wrapped by the deprecated start() overload.
         */
        void onEventsReceived(@NonNull List<Event> events);
    }

    @Keep
    public interface OnUserIdReceivedListener {
        /**
         * Receives the user id delivered through the dispatcher.
         */
        void onUserIdReceived(@NonNull String userId);
    }

    /**
     * How frames are captured: by drawing the View, or by reading the game's OpenGL ES
     * framebuffer (call {@link #initRenderThread()} and {@link #notifyRenderComplete()} on the
     * render thread).
     */
    @Keep
    public enum CaptureMethod {
        /**
         * Captures by drawing the View hierarchy; needs no render-thread calls.
         */
        VIEW,
        OPENGLES2,
        OPENGLES3
    }
}
