/*
 * Immutable value pairing a link's opened location with its optional referral code; both fields
 * are final and set only by the constructor.
 */
package co.garlador.garlador;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A link that belongs to the app: the path, query and fragment it opens, and the referral code it
 * carried in "_m", if any.
 */
final class DeepLink {
    @NonNull
    final String url;
    @Nullable
    final String referralCode;

    DeepLink(@NonNull String url, @Nullable String referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }
}
