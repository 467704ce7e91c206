package com.nortetec.play;

import android.content.Context;

/**
 * The view shown for soft decode. It draws like SWDisplay, with the software frame renderer, but
 * its slot takes soft-decode players (decode type 1) only.
 */
public class SWViewDisplay extends SWDisplay {
    /**
     * Marks a listener for screen rotations of the remote phone; the displays keep none yet.
     */
    public interface OnScreenRotationListener {
    }

    private final byte[] slotLock = new byte[0];
    private int clientId = 0;

    public SWViewDisplay(Context context) {
        super(context);
    }

    @Override
    public boolean attach(int decodeType, int clientId) {
        if (decodeType != SWPlayer.DECODE_TYPE_SOFT) {
            SWLog.logDebug("SWViewDisplay-j", "id:" + clientId + ", attach, not support this decode type:" + decodeType);
            return false;
        }
        synchronized (slotLock) {
            if (this.clientId != 0) {
                return false;
            }
            this.clientId = clientId;
            return true;
        }
    }

    @Override
    public boolean detach(int clientId) {
        synchronized (slotLock) {
            if (this.clientId != clientId) {
                return false;
            }
            this.clientId = 0;
            return true;
        }
    }
}
