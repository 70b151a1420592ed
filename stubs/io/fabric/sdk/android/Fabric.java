/*
 * Stand-in for Fabric, the crash-reporting service's start-up library, which no registry serves.
 * It starts nothing: there is no crash-reporting service here.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
