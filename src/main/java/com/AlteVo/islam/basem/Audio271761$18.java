package com.AlteVo.islam.basem;

    final class Audio271761$18 implements Runnable {
        final Audio271761 activity;
        final AudioItem file;

        Audio271761$18(Audio271761 activity, AudioItem file) {
            this.activity = activity;
            this.file = file;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio271761.access$5300(this.activity);
            Audio271761.access$5500(this.activity);
            this.activity.infoItemTitle = this.file.title;
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoExtra = "";
            this.activity.infoDescription = this.file.description;
            Audio271761.access$5100(this.activity);
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }
