/*
 * Keeps one process-wide instance, replaced on each create(), and holds the SDK's shared objects.
 * Most getters build their object on first call under the instance lock and then return that same
 * object. The create methods instead build a fresh object every time. Their matching getters
 * return the last one created, or null before the first.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * The SDK's composition root: Garlador.start() creates it, it creates each part once and hands
 * the parts on to whoever asks. Parts that need others are created lazily, in the order the
 * Garlador constructor asks for them.
 */
class BitmapLoader {
    /**
     * volatile, so getInstance sees an instance written by create() on another thread without
     * taking the lock.
     */
    private static volatile BitmapLoader instance;

    private final Context context;
    private SharedPreferences preferences;
    private Gson gson;
    private ApiClient apiClient;
    private SdkComponents sdkComponents;
    private RecordingStorage recordingStorage;
    private RecordingManager recordingManager;
    private SharingManager sharingManager;
    private CachedActivityManager targetResolver;
    private ShareEventSender listenerRegistry;
    private SessionIdStore sessionIdStore;
    private ReferralCodeHolder referralCodeHolder;
    private BitmapCodec bitmapCodec;
    private DeviceInfo deviceInfo;
    private final Clock clock = new Clock();

    private BitmapLoader(Context context) {
        // The application context is kept instead of the one passed in, so an Activity given at
        // start is not held here.
        this.context = context.getApplicationContext();
    }

    static synchronized BitmapLoader create(@NonNull Context context) {
        // Each call replaces the earlier instance and every object it held. getInstance returns
        // null until this has run once.
        instance = new BitmapLoader(context);
        return instance;
    }

    static BitmapLoader getInstance() {
        return instance;
    }

    static BitmapLoader getInstance(@NonNull Context context) {
        // The context is not used, and this returns the same instance as getInstance().
        return instance;
    }

    synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            // A private preferences file named "garlador", opened once and then reused.
            preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * One Gson for the SDK, with its serializers for recordings, shares and their parts.
     */
    synchronized Gson getSerializer() {
        if (gson == null) {
            // Built once. The overflow strategy serializer gets the application context, and the
            // date and Uri factories apply to every field of those types.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Recording.class, new RecordingSerializer())
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                    .registerTypeAdapter(NotificationEvent.class, new NotificationEvent.Deserializer())
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .create();
        }
        return gson;
    }

    synchronized ApiClient createApiClient(AppConfig appConfig, LocalStorage storage, String apiUrl,
                                           String appName, String appVersion,
                                           String wrapperName, String wrapperVersion) {
        // Replaces any earlier client. Its HTTP cache lives in a "garlador-http" folder under the
        // app's cache directory.
        apiClient = new ApiClient(appConfig, storage, apiUrl, appName, appVersion, wrapperName,
                wrapperVersion, new File(context.getCacheDir(), "garlador-http"));
        return apiClient;
    }

    synchronized ApiClient getApiClient() {
        return apiClient;
    }

    synchronized SdkComponents createSdkComponents() {
        // Uses whatever apiClient holds now, which is null unless createApiClient ran before this.
        sdkComponents = new SdkComponents(apiClient);
        return sdkComponents;
    }

    synchronized SdkComponents getSdkComponents() {
        return sdkComponents;
    }

    /**
     * Creates the parts that the managers need, so that the share targets are read early.
     */
    void prepare() {
        // prepare is not synchronized, but each getter takes the lock itself. Two threads calling
        // at once still end up with one storage and one resolver.
        getRecordingStorage();
        getTargetResolver();
    }

    synchronized RecordingStorage getRecordingStorage() {
        if (recordingStorage == null) {
            recordingStorage = new RecordingStorage(context);
        }
        return recordingStorage;
    }

    synchronized CachedActivityManager getTargetResolver() {
        if (targetResolver == null) {
            targetResolver = CachedActivityManager.create(context);
        }
        return targetResolver;
    }

    synchronized RecordingManager createRecordingManager() {
        // A new manager is built on each call, and callers that kept the earlier one still hold
        // that one.
        recordingManager = new RecordingManager(context);
        return recordingManager;
    }

    synchronized RecordingManager getRecordingManager() {
        return recordingManager;
    }

    synchronized SharingManager createSharingManager() {
        sharingManager = new SharingManager(context);
        return sharingManager;
    }

    synchronized SharingManager getSharingManager() {
        return sharingManager;
    }

    SessionTracker createSessionTracker(Context context, Uri baseUri) {
        // Not cached: each call builds a new tracker for the given context and base Uri.
        return new SessionTracker(context, baseUri);
    }

    /**
     * Sends share events and keeps the app's event listener.
     */
    synchronized ShareEventSender getListenerRegistry() {
        if (listenerRegistry == null) {
            listenerRegistry = new ShareEventSender();
        }
        return listenerRegistry;
    }

    synchronized SessionIdStore getSessionIdStore() {
        if (sessionIdStore == null) {
            sessionIdStore = new SessionIdStore();
        }
        return sessionIdStore;
    }

    synchronized ReferralCodeHolder getReferralCodeHolder() {
        if (referralCodeHolder == null) {
            referralCodeHolder = new ReferralCodeHolder();
        }
        return referralCodeHolder;
    }

    synchronized BitmapCodec getBitmapCodec() {
        if (bitmapCodec == null) {
            bitmapCodec = new BitmapCodec();
        }
        return bitmapCodec;
    }

    synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // DeviceInfo gets its own LocalStorage over the application context.
            deviceInfo = new DeviceInfo(new LocalStorage(context));
        }
        return deviceInfo;
    }

    /**
     * The clock is final and created with the loader, so reading it needs no lock.
     */
    Clock getClock() {
        return clock;
    }
}
