package com.lorlavan.tpvvinapplibrary.params;

import com.google.gson.annotations.SerializedName;
import com.lorlavan.tpvvinapplibrary.extras.ExtraParamsCodec;

import java.util.HashMap;

/**
 * <p/>
 * Clase modelo del Body de la llamada
 */
public final class RequestBody {
	/**
	 * Sent as "version" in every body, together with "so" fixed at "Android". Neither has a
	 * setter.
	 */
	private static final String VERSION = "2.2.4";

	/**
     * Numero de terminal
     */
    @SerializedName ("terminal") private String terminal;

    /**
     * Numero de comerciante
     */
    @SerializedName ("fuc") private String fuc;
	/**
	 * Sistema operativo
	 */
	@SerializedName ("so") private String os = "Android";

	/**
	 * Version de la libreria
	 */
	@SerializedName ("version") private String version = VERSION;

	@SerializedName ("bundle") private String bundle;

	/**
	 * Parametros de la llamada
	 */
	@SerializedName ("parametros") private RequestParams parameters;

	/**
	 * Devuelve los parametros
	 * @return parameters
	 */
	public final RequestParams getParameters() {
	    return parameters;
    }

    /**
	 * Setea el bundle
	 * @param bundle bundle
	 */
    public final void setBundle(String bundle) {
        this.bundle = bundle;
    }

	/**
	 * Setea el terminal
	 * @param terminal string plano
	 */
	public final void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	/**
	 * Setea el fuc
	 * @param fuc string plano
	 */
	public final void setFuc(String fuc) {
		this.fuc = fuc;
	}

    /**
     * Setea el obj
     * @param parameters parametros de la operacion
     */
    public final void setParameters(RequestParams parameters) {
        this.parameters = parameters;
    }



    /**
     * metodo que devuelve el map
     * @return map
     */
	public final HashMap<String, String> toMap() {
		HashMap<String, String> partialMap = new HashMap<>();

		// HashMap accepts nulls, so an unset bundle, fuc or terminal appears as a null value
		// rather than a missing key.
		partialMap.put("bundle", bundle);
		partialMap.put("fuc", fuc);
		partialMap.put("so", os);
		partialMap.put("terminal", terminal);
		partialMap.put("version", version);
		// parameters must be set before toMap is called, because its values are read here and
		// encoded through ExtraParamsCodec.
		partialMap.put("parametros", ExtraParamsCodec.encode(parameters.getValues()));

		return partialMap;
	}

}
