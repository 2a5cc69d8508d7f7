/*
 * Callback through which a TrackInfo is handed over once read.
 */
package com.zenraria.sholawatnabi;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
