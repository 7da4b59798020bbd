/* Stand-in for the native media library (see STUBS in README): its per-device audio hacks; no device here, so none applies. */
package com.beltanex.mediastream.video.device.config;

public class FYAudioHacks {
    public static boolean useSoftVolume() {
        return false;
    }

    public static boolean needsModeReset() {
        return false;
    }
}
