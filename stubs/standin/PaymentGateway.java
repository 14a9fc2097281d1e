// Stand-in for the card and wallet payment gateway that EvtaVio's card library talks to (a server that
// can't be had): plain HTTP on this machine, answering what the library sends (read from its jars):
// configuration, card tokenizing, 3-D Secure lookup, the issuer's challenge answer and the JWT
// authentication, the wallet's payment resource / billing agreement and account tokenizing, and the
// wallet's approval page, whose approve or cancel returns to the app's return URL.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PaymentGateway {
    private static final Pattern API = Pattern.compile("/merchants/(\\w+)/client_api/v1/(.+)");
    private final HttpServer server;
    private final String base;
    private final String merchantId;
    private final byte[] key = new byte[32];
    private final Map<String, String> fingerprints = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> cards = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> approvals = new ConcurrentHashMap<>();
    /** Each 3-D Secure lookup request as it came in. */
    public final List<JSONObject> lookups = new ArrayList<>();

    public PaymentGateway(String merchantId) throws IOException {
        this.merchantId = merchantId;
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the merchant's server gets from the gateway for one app session. */
    public String clientToken() {
        String fingerprint = UUID.randomUUID().toString();
        fingerprints.put(fingerprint, merchantId);
        String token = new JSONObject(Map.of("version", 2, "authorizationFingerprint", fingerprint,
                "configUrl", base + "/merchants/" + merchantId + "/client_api/v1/configuration")).toString();
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
    }

    /** What the customer's browser does on a page of this gateway: opens it, presses the button, and gives where that leads. */
    public static String press(String pageUrl, String button) throws IOException {
        String page = new String(new URL(pageUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">" + button + "</a>").matcher(page);
        if (!link.find()) throw new IOException("no " + button + " on " + page);
        HttpURLConnection connection = (HttpURLConnection) URI.create(pageUrl).resolve(link.group(1)).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/checkout")) {
                page(exchange, path, query);
                return;
            }
            JSONObject body = exchange.getRequestMethod().equals("POST")
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
            if (path.equals("/acs")) {
                JSONObject transaction = transactions.get(body.optString("transactionId"));
                if (transaction == null) throw new Failure(404, "Unknown transaction");
                boolean sameSession = transaction.getString("session").equals(body.optString("consumerSessionId"));
                transaction.put("authenticated", sameSession);
                reply(exchange, 200, jwt(new JSONObject().put("transactionId", body.getString("transactionId"))
                        .put("ActionCode", sameSession ? "SUCCESS" : "ERROR")
                        .put("ErrorDescription", sameSession ? "" : "Session does not match the lookup")).getBytes(StandardCharsets.UTF_8), "application/jwt");
                return;
            }
            Matcher api = API.matcher(path);
            String fingerprint = query.getOrDefault("authorizationFingerprint", body.optString("authorizationFingerprint"));
            if (!api.matches() || !api.group(1).equals(fingerprints.get(fingerprint))) throw new Failure(401, "Unauthorized");
            reply(exchange, 200, api(api.group(2), body).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            String error = "{\"error\":{\"message\":" + JSONObject.quote(e.getMessage()) + "}}";
            reply(exchange, e instanceof Failure ? ((Failure) e).status : 500, error.getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private JSONObject api(String call, JSONObject body) throws Exception {
        String[] parts = call.split("/");
        if (call.equals("configuration")) {
            return new JSONObject().put("clientApiUrl", base + "/merchants/" + merchantId + "/client_api")
                    .put("environment", "sandbox").put("merchantId", merchantId).put("challenges", new JSONArray().put("cvv"))
                    .put("creditCards", new JSONObject().put("supportedCardTypes", new JSONArray().put("Visa").put("MasterCard").put("American Express")))
                    .put("threeDSecureEnabled", true)
                    .put("cardinalAuthenticationJWT", jwt(new JSONObject().put("iss", merchantId).put("ReferenceId", UUID.randomUUID().toString())))
                    .put("paypalEnabled", true)
                    .put("paypal", new JSONObject().put("displayName", "Alnolix").put("clientId", merchantId)
                            .put("environment", "offline").put("currencyIsoCode", "EUR"));
        }
        if (call.equals("payment_methods/credit_cards")) return new JSONObject().put("creditCards", new JSONArray().put(tokenize(body.getJSONObject("creditCard"))));
        if (parts.length == 4 && parts[2].equals("three_d_secure")) {
            JSONObject card = cards.get(parts[1]);
            if (card == null) throw new Failure(422, "Unknown or expired payment method nonce");
            return parts[3].equals("lookup") ? lookup(card, body) : authenticate(parts[1], body);
        }
        if (call.startsWith("paypal_hermes/")) {
            boolean agreement = call.endsWith("setup_billing_agreement");
            String amount = body.optString("amount", "0");
            if (!agreement && !amount.matches("\\d+(\\.\\d{1,2})?")) throw new Failure(422, "Amount is invalid");
            String token = (agreement ? "BA-" : "EC-") + UUID.randomUUID();
            approvals.put(token, new JSONObject(body.toString()).put("agreement", agreement).put("approved", false));
            String url = base + "/checkout?" + (agreement ? "ba_token=" : "token=") + token;
            return agreement ? new JSONObject().put("agreementSetup", new JSONObject().put("approvalUrl", url).put("tokenId", token))
                    : new JSONObject().put("paymentResource", new JSONObject().put("redirectUrl", url).put("paymentToken", token));
        }
        if (call.equals("payment_methods/paypal_accounts")) {
            Map<String, String> returned = query(URI.create(body.getJSONObject("paypalAccount").getJSONObject("response").getString("webURL")).getRawQuery());
            JSONObject approval = approvals.remove(returned.getOrDefault("ba_token", returned.getOrDefault("token", "")));
            if (approval == null || !approval.getBoolean("approved")) throw new Failure(422, "The wallet account was not approved");
            JSONObject payer = new JSONObject().put("email", "buyer@alnolix.example").put("firstName", "Test").put("lastName", "Buyer").put("payerId", approval.getString("payerId"));
            return new JSONObject().put("paypalAccounts", new JSONArray().put(new JSONObject().put("nonce", UUID.randomUUID().toString())
                    .put("type", "PayPalAccount").put("default", false).put("details", new JSONObject().put("email", payer.getString("email")).put("payerInfo", payer))));
        }
        throw new Failure(404, "Unknown call " + call);
    }

    private JSONObject tokenize(JSONObject card) throws Exception {
        String number = card.optString("number").replaceAll("[ -]", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) throw new Failure(422, "Credit card number is invalid");
        String month = card.optString("expirationMonth"), year = card.optString("expirationYear");
        if (!month.matches("0?[1-9]|1[0-2]") || !year.matches("\\d{2}|\\d{4}")
                || YearMonth.of(Integer.parseInt(year.length() == 2 ? "20" + year : year), Integer.parseInt(month)).isBefore(YearMonth.now())) {
            throw new Failure(422, "Expiration date is invalid");
        }
        String type = number.startsWith("4") ? "Visa" : number.matches("3[47]\\d+") ? "American Express" : number.matches("(5[1-5]|2[2-7])\\d+") ? "MasterCard" : "Unknown";
        if (!card.optString("cvv").matches(type.equals("American Express") ? "\\d{4}" : "\\d{3}")) throw new Failure(422, "CVV is invalid");
        return nonce(new JSONObject().put("details", new JSONObject().put("cardType", type).put("bin", number.substring(0, 6))
                .put("lastTwo", number.substring(number.length() - 2)).put("lastFour", number.substring(number.length() - 4))
                .put("expirationMonth", month).put("expirationYear", year).put("cardholderName", card.optString("cardholderName"))));
    }

    private JSONObject nonce(JSONObject card) throws Exception {
        String nonce = UUID.randomUUID().toString();
        JSONObject copy = new JSONObject(card.toString()).put("nonce", nonce).put("type", "CreditCard").put("default", false);
        cards.put(nonce, copy);
        return copy;
    }

    private JSONObject lookup(JSONObject card, JSONObject body) throws Exception {
        synchronized (lookups) {
            lookups.add(body);
        }
        String amount = body.optString("amount");
        if (!amount.matches("\\d+(\\.\\d{1,2})?") || new BigDecimal(amount).signum() <= 0) throw new Failure(422, "Amount is invalid");
        String transactionId = UUID.randomUUID().toString();
        JSONObject lookupCard = nonce(new JSONObject(card.toString()).put("threeDSecureInfo", new JSONObject()
                .put("liabilityShiftPossible", true).put("liabilityShifted", false).put("status", "challenge_required").put("threeDSecureVersion", "2.2.0")));
        transactions.put(transactionId, new JSONObject().put("nonce", lookupCard.getString("nonce")).put("session", body.optString("df_reference_id")));
        String text = "Pay " + amount + " EUR to " + merchantId + " with the card ending in " + card.getJSONObject("details").getString("lastFour") + "?";
        String payload = Base64.getUrlEncoder().encodeToString(new JSONObject().put("acsUrl", base + "/acs").put("text", text).toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("paymentMethod", lookupCard).put("lookup", new JSONObject().put("acsUrl", base + "/acs")
                .put("md", transactionId).put("termUrl", base + "/acs").put("pareq", payload).put("threeDSecureVersion", "2.2.0").put("transactionId", transactionId));
    }

    private JSONObject authenticate(String nonce, JSONObject body) throws Exception {
        String[] jwt = body.optString("jwt").split("\\.");
        if (jwt.length != 3 || !sign(jwt[0] + "." + jwt[1]).equals(jwt[2])) throw new Failure(422, "JWT is invalid");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        JSONObject transaction = transactions.remove(claims.getString("transactionId"));
        if (transaction == null || !transaction.getString("nonce").equals(nonce) || !transaction.optBoolean("authenticated")) {
            throw new Failure(422, "Authentication did not succeed");
        }
        return new JSONObject().put("paymentMethod", nonce(new JSONObject(cards.get(nonce).toString()).put("threeDSecureInfo", new JSONObject()
                .put("liabilityShiftPossible", true).put("liabilityShifted", true).put("status", "authenticate_successful").put("threeDSecureVersion", "2.2.0"))));
    }

    /** The wallet's approval page and its two buttons, which return to the URLs the payment resource was made with. */
    private void page(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String key = query.containsKey("ba_token") ? "ba_token" : "token";
        String token = query.getOrDefault(key, "");
        JSONObject approval = approvals.get(token);
        if (approval == null) throw new Failure(404, "Unknown token");
        if (path.equals("/checkout")) {
            String what = approval.getBoolean("agreement") ? "Allow " + approval.optString("brand_name") + " to charge this account later"
                    : "Pay " + approval.getString("amount") + " " + approval.optString("currency_iso_code") + (approval.optBoolean("offer_pay_later") ? " (or pay later in 4 parts)" : "");
            String link = "?" + key + "=" + URLEncoder.encode(token, "UTF-8");
            reply(exchange, 200, ("<html><body><p>" + what + "</p><a href=\"/checkout/approve" + link + "\">Approve</a> <a href=\"/checkout/cancel"
                    + link + "\">Cancel</a></body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
            return;
        }
        boolean approve = path.equals("/checkout/approve");
        approval.put("approved", approve).put("payerId", UUID.randomUUID().toString().substring(0, 13).toUpperCase());
        exchange.getResponseHeaders().set("Location", approval.getString(approve ? "return_url" : "cancel_url") + "?" + key + "=" + token);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private String jwt(JSONObject claims) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + sign(unsigned);
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
