package com.AlteVo.islam.basem;

    final class Audio271761$17 implements TrackInfoCallback {
        final Audio271761 activity;
        final AudioItem file;

        Audio271761$17(Audio271761 activity, AudioItem file) {
            this.activity = activity;
            this.file = file;
        }

        /**
         * Closes dialog 3 and fills the activity's info fields, with blanks when data is null.
         * infoReady is set and dialog 2 shown only after every field is written, so the dialog
         * reads complete values.
         */
        @Override
        public final void onTrackInfo(TrackInfo data) {
            this.activity.removeDialog(3);
            Audio271761.access$5300(this.activity);
            this.activity.infoItemTitle = this.file.title;
            if (data != null) {
                this.activity.infoTitle = data.title;
                this.activity.infoArtist = data.artist;
                this.activity.infoAlbum = data.album;
            } else {
                this.activity.infoTitle = "";
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
            }
            this.activity.infoExtra = "";
            this.activity.infoDescription = this.file.description;
            Audio271761.access$5100(this.activity);
            this.activity.infoReady = true;
            Audio271761.access$5500(this.activity);
            this.activity.showDialog(2);
        }
    }
