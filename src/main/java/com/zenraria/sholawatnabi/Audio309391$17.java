package com.zenraria.sholawatnabi;

final class Audio309391$17 implements TrackInfoCallback {
    final Audio309391 owner;
    final AudioItem item;

    Audio309391$17(Audio309391 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Closes dialog 3 and the progress indicator, fills the track info fields, then shows dialog
     * 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoVisibility();
        owner.showDialog(2);
    }
}
