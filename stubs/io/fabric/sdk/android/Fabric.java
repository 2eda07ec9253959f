// Stand-in for Fabric: with() logs the kits it is given, none of them reports anything.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        Log.d("Fabric", "with " + Arrays.toString(kits));
        return instance;
    }
}
