package com.obmeno.EmergencySirenssounds;
/** SKELETON (compile only; the cache helper replaces it). */
final class AutoDownloadSettings { static boolean isEnabled() { return true; } }
