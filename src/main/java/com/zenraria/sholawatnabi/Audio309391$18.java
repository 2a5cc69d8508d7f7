package com.zenraria.sholawatnabi;

final class Audio309391$18 implements Runnable {
    final Audio309391 owner;
    final AudioItem item;

    Audio309391$18(Audio309391 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfoProgress();
        owner.updateTrackInfoVisibility();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
