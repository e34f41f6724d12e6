// Stand-in for AppLovin's mediation extras (not rebuilt): the extras travel as a Bundle.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {

    public static class Builder {

        private boolean muteAudio;

        public Builder setMuteAudio(boolean muteAudio) {
            this.muteAudio = muteAudio;
            return this;
        }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("mute_audio", muteAudio);
            return bundle;
        }
    }
}
