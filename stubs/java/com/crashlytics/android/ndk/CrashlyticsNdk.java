package com.crashlytics.android.ndk;

/**
 * Stand-in for Crashlytics' NDK kit, which reports native crashes: a kit that Fabric.with takes.
 */
public class CrashlyticsNdk {
}
