package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Config class for configuring the Garlador object. Please refer to the methods for more documentation
 */
public final class GarladorConfig {

    private String wrapperName;
    private String wrapperVersion;

    private BaseEventListener baseEventListener;
    /**
     * Null unless set, in which case Garlador derives the base Uri from the app config.
     */
    private Uri baseUrl;

    /**
     * Constructs a new GarladorConfig
     */
    @Keep
    public GarladorConfig() {

    }

    /**
     * Sets the name and version of the wrapper library that uses the {@link Garlador} SDK.
     *
     * @param wrapperName    The name of the wrapper library
     * @param wrapperVersion The version of the wrapper library
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String wrapperName, @NonNull String wrapperVersion) {
        // Garlador's deprecated start() calls this only when both values are non-null.
        this.wrapperName = wrapperName;
        this.wrapperVersion = wrapperVersion;
        return this;
    }

    /**
     * Sets the listener that receives events from the SDK.
     *
     * @param eventListener The Callback object implementing {@link EventListener}
     * @see GarladorConfig#baseEventListener(BaseEventListener)
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener eventListener) {
        // This shares a single field with baseEventListener(), so whichever of the two is called
        // last wins.
        this.baseEventListener = eventListener;
        return this;
    }

    /**
     * Sets the listener that receives events from the SDK.
     *
     * @param baseEventListener The Callback object implementing {@link BaseEventListener}
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener baseEventListener) {
        this.baseEventListener = baseEventListener;
        return this;
    }

    /**
     * Sets the base Uri used for links instead of the one from the app config.
     *
     * @param baseUri The base Uri to use.
     */
    @Keep
    public GarladorConfig baseUrl(@NonNull Uri baseUri) {
        this.baseUrl = baseUri;
        return this;
    }

    /* package */
    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    /* package */
    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    /* package */
    @Nullable
    BaseEventListener getBaseEventListener() {
        return baseEventListener;
    }

    /* package */
    @Nullable
    Uri getBaseUrl() {
        // When this is set, it replaces the base Uri from the app config.
        return baseUrl;
    }
}
