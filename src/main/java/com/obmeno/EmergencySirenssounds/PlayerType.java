package com.obmeno.EmergencySirenssounds;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
