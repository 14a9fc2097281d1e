package com.lorlavan.tpvvinapplibrary.signature;

import com.google.gson.annotations.SerializedName;

/**
 * Clase modelo del cuerpo firmado: los parametros y su firma
 */
public final class SignedPayload {
    @SerializedName("firma") private final String signature;
    @SerializedName("datos") private final String params;

    public SignedPayload(String signature, String params) {
        this.signature = signature;
        this.params = params;
    }
}
