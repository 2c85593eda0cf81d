/*
 * Holds one share made by the user: its referral code, a relative URL, extra string data, state,
 * timestamps, and submission, media and fallback markers, with Gson key names given per field. The
 * constructor reduces the incoming URI to path, query and fragment. buildShareUrl later joins that
 * relative part with a network domain and app id, adding the referral code as a query parameter.
 * Shares sort newest first by creation date.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

/**
 * Object that represents a share made by the user.
 */
public class Share implements Serializable, Comparable {

  private static final long serialVersionUID = 1L;


  @SerializedName("state")
  private ShareState state;

  @SerializedName("id")
  private @NonNull
  ReferralCode referralCode;

  @SerializedName("url")
  private Uri url;

  @SerializedName("data")
  private Map<String, String> data;

  @SerializedName("createdAt")
  private Date createdAt;

  @SerializedName("updatedAt")
  private Date updatedAt;

  @SerializedName("gifState")
  private String gifState;

  @SerializedName("isSubmitted")
  private boolean isSubmitted = false;

  @SerializedName("mediaId")
  private String mediaId;

  @SerializedName("baseUrl")
  private String baseUrl;

  /**
   * Orders by createdAt descending, so sorted lists start with the newest share; an object of
   * another class throws ClassCastException.
   */
  @Override
  public int compareTo(final @NonNull Object o) {
    return this.compareByCreatedAt((Share) o);
  }

  /**
   * A new share starts in state SENT with both timestamps equal to the same current date; a null
   * data map becomes an empty HashMap.
   */
  Share(@Nullable Uri shareUri, @Nullable Map<String, String> data, @NonNull ReferralCode code) {
    this.referralCode = code;
    this.state = ShareState.SENT;
    this.createdAt = GarladorUtils.currentDate();
    this.updatedAt = this.createdAt;
    this.data = data == null ? new HashMap<String, String>() : data;
    this.setUrl(shareUri);
  }

  @Keep
  public @NonNull ReferralCode getReferralCode() {
    return referralCode;
  }

  @NonNull String getShareId() {
    return referralCode.getShareId();
  }

  @Keep
  public @NonNull ShareState getState() {
    return state;
  }

  void setState(ShareState state) {
    this.state = state;
  }

  @Keep
  public @NonNull Date getCreatedAt() {
    return createdAt;
  }

  void setCreatedAt(Date date) {
    this.createdAt = date;
  }

  @Keep
  public @NonNull Date getUpdatedAt() {
    return updatedAt;
  }

  void setUpdatedAt(Date date) {
    this.updatedAt = date;
  }

  @Keep
  public @NonNull Map<String, String> getData() {
    return data;
  }

  @Keep
  public @NonNull Uri getUrl() {
    return url;
  }

  private void setUrl(@Nullable Uri url) {
    if (url == null) {
      this.url = Uri.parse("/");
    } else {
      try {
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(url.getEncodedPath());
        builder.encodedQuery(url.getEncodedQuery());
        builder.fragment(url.getFragment());
        this.url = builder.build();
      } catch (RuntimeException e) {
        Diagnostics.logException(e);
        this.url = Uri.parse("/");
      }
    }
  }

  void markFallback() {
    gifState = "fallback";
  }

  /**
   * Only the exact value set by markFallback counts as fallback; a null gifState gives false.
   */
  boolean isFallback() {
    return "fallback".equals(gifState);
  }

  void setBaseUrlFromUri(@NonNull Uri uri) {
    this.baseUrl = uri.getHost() + uri.getPath();
  }

  void setBaseUrl(@NonNull String baseUrl) {
    this.baseUrl = baseUrl;
  }

  String getBaseUrl() {
    return baseUrl;
  }

  @Override
  public @NonNull String toString() {
    IsoDateFormatter format = IsoDateFormatter.getInstance();
    return String.format(Locale.ENGLISH, "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, " +
            "createdAt=%s, updatedAt=%s)",
        state, referralCode.toString(true), url, data, format.format(createdAt), format.format
            (updatedAt));
  }

  /**
   * Builds the full share URL to be used on the given network domain and appId.
   * @param domain the domain on which the share is to happen
   * @param appId the app ID to use
   * @return a complete URI for the share.
   */
  @NonNull Uri buildShareUrl(@NonNull String domain, @Nullable String appId) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("https");
    builder.authority(domain);
    // A null or empty appId becomes the root path.
    appId = appId == null || appId.isEmpty() ? "/" : appId;
    builder.encodedPath(appId);

    // A root url adds no path; a leading slash is removed because appendEncodedPath adds its own
    // separator.
    String urlPath = url.getEncodedPath().equals("/") ? "" : url.getEncodedPath();
    if (urlPath.startsWith("/")) {
      urlPath = urlPath.substring(1);
    }
    if (!urlPath.isEmpty()) {
      builder.appendEncodedPath(urlPath);
    }
    if (url.getEncodedQuery() != null) {
      builder.encodedQuery(url.getEncodedQuery());
    }
    // hasUserId may read shared preferences, so whether _m is added can depend on stored state;
    // its value is the compact userId plus shareId.
    if (referralCode.hasUserId()) {
      builder.appendQueryParameter("_m", referralCode.toString());
    }
    builder.fragment(url.getFragment());
    return builder.build();
  }

  boolean isSubmitted() {
    return isSubmitted;
  }

  void setSubmitted(boolean submitted) {
    isSubmitted = submitted;
  }

  @Nullable
  String getMediaId() {
    return mediaId;
  }

  void setMediaId(@Nullable String mediaId) {
    this.mediaId = mediaId;
  }

  public int compareByCreatedAt(final @NonNull Share other) {
    return other.createdAt.compareTo(this.createdAt);
  }
}
