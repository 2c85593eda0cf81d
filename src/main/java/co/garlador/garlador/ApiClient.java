/*
 * Builds and queues the requests this client sends to the backend: share events, single shares,
 * media uploads, share refreshes, debug reports and the share-behavior fetch. The constructor sets
 * up one OkHttp client with a logging interceptor, a URL interceptor built from the API key,
 * secret, device identifier and media MIME types, and a header interceptor. It then derives a
 * second client from it that adds a disk cache. Each sending method builds its request on the
 * calling thread, stamps a queue time and posts a task to requestHandler. A Handler runs posted
 * Runnables one at a time, in the order they were posted. The handle and notify methods pass
 * results on to whichever listeners are registered, and schedule retries or checks only while a
 * NetworkMonitor is set.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Class that takes care of communicating with the backend API.
 */
class ApiClient implements DebugSubmitter {

    /**
     * Serves both as the Accept header and as the body type of every POST built here, so changing
     * it changes both sides of the exchange.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/vnd.garlador.v2+json");

    /**
     * Gson needs this generic type to serialize the wrapper map whose "data" entry holds the
     * events and whose optional "metrics" entry holds the diagnostics payload.
     */
    private static final Type EVENTS_REQUEST_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    /**
     * Generic type handed to Gson when uploadShare serializes its {"data": share} wrapper.
     */
    private static final Type SHARE_TYPE = new TypeToken<Map<String, Share>>() {}.getType();

    // The minimum interval between debug data submissions to the backend
    private static final long DEBUG_SUBMIT_INTERVAL_MILLIS = 30000;

    /**
     * Uses the Gson instance held by the BitmapLoader singleton, so any adapters registered there
     * also apply to the request and response bodies here.
     */
    final Gson serializer = BitmapLoader.getInstance().getSerializer();
    final OkHttpClient httpClient;
    /**
     * Read only with FORCE_CACHE in shouldFetchBehaviors, so cached behavior responses never cost
     * a network call there.
     */
    final OkHttpClient cachingHttpClient;
    private final String appId;
    /**
     * Endpoints are formed from this in two ways: sendEvents replaces its path through
     * Uri.Builder, while the other methods append a path by string concatenation.
     */
    final String baseUrl;

    /**
     * Target of post(); every upload and fetch task is queued here.
     */
    private final Handler requestHandler = GarladorUtils.createHandlerThread("APIClient");

    @Nullable
    BehaviorListener behaviorListener;
    /**
     * The listener fields may stay null, and each use checks for null, except
     * dispatchNotificationEvents, which relies on its caller's check of referralListener.
     */
    private ReferralListener referralListener;
    private NotificationListener notificationListener;
    private GifUploadListener gifUploadListener;
    private ShareUpdateListener shareUpdateListener;

    /**
     * Volatile so a monitor set on one thread is seen by reads on others. While it is null, no
     * retries or checks are scheduled.
     */
    volatile NetworkMonitor networkMonitor;

    /**
     * Starts at 0, so the first submit() always passes the 30-second throttle.
     */
    private long lastDebugDataTime;

    /** Hears how shares went: the chooser's result and failed share uploads. */
    @Nullable
    volatile ShareResultCallback shareCallback;

    public ApiClient(
            @NonNull AppConfig appConfig,
            LocalStorage localStorage,
            String baseUrl,
            @NonNull String appName,
            @NonNull String appVersion,
            @Nullable String wrapperName,
            @Nullable String wrapperSdkVersion,
            @NonNull File cacheDir
    ) {
        // Stored for the share-behaviors URL, which embeds the app id in its path.
        appId = appConfig.getAppId();

        // Its built interceptor carries the credentials and device identifier, so no request
        // method here sets them itself.
        final ApiUrlBuilder urlBuilder = new ApiUrlBuilder(appConfig.getApiKey(), appConfig.getApiSecret())
                .setDeviceId(localStorage.getIdentifier());

        // Registers the MIME type of each ShareMediaType value with the URL builder.
        for (ShareMediaType mediaType : ShareMediaType.values()) {
            urlBuilder.addMimeType(mediaType.mimeType);
        }

        // Example result: "Garlador/4.3.1 Game/1.2 Android/28 (Model) Wrapper/3.0".
        final StringBuilder userAgent = new StringBuilder();
        userAgent.append("Garlador/"); userAgent.append("4.3.1"); userAgent.append(" ");
        userAgent.append(appName); userAgent.append("/"); userAgent.append(appVersion);
        userAgent.append(" Android/"); userAgent.append(Build.VERSION.SDK_INT); userAgent.append(" (");
        userAgent.append(Build.MODEL); userAgent.append(")");
        // The wrapper part is appended only when wrapperName is non-null, and its version only
        // together with a name, so name "Wrapper" with a null version gives just " Wrapper".
        if (wrapperName != null) {
            userAgent.append(" "); userAgent.append(wrapperName);
            if (wrapperSdkVersion != null) {
                userAgent.append("/"); userAgent.append(wrapperSdkVersion);
            }
        }

        // HeadersInterceptor adds these headers to each request made through either client.
        final Headers headers = new Headers.Builder()
                .add("Accept", JSON_MEDIA_TYPE.toString())
                .add("User-Agent", userAgent.toString())
                .build();

        // The same HttpBehaviors object backs the logging interceptor and the client's event
        // listener.
        final HttpBehaviors httpBehaviors = new HttpBehaviors();
        // Application interceptors run in the order they were added, so LoggingInterceptor is
        // outermost. It sees each request before the URL and header interceptors change it.
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor(httpBehaviors))
                .addInterceptor(urlBuilder.build())
                .addInterceptor(new HeadersInterceptor(headers))
                .eventListener(httpBehaviors)
                .build();

