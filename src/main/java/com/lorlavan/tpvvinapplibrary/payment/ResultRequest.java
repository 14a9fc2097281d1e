package com.lorlavan.tpvvinapplibrary.payment;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.Operation;
import com.lorlavan.tpvvinapplibrary.response.ResponseData;

import java.nio.charset.StandardCharsets;

/**
 * Reads the result that the OK/KO redirect carries in its "datos" parameter (URL-safe Base64 of the
 * JSON data). A response code from 0 to 99 is an authorised payment; any other fails with that code
 * as the error's description.
 */
public final class ResultRequest extends Operation<ResultRequest.UrlInput, ResultRequest.ResultOutput> {

    @Override
    public final void execute(UrlInput input) {
        String datos = Uri.parse(input.url).getQueryParameter("datos");
        ResponseData data = new Gson().fromJson(new String(Base64.decode(datos, Base64.URL_SAFE), StandardCharsets.UTF_8), ResponseData.class);
        int code = Integer.parseInt(data.getResponseCode());
        if (code >= 0 && code <= 99) {
            listener.onSuccess(new ResultOutput(data, null));
        } else {
            listener.onFailure(new ResultOutput(data, new ErrorResponse("KO", data.getResponseCode())));
        }
    }

    public static final class UrlInput implements Operation.OperationInput {
        public final String url;

        public UrlInput(String url) {
            this.url = url;
        }
    }

    public static final class ResultOutput implements Operation.OperationOutput {
        public final ResponseData data;
        public final ErrorResponse error;

        public ResultOutput(ResponseData data, ErrorResponse error) {
            this.data = data;
            this.error = error;
        }
    }
}
