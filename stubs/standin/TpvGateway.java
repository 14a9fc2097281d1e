// Stand-in for the payment gateway of the Lorlavan payment library (com.lorlavan.tpvvinapplibrary):
// its signature endpoint, its direct payment endpoint and the payment page the WebView is posted to,
// on every environment host the library names (stubs/hosts), through LocalServer. Each merchant
// code's licence is a setting given to start(); requests are checked with it as the library signs.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TpvGateway {
    private static final Map<String, String> licences = new HashMap<>();
    private static final Set<HttpsServer> serving = Collections.newSetFromMap(new WeakHashMap<>());
    /** The last request body ("datoEntrada") the endpoints received. */
    public static volatile JsonObject lastInput;

    private TpvGateway() {
    }

    /** Serves the gateway on the library's ports with the licence of each merchant code (fuc); called again, changes the licences. */
    public static synchronized void start(Map<String, String> licenceByMerchant) throws IOException, GeneralSecurityException {
        licences.clear();
        licences.putAll(licenceByMerchant);
        for (int port : new int[] {443, 25443}) {
            HttpsServer server = LocalServer.https(port);
            if (!serving.add(server)) continue;
            server.createContext("/sis/virtualControllerV2/generaFirmaPagoVirtual", e -> endpoint(e, false));
            server.createContext("/sis/virtualControllerV2/pagoVirtual", e -> endpoint(e, true));
            server.createContext("/sis/paginaPago", TpvGateway::page);
        }
    }

    /** Signature request: answers the page's signed data. Direct payment: authorises a card that passes the Luhn check. */
    private static void endpoint(HttpExchange exchange, boolean direct) throws IOException {
        JsonObject input = JsonParser.parseString(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("datoEntrada")).getAsJsonObject();
        lastInput = input;
        JsonObject body = input.has("firma") ? checked(input.get("datos").getAsString(), input.get("firma").getAsString()) : null;
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        answer.add("datosRespuesta", data);
        if (body == null) {
            answer.addProperty("code", "1");
            answer.addProperty("desc", "ERROR_FIRMA");
        } else {
            JsonObject params = body.getAsJsonObject("parametros");
            answer.addProperty("code", "0");
            if (direct) {
                String card = params.has("cardNumber") ? params.get("cardNumber").getAsString() : "";
                boolean ok = luhn(card);
                data.addProperty("resultCode", ok ? "00" : "180");
                data.addProperty("responseCode", ok ? "0000" : "0180");
                data.addProperty("order", params.get("order").getAsString());
                if (ok) data.addProperty("resultData", hash(card + params.get("order").getAsString()).substring(0, 6));
            } else {
                String encoded = Base64.getUrlEncoder().encodeToString(params.toString().getBytes(StandardCharsets.UTF_8));
                data.addProperty("resultData", encoded);
                data.addProperty("signature", hash(encoded + licences.get(params.get("fuc").getAsString())));
            }
        }
        send(exchange, 200, answer.toString(), null);
    }

    /** The page (posted datos and firma), and its pay and cancel links, which redirect to the OK or KO URL. */
    private static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(path.endsWith("/paginaPago")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        String datos = form.get("datos");
        JsonObject params = datos == null ? null : JsonParser.parseString(new String(Base64.getUrlDecoder().decode(datos), StandardCharsets.UTF_8)).getAsJsonObject();
        if (params == null || !hash(datos + licences.get(params.get("fuc").getAsString())).equals(form.get("firma"))) {
            send(exchange, 200, "<html><body><p>Error en datos enviados. Contacte con su comercio.</p></body></html>", null);
        } else if (path.endsWith("/paginaPago")) {
            String query = "?datos=" + datos + "&firma=" + URLEncoder.encode(form.get("firma"), StandardCharsets.UTF_8);
            send(exchange, 200, "<html><body><p>" + params.get("order").getAsString() + ": " + params.get("amount").getAsString() + " " + params.get("currency").getAsString()
                    + "</p><a id=\"pagar\" href=\"paginaPago/pagar" + query + "\">Pagar</a> <a id=\"cancelar\" href=\"paginaPago/cancelar" + query + "\">Cancelar</a></body></html>", null);
        } else {
            boolean pay = path.endsWith("/pagar");
            JsonObject result = new JsonObject();
            for (String key : new String[] {"order", "amount", "currency", "terminal", "merchantData", "identifier", "language"}) {
                if (params.has(key)) result.add(key, params.get(key));
            }
            result.add("merchantCode", params.get("fuc"));
            result.add("transactionType", params.get("operationType"));
            result.addProperty("date", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            result.addProperty("hour", new SimpleDateFormat("HH:mm").format(new Date()));
            result.addProperty("responseCode", pay ? "0000" : "9915");
            if (pay) result.addProperty("authorisationCode", hash(datos).substring(0, 6));
            String redirect = params.get(pay ? "urlOK" : "urlKO").getAsString();
            send(exchange, 302, "", redirect + "?datos=" + Base64.getUrlEncoder().encodeToString(result.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The signed parameters when the signature is the hash of them followed by the merchant's licence. */
    private static JsonObject checked(String datos, String firma) {
        JsonObject body = JsonParser.parseString(datos).getAsJsonObject();
        String licence = licences.get(body.getAsJsonObject("parametros").get("fuc").getAsString());
        return licence != null && hash(datos + licence).equals(firma) ? body : null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) return false;
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    private static String hash(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String text, String location) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", location == null && text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        if (location != null) exchange.getResponseHeaders().set("Location", location);
        // No kept-alive connection outlives a stopped server and swallows the next run's request
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