        // OkHttp sizes its cache in bytes, so the cache holds at most 2097152 bytes in cacheDir.
        final Cache cache = new Cache(cacheDir, 2097152L);
        // Derived from httpClient, so it shares its interceptors and event listener, and adds
        // only the disk cache.
        cachingHttpClient = httpClient.newBuilder()
                .cache(cache)
                .build();

        this.baseUrl = baseUrl;
    }

    /**
     * Passing null turns off the retry and check scheduling done in notifyEventsAndThrottle and
     * onUploadFailed.
     */
    void setNetworkMonitor(NetworkMonitor networkMonitor) {
        this.networkMonitor = networkMonitor;
    }

    /**
     * Send Share Events to the backend.
     * @param events Share Events to be sent
     * @param sendNotificationEvents whether notification events should be included in the response
     */
    void sendEvents(List<ShareEvent> events, boolean sendNotificationEvents) {
        String serializedEvents;

        final Map<String, Object> requestData = new HashMap<>();
        requestData.put("data", events);

        // The "metrics" key is added only when Diagnostics returns a payload.
        final Map<String, Object> metricsMap = Diagnostics.buildPayload();
        if (metricsMap != null) {
            requestData.put("metrics", metricsMap);
        }

        serializedEvents = serializer.toJson(requestData, EVENTS_REQUEST_TYPE);

        // path() replaces the whole path of baseUrl with "events" instead of appending to it.
        final Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.path("events");
        // The parameter is sent only to opt out. When sendNotificationEvents is true, the URL
        // carries no such parameter.
        if (!sendNotificationEvents) {
            uriBuilder.appendQueryParameter("includeNotifications", "false");
        }

        final Request request = new Request.Builder()
                .url(uriBuilder.toString())
                .post(RequestBody.create(JSON_MEDIA_TYPE, serializedEvents))
                .build();

        // Taken at posting time and passed with the task, so the time spent waiting in the handler
        // queue can be measured.
        final long queueTime = System.nanoTime();
        post(new EventsUploadTask(this, queueTime, request, events));
    }

    /**
     * The cache check runs synchronously on the caller's thread, and only a network fetch is
     * queued. The finally block ends the Diagnostics action on the early return too.
     */
    void fetchShareBehaviors() {
        Diagnostics.startAction("get-share-behaviors");
        try {
            final String url = baseUrl + "/apps/" + appId + "/share-behaviors/android";

            if (!shouldFetchBehaviors(url)) {
                return;
            }

            final long queueTime = System.nanoTime();
            post(new BehaviorsFetchTask(this, queueTime, url));
        } finally {
            Diagnostics.endAction();
        }
    }

    /**
     * Reads cached behaviors, hands them to the listener and tells whether they should be refetched.
     */
    boolean shouldFetchBehaviors(String url) {
        // Returns true when nothing is cached, the cache read fails, the cached body does not
        // parse, or the cached entry is older than its max-age.
        final Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url)
                .build();

        Response response = null;
        try {
            // FORCE_CACHE never hits the network. A non-successful response means nothing usable is
            // cached.
            response = cachingHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                Diagnostics.putString("cached", "none");
                return true;
            }

            // Converts max-age from seconds to milliseconds. OkHttp reports -1 when the header is
            // absent, which gives -1000 and makes the entry stale at once. With max-age=300, a
            // response received at time T is fresh until T+300000.
            final int maxAge = response.cacheControl().maxAgeSeconds() * 1000;
            final long currentTime = System.currentTimeMillis();
            Diagnostics.putLong("maxAge", maxAge / 1000);
            Diagnostics.putLong("age", (currentTime - response.receivedResponseAtMillis()) / 1000);

            // Stale cached behaviors are still handed to the listener below, so callers have data
            // until the refetch finishes.
            boolean stale = currentTime > response.receivedResponseAtMillis() + maxAge;

            final ResponseBody body = response.body();
            BehaviorsResponse behaviors = null;
            try {
                // string() reads the whole body. The response it belongs to is closed in the
                // finally block.
                behaviors = serializer.fromJson(body.string(), BehaviorsResponse.class);
            } catch (JsonParseException e) {
                Diagnostics.reportError(e);
                // Forcing stale makes an unparseable cache entry lead to a refetch, and behaviors
                // stays null, so the listener is not called.
                stale = true;
            }

            if (behaviors != null && behaviorListener != null) {
                Diagnostics.putString("cached", stale ? "stale" : "fresh");
                behaviorListener.onBehaviorsLoaded(behaviors.shareBehaviors);
            }

            return stale;
        } catch (IOException e) {
            Diagnostics.reportError(e);
            return true;
        } finally {
            GarladorUtils.closeQuietly(response);
        }
    }

    /**
     * Update a batch of Share objects with data available from backend.
     * @param shares A list of the Shares.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador.ShareCallback callback) {
        // With an empty list, the method returns without calling the callback.
        if (shares.isEmpty()) {
            Diagnostics.logDebug("No shares given for update, ignoring");
            return;
        }

        final Queue<String> referralCodes = new ArrayDeque<String>();
        for (Share share : shares) {
            // Only shares whose referral code has a user id are queued for the refresh, but every
            // share is marked not submitted, including the ones left out.
            if (share.getReferralCode().hasUserId()) {
                referralCodes.add(share.getReferralCode().toString());
            }
            share.setSubmitted(false);
        }

        // When no share has a user id, the method returns without posting a task or calling the
        // callback, and the shares stay marked not submitted.
        if (referralCodes.isEmpty()) {
            Diagnostics.logDebug("No shares with userId known, skipping update");
            return;
        }

        final long queueTime = System.nanoTime();

        // A new handler is stored before the task is posted, so it is in place by the time the
        // task runs. Each call replaces the handler stored by the previous call.
        Garlador.ShareCallback.handlerRef.set(GarladorUtils.createHandler("share"));
        post(new ShareUpdateTask(this, queueTime, referralCodes, callback));
    }

    /**
     * Copy a media file for upload and queue its upload together with the given share.
     * @param file The file to upload
     * @param share the Share to upload the file with
     * @return whether the upload was queued
     */
    boolean uploadGif(Context context, ShareMediaType mediaType, File file, Share share) {
        // Returns false for a null file or share and for a failed copy, so true means a task was
        // posted.
        if (file == null || share == null) {
            Diagnostics.warn("Error: Attempted GIF upload, but file or share object was null");
            return false;
        }

        // The task receives the copy in the upload directory, not the caller's file.
        final File copy = GarladorUtils.copyToUploadDir(context, file);
        if (copy == null) {
            Diagnostics.logDebug("Failed to copy media for upload, aborting");
            return false;
        }

        final long queueTime = System.nanoTime();
        post(new GifUploadTask(this, queueTime, share, mediaType, copy));
        return true;
    }

    void uploadShare(Share share) {
        if (share == null) {
            Diagnostics.warn("Error: Attempted to upload share, but was null");
            return;
        }

        final Map<String, Object> requestData = new HashMap<>();
        requestData.put("data", share);

        final String serializedShare = serializer.toJson(requestData, SHARE_TYPE);

        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(JSON_MEDIA_TYPE, serializedShare))
                .build();

        final long queueTime = System.nanoTime();
        post(new ShareUploadTask(this, queueTime, request, share));
    }

    /**
     * Throttles by wall-clock time. Given calls at 10000 ms and then 25000 ms, the second call
     * sees a delta of 15000 < 30000 and is dropped, and the stored time stays 10000. A third call
     * at 40000 is sent.
     */
    @Override
    public void submit(Map<String, Object> data) {
        if (data == null) {
            Diagnostics.logDebug("Ignoring null debug data");
            return;
        }

        final long now = System.currentTimeMillis();
        final long delta = now - lastDebugDataTime;
        if (delta < DEBUG_SUBMIT_INTERVAL_MILLIS) {
            Diagnostics.logDebug("Not submitting debug data since it was recently submitted");
            return;
        } else {
            // The time is recorded before the upload is queued, so a submission that later fails
            // still counts against the interval.
            lastDebugDataTime = now;
        }

        // Serialized without a type token. The same string is also passed to the task alongside
        // the request.
        final String serializedData = serializer.toJson(data);
        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(JSON_MEDIA_TYPE, serializedData))
                .build();

        final long queueTime = System.nanoTime();
        post(new DebugDataUploadTask(this, queueTime, request, serializedData));
    }

    void setShareCallback(@Nullable ShareResultCallback callback) {
        this.shareCallback = callback;
    }

    /**
     * Reports the result of the share chooser that ShareActivity started for the given share.
     */
    void onShareResult(boolean completed, String shareId) {
        // Reading the volatile field once means the null check and the call use the same callback,
        // even if setShareCallback runs in between.
        final ShareResultCallback callback = shareCallback;
        if (callback != null) {
            callback.onShareResult(completed, shareId);
        }
    }

    void setBehaviorListener(BehaviorListener listener) {
        this.behaviorListener = listener;
    }

    void setReferralListener(ReferralListener referralListener) {
        this.referralListener = referralListener;
    }

    void setNotificationListener(NotificationListener listener) {
        this.notificationListener = listener;
    }

    public void setGifUploadListener(GifUploadListener listener) {
        this.gifUploadListener = listener;
    }

    public void setShareUpdateListener(ShareUpdateListener listener) {
        this.shareUpdateListener = listener;
    }

    /**
     * The referral code is the first 8 characters of userId, so "abcdef1234" gives "abcdef12".
     * This needs a userId of at least 8 characters, or substring throws.
     */
    void handleShareUploadResponse(ShareUploadResponse response) {
        final String userId = response.getUserId();
        if (userId != null && referralListener != null) {
            final String referralCode = userId.substring(0, 8);
            referralListener.onReferralCode(referralCode);
            Diagnostics.logDebug("Got referral code through share upload: " + userId);
        }
    }

    /**
     * Listeners are told first. The retry is scheduled only while a NetworkMonitor is set.
     */
    void notifyEventsAndThrottle(List<ShareEvent> events) {
        if (notificationListener != null) {
            notificationListener.onEvents(events);
        }

        if (networkMonitor != null) {
            // Retry in 5 minutes (300,000 ms) by default, or in 10 s if any event carries a
            // fromUrl.
            long delay = 300000L;
            // The loop stops at the first event with a fromUrl. Three events where only the second
            // has one still give the 10000 ms delay.
            for (ShareEvent event : events) {
                if (event.data.fromUrl != null) {
                    // Retry sooner while any event still carries a fromUrl.
                    delay = 10000L;
                    break;
                }
            }

            networkMonitor.scheduleRetry(delay);
        }
    }

    /**
     * Unlike event delivery, a failed upload asks the monitor for a check rather than a timed
     * retry.
     */
    void onUploadFailed(File file, Share share) {
        if (gifUploadListener != null) {
            gifUploadListener.onUploadFailed(file, share);
        }
        if (networkMonitor != null) {
            networkMonitor.scheduleCheck();
        }
    }

    void notifyShareUpdate(List<Share> shares) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesChanged(shares);
        }
    }

    /**
     * Wraps the one share in a single-element list, since the listener takes a list.
     */
    private void notifySingleShareUpdate(Share share) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesAdded(Collections.singletonList(share));
        }
    }

    /**
     * Everything here depends on a referral listener being set. Without one, the notification
     * events, the referral code and the Diagnostics config from the result are all dropped.
     */
    void handleShareResult(ShareUploadResult shareResult) {
        if (referralListener != null) {
            dispatchNotificationEvents(shareResult.events);

            if (shareResult.referralCode != null) {
                referralListener.onReferralCode(shareResult.referralCode);
            }

            Diagnostics.configure(shareResult.config);
        }
    }

    /**
     * The caller must have checked that referralListener is non-null. A null or empty list returns
     * at once, and event types other than the two opened events are ignored.
     */
    final void dispatchNotificationEvents(@Nullable List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }

        for (NotificationEvent event : events) {
            if (event instanceof SentShareOpenedEvent) {
                referralListener.onSentShareOpened((SentShareOpenedEvent) event);
            } else if (event instanceof ReceivedShareOpenedEvent) {
                referralListener.onReceivedShareOpened((ReceivedShareOpenedEvent) event);
            }
        }
    }

    /**
     * Runnables run in posting order, so requests from this client start in the order their
     * methods were called.
     */
    void post(Runnable runnable) {
        requestHandler.post(runnable);
    }
}
