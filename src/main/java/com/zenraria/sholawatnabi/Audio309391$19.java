package com.zenraria.sholawatnabi;

import android.widget.Toast;

final class Audio309391$19 implements Runnable {
    final Audio309391 owner;

    Audio309391$19(Audio309391 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
