package com.obmeno.EmergencySirenssounds;

import android.media.MediaMetadataRetriever;

/** What a media file's tags say; a missing tag is null. */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
