/*
 * Immutable value handed to the app for an opened link; @Keep on the class and its getters keeps
 * these public names through code shrinking.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The app was opened from a link; the referral code is null when the link carried none.
 */
@Keep
public final class LinkClickedEvent {
    private final Uri url;
    private final ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }
}
