package com.beltanex.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the hold sound shipped with the SDK to the file the SIP core plays.
 */
public class FYHoldSoundCopier {

    /**
     * The sound's resource name beside this class.
     */
    public String getSource() {
        // A relative name, so the resource is looked up in this class's own package.
        return "hold.wav";
    }

    public void copy(String source, String path) throws IOException {
        try (InputStream in = FYHoldSoundCopier.class.getResourceAsStream(source)) {
            // A missing resource fails here as IOException, and the target is then left as it was.
            if (in == null) {
                throw new IOException("sound not found: " + source);
            }
            Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
