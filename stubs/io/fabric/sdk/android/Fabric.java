// Stand-in for Fabric (the crash-report kit host, not served here): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "stand-in: " + kits.length + " kit(s), nothing started");
    }
}
