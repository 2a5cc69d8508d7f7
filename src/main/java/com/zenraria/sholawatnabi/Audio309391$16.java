package com.zenraria.sholawatnabi;

final class Audio309391$16 implements Downloader.ResultCallback {
    final Audio309391 owner;
    final AudioItem item;

    Audio309391$16(Audio309391 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * Forwards the download result together with the captured item.
     */
    @Override
    public final void onResult(DownloadResult dr) {
        owner.showTrackInfo(item, dr);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only message codes -3 and -1 store their text in lastHtml. All other codes are ignored.
        switch (i) {
            default:
                break;
            case -3:
            case -1:
                owner.lastHtml = s;
                break;
        }
    }
}
