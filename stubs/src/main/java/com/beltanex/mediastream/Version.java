/* Stand-in for the native media library (see STUBS in README): its version line. */
package com.beltanex.mediastream;

public class Version {
    public static String getInfo() {
        return "mediastream stand-in";
    }
}
