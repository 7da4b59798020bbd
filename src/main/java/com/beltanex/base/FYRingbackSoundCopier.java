package com.beltanex.base;

/**
 * Copies the ringback sound shipped with the SDK to the file the SIP core plays.
 */
public class FYRingbackSoundCopier extends FYHoldSoundCopier {

    /**
     * Only the name differs. copy() uses whatever source it is passed.
     */
    @Override
    public String getSource() {
        return "ringback.wav";
    }
}
