package com.lorlavan.tpvvinapplibrary;

/**
 * Error reported to the host: a code and its description.
 */
public final class ErrorResponse {
    private final String code;
    private final String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public final String getCode() {
        return code;
    }

    public final String getDesc() {
        return desc;
    }
}
