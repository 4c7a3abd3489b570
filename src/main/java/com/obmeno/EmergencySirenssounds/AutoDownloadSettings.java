package com.obmeno.EmergencySirenssounds;

/**
 * Whether the cache service downloads and deletes files. This app has auto-download on.
 */
public final class AutoDownloadSettings {
    private AutoDownloadSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
