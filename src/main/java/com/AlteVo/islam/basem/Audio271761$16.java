package com.AlteVo.islam.basem;

    final class Audio271761$16 implements TrackLoader.Listener {
        final Audio271761 activity;
        final AudioItem file;

        Audio271761$16(Audio271761 activity, AudioItem file) {
            this.activity = activity;
            this.file = file;
        }

        /**
         * Hands the loaded track data to the activity for this item.
         */
        @Override
        public final void onLoaded(TrackData processedParams) {
            Audio271761.access$3300(this.activity, this.file, processedParams);
        }

        @Override
        public final void onStatus(String filePath, int error) {
            // Only status codes -3 and -1 record the path as failed. All other codes are ignored.
            if (error != -3 && error != -1) {
                return;
            }
            this.activity.failedTrackPath = filePath;
        }
    }
