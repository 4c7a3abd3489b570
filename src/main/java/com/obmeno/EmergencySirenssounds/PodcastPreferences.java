package com.obmeno.EmergencySirenssounds;

import android.content.Context;

/** The user's playback preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {}

    /** The stored player type, STREAM unless another has been chosen. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.obmeno.EmergencySirenssounds.PodcastPreferences", 0)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
