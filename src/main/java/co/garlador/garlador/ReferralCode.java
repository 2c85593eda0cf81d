package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Data structure containing two Strings, userId and shareId, both of which are combined to form a
 * referral code.
 */
public class ReferralCode implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String userId;
  private final String shareId;

  /**
   * A userId shorter than 8 characters is stored as null, so loadUserId falls back to the stored
   * preference. For example, "abc" becomes null, while "abcdefgh" is kept.
   */
  ReferralCode(@Nullable String userId, @Nullable String shareId) {
    if (userId == null || userId.length() < 8) {
      this.userId = null;
    } else {
      this.userId = userId;
    }
    this.shareId = shareId;
  }

  /**
   * Never returns null. A missing id, or a RuntimeException from the preferences lookup, both give
   * "".
   */
  @Keep
  @NonNull
  public String getUserId() {
    String uid;
    try {
      uid = loadUserId();
      if (uid == null) {
        uid = "";
      }
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
      uid = "";
    }
    return uid;
  }

  /**
   * @return <code>true</code> if the ReferralCode has a valid userId, <code>false</code> else.
   */
  boolean hasUserId() {
    return loadUserId() != null;
  }

  /**
   * Prefers the id passed to the constructor. Otherwise it reads "garlador-referral-link" from
   * shared preferences on every call, so the result can change after construction.
   */
  @Nullable
  private String loadUserId() {
    return userId != null ?
        userId :
        BitmapLoader.getInstance().getPreferences()
            .getString("garlador-referral-link", null);
  }

  @Keep
  @NonNull
  public String getShareId() {
    return shareId != null ? shareId : "";
  }

  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    // Compares the compact form userId + shareId. For example, ("abcdefgh1", "") and ("abcdefgh",
    // "1") both give "abcdefgh1".
    ReferralCode other = (ReferralCode) obj;
    return this.toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    // Hashes the same compact form that equals compares.
    return this.toString().hashCode();
  }

  @Override
  public @NonNull String toString() {
    return toString(false);
  }

  /**
   * @param verboseRepresentation <code>true</code> if the string returned has a verbose
   *                              representation and <code>false</code> if the string
   *                              returned has a compact representation.
   * @return a string representation of this {@code ReferralCode}, taking
   * the {@code verboseRepresentation} flag into account.
   */
  @Keep
  public @NonNull String toString(final boolean verboseRepresentation) {
    // The compact form has no separator: userId "abcdefgh" and shareId "xy" give "abcdefghxy".
    return verboseRepresentation
        ? String.format(Locale.ENGLISH,
            "ReferralCode(userId=\"%s\", shareId=\"%s\")", getUserId(), getShareId())
        : getUserId() + getShareId();
  }
}
