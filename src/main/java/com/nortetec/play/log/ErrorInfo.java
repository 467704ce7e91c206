/*
 * Error codes passed to init listeners and logs: decoder-stage failures, a device-connection
 * failure kept as a string, a start-game timeout, and a native-library load failure.
 */
package com.nortetec.play.log;

public interface ErrorInfo {
    static final int DECODER_INIT_ABNORMAL = 100041;
    static final int DECODE_DECODING_ABNORMAL = 100042;
    static final int DECODE_RENDER_ABNORMAL = 100043;
    static final int DECODE_STOP_ABNORMAL = 100044;

    static final String LOG_ACTIONG_PALY_FAILE_CONNECT_DEVICES_FAILED = "20001";
    static final int LOG_ACTIONG_PALY_FAILE_START_GAME_TIMEOUT = 10006;
    static final int INIT_ERROR_LOAD_SO_FAILED = 10005;


}
