/*
 * Acts as a short-lived host that launches the share Intent passed in EXTRA_SHARE_INTENT for a
 * result. When that result arrives, it reports whether the share completed, with its share id, to
 * the API client and closes. The share id is kept in the saved instance state so it still reaches
 * onActivityResult after the activity is recreated. A recreated instance does not relaunch the
 * share but waits for the pending result.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class ShareActivity extends Activity {

  /**
   * Set outside this class; when positive, onCreate logs the time elapsed since it as the
   * fullShare timing. Volatile so a write from another thread is seen here.
   */
  static volatile long fullShareStartTime = 0;
  private String shareId;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    long t0 = System.nanoTime();
    try {
      super.onCreate(savedInstanceState);

      if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
        Diagnostics.logDebug("Restored ShareActivity, no need to recreate share modal. Aborting");
        Diagnostics.logTiming("ShareActivity.restored", t0);
        return;
      }

      Intent contextIntent = getIntent();
      Intent shareIntent = contextIntent.getParcelableExtra("EXTRA_SHARE_INTENT");
      shareId = contextIntent.getStringExtra("EXTRA_SHARE_ID");

      if (shareIntent == null) {
        Diagnostics.logDebug("No share intent detected, aborting");
        this.finish();
      } else {
        startActivityForResult(shareIntent, 0);
        Diagnostics.logTiming("ShareActivity.onCreate", t0);
        if (fullShareStartTime > 0) {
          Diagnostics.logTiming("fullShare", fullShareStartTime);
        }
      }
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
      this.finish();
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("EXTRA_SHARE_ID", shareId);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      long t0 = System.nanoTime();
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
        case 0:
          // Only RESULT_OK counts as completed; cancellation or any other result code reports
          // false.
          boolean shareCompleted = resultCode == RESULT_OK;
          BitmapLoader.getInstance(getApplicationContext()).getApiClient()
                  .onShareResult(shareCompleted, shareId);
          Diagnostics.logTiming("ShareActivity.onActivityResult", t0);
          break;
        default:
          // Nothing to do for other request codes
          break;
      }
    } catch (RuntimeException e) {
      Diagnostics.logException(e);
    } finally {
      // Always reset the share state and close, also after an error.
      SharingManager.resetShareInProgress();
      finish();
    }
  }
}
