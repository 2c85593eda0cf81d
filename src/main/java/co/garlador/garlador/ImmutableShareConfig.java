/*
 * Holds share settings as nullable fields, with getters that supply defaults for the message,
 * fallback image id, strategy and modal title. createShare builds a Share from the url and data
 * plus a referral code. toString prints the raw fields, so unset ones show as null rather than as
 * their defaults.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

class ImmutableShareConfig {

  // The message to be shared
  @Keep @NonNull
  public String getMessage() {
    return (message == null) ? "Check out this game I'm playing!" : message;
  }

  @Keep
  public int getFallbackImage() {
    // 0 stands for no fallback drawable resource.
    return (fallbackImage == null) ? 0 : fallbackImage;
  }

  @Keep @Nullable
  public String getFallbackImageAsset() {
    return fallbackImageAsset;
  }

  @Keep @NonNull
  public String getRecordingId() {
    return (recordingId == null) ? "" : recordingId;
  }

  @Keep @Nullable
  public Uri getUrl() { return url; }

  @Keep
  public SharingStrategy getStrategy() {
    return (strategy == null) ? SharingStrategy.LINK : strategy;
  }

  @Keep @Nullable
  public Map<String, String> getData() {
    return data;
  }

  @Keep @NonNull
  public String getModalTitle() {
    return (modalTitle == null) ? "Share GIF" : modalTitle;
  }

  String message;
  @DrawableRes Integer fallbackImage;
  String fallbackImageAsset;
  Uri url;
  String recordingId;
  SharingStrategy strategy;
  Map<String, String> data;
  String modalTitle;

  @NonNull
  Share createShare(@NonNull ReferralCode referralCode) {
    // Only the url and data go into the Share, and both may be null; the message, strategy and
    // fallback image are not passed.
    return new Share(getUrl(), getData(), referralCode);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("ShareConfig(");
    // An unset fallbackImage Integer prints as "null" through append(Object), like the other
    // fields.
    sb
      .append("recordingId=").append(recordingId)
      .append(",strategy=").append((strategy == null) ? "null" : strategy.name())
      .append(",fallbackImageAsset=").append((fallbackImageAsset == null) ? "null" : fallbackImageAsset)
      .append(",fallbackImage=").append(fallbackImage)
      .append(",url=").append((url == null) ? "null" : url)
      .append(",data=");
    if (data == null) {
      sb.append("null");
    } else {
      sb.append("(");
      // Entries print in the map's own iteration order, with no quoting of keys or values.
      for (Map.Entry<String, String> entry : data.entrySet()) {
        sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
      }

      // Removes the trailing comma, so {a=1,b=2} prints as "(a=1,b=2)". An empty map prints "()".
      if (!data.isEmpty()) {
        sb.deleteCharAt(sb.length() - 1); // delete last character
      }
      sb.append(")");
    }

    sb.append(",modalTitle=");
    if (modalTitle == null) {
      sb.append("null");
    } else {
      // Only the modal title is wrapped in quotes in the output.
      sb.append("\"").append(modalTitle).append("\"");
    }

    sb.append(")");
    return sb.toString();
  }
}
