// Stand-in for the merchant API that the card payments (com.brivabex.cardpayments) call: an order's
// details and state, the BIN information of a card, and card payments. It serves the hosts of
// api.Environment (stubs/hosts points them at this machine) through LocalServer, takes the public
// token it checks as a setting, and decides from what it is sent: the orders are the ones the
// merchant created here, the cards the ones their issuer holds here.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class MerchantApi {
    private static final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private static final Map<String, Account> cards = new ConcurrentHashMap<>();
    private static HttpsServer served;
    private static String publicToken;

    private MerchantApi() {
    }

    /** Serves the API under /api/orders/ on port 443 to callers that send this public token. */
    public static synchronized void start(String token) throws IOException, GeneralSecurityException {
        publicToken = token;
        HttpsServer server = LocalServer.https(443);
        if (server != served) server.createContext("/api/orders/", MerchantApi::handle);
        served = server;
    }

    /** A new order waiting for its payment, amount in minor units; gives its public id. */
    public static String createOrder(long amount, String currency) {
        JsonObject value = new JsonObject();
        value.addProperty("value", amount);
        value.addProperty("currency", currency);
        JsonObject order = new JsonObject();
        order.addProperty("id", UUID.randomUUID().toString());
        order.addProperty("state", "PENDING");
        order.add("order_amount", value);
        orders.put(order.get("id").getAsString(), order);
        return order.get("id").getAsString();
    }

    /** A card its issuer holds, with the billing postcode it checks and the funds on it. */
    public static void addCard(String pan, String postcode, long funds) {
        cards.put(pan, new Account(postcode, funds));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/orders/".length()).split("/");
        JsonObject order = orders.get(path[0]);
        boolean get = exchange.getRequestMethod().equals("GET");
        int status = 200;
        JsonObject answer;
        if (!("Bearer " + publicToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = message("Unknown public token");
        } else if (order == null) {
            status = 404;
            answer = message("Order not found");
        } else if (path.length == 1 && get) {
            answer = order;
        } else if (path.length == 3 && path[1].equals("bins") && get) {
            answer = new JsonObject();
            answer.addProperty("supported", supported(path[2]));
            if (supported(path[2])) answer.addProperty("issuer", "Issuer " + path[2].substring(0, 6));
        } else if (path.length == 2 && path[1].equals("payments") && !get) {
            if (order.get("state").getAsString().equals("PENDING")) {
                answer = pay(order, JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), UTF_8)).getAsJsonObject());
            } else {
                status = 409;
                answer = message("Order is not pending");
            }
        } else {
            status = 404;
            answer = message("No such endpoint");
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Card numbers of 9 to 19 digits starting with 4 or 5 are supported.
    private static boolean supported(String digits) {
        return digits.matches("[45]\\d{8,18}");
    }

    private static synchronized JsonObject pay(JsonObject order, JsonObject request) {
        String pan = request.getAsJsonObject("card").get("pan").getAsString();
        Account account = cards.get(pan);
        JsonObject billing = request.getAsJsonObject("billingAddress");
        String postcode = billing == null || !billing.has("postcode") ? "" : billing.get("postcode").getAsString();
        long amount = order.getAsJsonObject("order_amount").get("value").getAsLong();
        if (!supported(pan)) return outcome("failed", "failureReason", "unknown_card");
        if (request.get("amount").getAsLong() != amount) return outcome("failed", "failureReason", "invalid_amount");
        if (account == null) return outcome("declined", "declineReason", "do_not_honour");
        if (!account.postcode.equalsIgnoreCase(postcode)) return outcome("failed", "failureReason", "invalid_address");
        if (account.funds < amount) return outcome("declined", "declineReason", "insufficient_funds");
        account.funds -= amount;
        order.addProperty("state", "AUTHORISED");
        return outcome("authorised", null, null);
    }

    private static JsonObject outcome(String state, String reasonName, String reason) {
        JsonObject answer = new JsonObject();
        answer.addProperty("state", state);
        if (reasonName != null) answer.addProperty(reasonName, reason);
        return answer;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static final class Account {
        final String postcode;
        long funds;

        Account(String postcode, long funds) {
            this.postcode = postcode;
            this.funds = funds;
        }
    }
}
