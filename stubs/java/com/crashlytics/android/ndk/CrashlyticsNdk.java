// Stand-in for Crashlytics NDK (Fabric kit, not served here): a kit that reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
