package com.eltador.transfer.common;

/**
 * Error codes that travel in a message's errorCode field or reach an OnByteListener.
 */
public enum ErrorCode {
    /**
     * The number, not the name, is what travels: a FAILURE answer carries errorCode "1".
     */
    SUCCESS(0, "success"),
    FAILURE(1, "failure"),
    ERROR_CONNECT_ERROR(2, "connect error");

    private final int code;
    private final String desc;

    ErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
