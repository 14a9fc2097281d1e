package com.lorlavan.tpvvinapplibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * Clase que contiene la respuesta que se recibe del servidor de pagos virtuales.
 */
public final class GenericResponse {

    //atributos
    @SerializedName("code")
    private String code;
    @SerializedName("desc")
    private String description;
    @SerializedName("datosRespuesta")
    private ResponseData data;

    /**
     * Constructor de la clase. Genera una respuesta
     */
    public GenericResponse() {
    }

    /**
     * Gson fills these fields from the JSON keys "code", "desc" and "datosRespuesta". A key
     * missing from the response leaves its getter returning null.
     */
    public final String getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }

    public final ResponseData getData() {
        return data;
    }

    @Override
    public final String toString() {
        return "GenericResponseDP{" +
                "code='" + code + '\'' +
                ", desc='" + description + '\'' +
                ", datosRespuesta=" + data +
                '}';
    }

}
