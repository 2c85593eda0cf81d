/*
 * Receives the broadcast carrying a referrer string extra and, when GarladorUtils.isValidId
 * accepts it, parses it as a Uri and hands it to Garlador.handleDeepLink.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

public class ReferralReceiver extends BroadcastReceiver {

  @Override
  @Keep
  public void onReceive(@Nullable final Context context,
      @Nullable final Intent intent) {
    long t0 = System.nanoTime();
    // Runtime failures are logged rather than thrown out of onReceive; timing is logged only when
    // a link was handled.
    try {
      if (intent == null) {
        Diagnostics.logDebug("Received null intent");
        return;
      }

      String referralString = intent.getStringExtra("referrer");
      Diagnostics.logDebug("Received the following intent " + referralString);
      if (GarladorUtils.isValidId(referralString)) {
        Garlador.handleDeepLink(Uri.parse(referralString));
        Diagnostics.logTiming("ReferralReceiver.onReceive", t0);
      }
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
    }
  }

}
