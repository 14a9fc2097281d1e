// Stand-in for the 3-D Secure device SDK that the card library's three-d-secure module loads at run
// time (no registry here serves it): only the members that module calls.
package com.cardinalcommerce.cardinalmobilesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalActionCode;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalChallengeObserver;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters;
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse;
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The session with the 3-D Secure server. init() takes the merchant's JWT and opens the session the
 * JWT names (its ReferenceId, which the lookup sends back as df_reference_id). cca_continue() shows
 * the challenge that the lookup's payload (base64 JSON: acsUrl, text) describes: the customer
 * confirms, and the answer the issuer's server (acsUrl) signs goes back, or cancels.
 */
public class Cardinal {
    private static final Cardinal instance = new Cardinal();
    private CardinalConfigurationParameters parameters = new CardinalConfigurationParameters();
    private String consumerSessionId;

    public static Cardinal getInstance() {
        return instance;
    }

    public void configure(Context context, CardinalConfigurationParameters parameters) {
        this.parameters = parameters;
    }

    public void init(String jwt, CardinalInitService service) {
        try {
            // Takes the session id straight from the JWT payload without checking its signature,
            // and reports setup at once; the real SDK completes setup through its own servers.
            consumerSessionId = decode(jwt.split("\\.")[1]).getString("ReferenceId");
        } catch (Exception e) {
            service.onValidated(new ValidateResponse(CardinalActionCode.ERROR, "Invalid JWT: " + e.getMessage()), null);
            return;
        }
        service.onSetupCompleted(consumerSessionId);
    }

    public void cca_continue(String transactionId, String payload, CardinalChallengeObserver observer) {
        Context context = observer.getActivity();
        JSONObject challenge;
        try {
            challenge = decode(payload);
        } catch (Exception e) {
            observer.getReceiver().onValidated(context, new ValidateResponse(CardinalActionCode.ERROR, "Invalid payload"), null);
            return;
        }
        String session = consumerSessionId;
        // A plain AlertDialog with the payload's text replaces the challenge screens the real SDK
        // renders itself. The configured UI type is stored but never read.
        new AlertDialog.Builder(context)
                .setTitle(parameters.getEnvironment() == CardinalEnvironment.STAGING ? "Test authentication" : "Authentication")
                .setMessage(challenge.optString("text"))
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, which) -> observer.getReceiver().onValidated(context,
                        new ValidateResponse(CardinalActionCode.CANCEL, "Challenge cancelled"), null))
                .setPositiveButton("Confirm", (dialog, which) -> new Thread(() -> {
                    ValidateResponse response;
                    String jwt = null;
                    try {
                        jwt = answer(challenge.getString("acsUrl"), new JSONObject()
                                .put("transactionId", transactionId).put("consumerSessionId", session));
                        JSONObject claims = decode(jwt.split("\\.")[1]);
                        response = new ValidateResponse(CardinalActionCode.valueOf(claims.getString("ActionCode")),
                                claims.optString("ErrorDescription"));
                    } catch (Exception e) {
                        response = new ValidateResponse(CardinalActionCode.ERROR, e.getMessage());
                    }
                    ValidateResponse result = response;
                    String serverJwt = jwt;
                    new Handler(Looper.getMainLooper()).post(() -> observer.getReceiver().onValidated(context, result, serverJwt));
                }).start())
                .show();
    }

    public void cleanup() {
        consumerSessionId = null;
    }

    private String answer(String acsUrl, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(acsUrl).openConnection();
        connection.setConnectTimeout(parameters.getRequestTimeout());
        connection.setReadTimeout(parameters.getRequestTimeout());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(text);
        }
        if (status >= 400) throw new Exception(text.toString("UTF-8"));
        return text.toString("UTF-8");
    }

    private static JSONObject decode(String base64) throws Exception {
        return new JSONObject(new String(Base64.decode(base64, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }
}
