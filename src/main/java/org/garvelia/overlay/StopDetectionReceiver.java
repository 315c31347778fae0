/*
 * Stops OverlayService through an explicit component for any broadcast received here; the intent's
 * contents are ignored.
 */
package org.garvelia.overlay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class StopDetectionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent unusedIntent) {
      Intent stopIntent = new Intent();
      stopIntent.setComponent(new ComponentName(context, OverlayService.class));
      context.stopService(stopIntent);
    }
}
