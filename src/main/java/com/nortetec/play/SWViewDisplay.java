/*
 * Restricts SWDisplay to soft-decode players. attach checks the decode type and hands accepted
 * players to the parent under the hard type; everything else is inherited unchanged.
 */
package com.nortetec.play;

import android.content.Context;

/**
 * The view shown for soft decode. It draws like SWDisplay, with the software frame renderer, but
 * its slot takes soft-decode players (decode type 1) only.
 */
public class SWViewDisplay extends SWDisplay {
    /**
     * Listens for screen rotations of the remote phone; the displays keep none yet.
     */
    public interface OnScreenRotationListener {
        /**
         * @param orientation 1 landscape, 0 portrait
         */
        void onScreenRotation(int orientation);
    }

    public SWViewDisplay(Context context) {
        super(context);
    }

    /**
     * Refuses all but soft decode, then takes SWDisplay's own slot (which that class keeps for the
     * hard decode type).
     */
    @Override
    public boolean attach(int decodeType, int clientId) {
        if (decodeType != SWPlayer.DECODE_TYPE_SOFT) {
            SWLog.logDebug("SWViewDisplay-j", "id:" + clientId + ", attach, not support this decode type:" + decodeType);
            return false;
        }
        // Example: attach(DECODE_TYPE_HARD, 5) logs and returns false, while
        // attach(DECODE_TYPE_SOFT, 5) becomes super.attach(DECODE_TYPE_HARD, 5), so client 5 holds
        // the slot.
        return super.attach(SWPlayer.DECODE_TYPE_HARD, clientId);
    }
}
