/*
 * Stand-in for the crash-reporting service's native-crash kit (not served here); it does nothing.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
