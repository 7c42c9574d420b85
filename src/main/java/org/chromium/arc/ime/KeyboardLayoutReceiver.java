/*
 * A BroadcastReceiver with a public no-argument constructor whose onReceive body is empty, so each
 * delivered intent is ignored.
 */
package org.chromium.arc.ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeyboardLayoutReceiver extends BroadcastReceiver{

    public KeyboardLayoutReceiver() {

    }
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
