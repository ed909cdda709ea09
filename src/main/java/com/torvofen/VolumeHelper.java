/*
 * Steps the music volume up a tenth of the range, showing the system UI, then ends silence.
 */
package com.torvofen;

final class VolumeHelper {

    static void adjustVolume() {
        if (RingerController.getCurrentVolume() == 0) {
            RingerController.setVolume(0.2D, true, true);
        } else {
        	// For example, index 6 of 15 gives 0.5, which rounds to index 8.
        	RingerController.setVolume((double) RingerController.getCurrentVolume() / RingerController.maxVolume + 0.1D, true, true);
        }

        SilenceController.stop();
    }
}
