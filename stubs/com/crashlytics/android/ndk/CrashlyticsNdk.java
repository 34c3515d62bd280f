package com.crashlytics.android.ndk;

/**
 * Stand-in for the crash-reporting service's native-crash kit (not served here); it does nothing.
 */
public class CrashlyticsNdk {
}
