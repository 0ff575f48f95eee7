/*
 * Maps each client response constant to a fixed integer code and back. valueOf turns a code read
 * as a short, such as a response command's result code, into its constant.
 */
package com.solrelio.weblink.core.clientactions;

public enum EClientResponse {
    CR_SUCCESS(0),
    CR_STARTING(1),
    CR_CAN_LAUNCH(50),
    CR_CAN_CHANGE_STATE(51),
    CR_UNSUPPORTED_ACTION(1001),
    CR_TIMEOUT(1002),
    CR_FAILED(1003),
    CR_TEMPORARY_UNAVAILABLE(1004),
    CR_UNSUPPORTED_URI(1005),
    CR_INVALID_URI_PARAMS(1006);

    /**
     * Wire code for this constant, set once by the constructor.
     */
    private int m_code;

    private EClientResponse(int code) {
        this.m_code = code;
    }

    public int getCode() {
        return this.m_code;
    }

    /**
     * Compares the code against each constant in turn. For example, 1002 gives CR_TIMEOUT, while a
     * code with no constant, such as 2, gives null, so callers must check the result.
     */
    public static EClientResponse valueOf(short code) {
        if (code == CR_SUCCESS.getCode()) {
            return CR_SUCCESS;
        }
        if (code == CR_STARTING.getCode()) {
            return CR_STARTING;
        }

        if (code == CR_CAN_LAUNCH.getCode()) {
            return CR_CAN_LAUNCH;
        }
        if (code == CR_CAN_CHANGE_STATE.getCode()) {
            return CR_CAN_CHANGE_STATE;
        }
        if (code == CR_UNSUPPORTED_ACTION.getCode()) {
            return CR_UNSUPPORTED_ACTION;
        }
        if (code == CR_TIMEOUT.getCode()) {
            return CR_TIMEOUT;
        }
        if (code == CR_FAILED.getCode()) {
            return CR_FAILED;
        }
        if (code == CR_TEMPORARY_UNAVAILABLE.getCode()) {
            return CR_TEMPORARY_UNAVAILABLE;
        }
        if (code == CR_UNSUPPORTED_URI.getCode()) {
            return CR_UNSUPPORTED_URI;
        }
        if (code == CR_INVALID_URI_PARAMS.getCode()) {
            return CR_INVALID_URI_PARAMS;
        }
        return null;
    }
}
