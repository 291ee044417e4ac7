package com.AlteVo.islam.basem;

import android.widget.Toast;

    final class Audio271761$19 implements Runnable {
        final Audio271761 activity;

        Audio271761$19(Audio271761 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 before the toast. Duration 1 is Toast.LENGTH_LONG.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
