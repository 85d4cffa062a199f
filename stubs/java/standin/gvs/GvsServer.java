// Stand-in for the purchase-validation servers (GVS receipts, GSS subscriptions and notifications, GCC currency): a small local HTTP server.
package standin.gvs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 every route the plug-in calls, answering from what it was sent and what it
 * holds: receipts it validated (a consumed receipt stays consumed), subscriptions with their
 * renewal awards, and notifications. Each answer echoes the request's "nonce" header. It stops
 * itself after the lifetime given at start.
 */
public class GvsServer {
    private static final long PERIOD_MILLIS = 30L * 24 * 3600 * 1000;

    private static final Pattern VALIDATE = Pattern.compile("/gvs/v2/receipt/validate/([^/]+)/([^/]+)");
    private static final Pattern CONSUME = Pattern.compile("/gvs/v2/receipt/consume/([^/]+)/([^/]+)");
    private static final Pattern RECEIPT = Pattern.compile("/gvs/v2/receipt/([^/]+)/ids/([^/]+)");
    private static final Pattern SUB_VALIDATE = Pattern.compile("/v2/subscription/validate/game/([^/]+)/store/([^/]+)");
    private static final Pattern SUB_CONSUME = Pattern.compile("/v2/subscription/consume/game/([^/]+)/store/([^/]+)/ids/([^/]+)");
    private static final Pattern SUBS = Pattern.compile("/v2/subscription/game/([^/]+)/store/([^/]+)/user/([^/]+)");
    private static final Pattern AWARDS = Pattern.compile("/v2/subscription/award/game/([^/]+)/store/([^/]+)/user/([^/]+)");
    private static final Pattern RENEWAL = Pattern.compile("/v2/subscription/renewal/game/([^/]+)/store/([^/]+)/user/([^/]+)/renewalId/([^/]+)");
    private static final Pattern NOTIFS = Pattern.compile("/v2/notifications/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern NOTIFS_CONSUME = Pattern.compile("/v2/notifications/consume/([^/]+)/([^/]+)/([^/]+)");
    private static final Pattern CURRENCY = Pattern.compile("/gcc/v2/currency");

    /** Receipts by id, renewals (awards) by id, notifications by passthrough. */
    private final Map<String, JSONObject> mReceipts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mRenewals = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mNotifications = new ConcurrentHashMap<>();
    /** US dollars per unit of a currency, for GCC. */
    private final Map<String, Double> mUsdRates = new ConcurrentHashMap<>();
    private final HttpServer mServer;
    private final Timer mTimer = new Timer("gvs-stand-in-stop", true);

    private GvsServer(long lifetimeMillis) throws IOException {
        mUsdRates.put("USD", 1.0);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, lifetimeMillis);
    }

    public static GvsServer start(long lifetimeMillis) throws IOException {
        return new GvsServer(lifetimeMillis);
    }

    /** The endpoint to configure (iapValidation.endpoint, subscriptionEndpoint, endpoint.currencyConversion). */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void putUsdRate(String currencyCode, double usdPerUnit) {
        mUsdRates.put(currencyCode, usdPerUnit);
    }

    public void stop() {
        mTimer.cancel();
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            Matcher m;
            if ((m = VALIDATE.matcher(path)).matches()) {
                answer = validate(m.group(1), new JSONObject(body));
            } else if ((m = CONSUME.matcher(path)).matches()) {
                answer = consume(new JSONObject(body));
                code = answer.has("errorCode") ? 400 : 200;
            } else if ((m = RECEIPT.matcher(path)).matches()) {
                answer = receipt(m.group(2));
            } else if ((m = SUB_VALIDATE.matcher(path)).matches()) {
                answer = validateSubscription(m.group(1), m.group(2), new JSONObject(body));
            } else if ((m = SUB_CONSUME.matcher(path)).matches()) {
                answer = consumeRenewal(m.group(3));
            } else if ((m = SUBS.matcher(path)).matches()) {
                answer = subscriptions(m.group(3));
            } else if ((m = AWARDS.matcher(path)).matches()) {
                answer = new JSONObject().put("renewals", awards(m.group(3)));
            } else if ((m = RENEWAL.matcher(path)).matches()) {
                JSONObject renewal = mRenewals.get(m.group(4));
                answer = renewal != null ? new JSONObject().put("renewal", renewal)
                        : error("RENEWAL_NOT_FOUND", m.group(4));
            } else if ((m = NOTIFS_CONSUME.matcher(path)).matches()) {
                answer = consumeNotifications(m.group(3), new JSONObject(body).getJSONArray("passthroughs"));
            } else if ((m = NOTIFS.matcher(path)).matches()) {
                answer = notifications(m.group(3));
            } else if (CURRENCY.matcher(path).matches()) {
                answer = currency(exchange.getRequestURI().getQuery());
            } else {
                code = 404;
                answer = error("NOT_FOUND", path);
            }
        } catch (JSONException e) {
            code = 400;
            answer = error("BAD_REQUEST", e.getMessage());
        }
        String nonce = exchange.getRequestHeaders().getFirst("nonce");
        if (nonce != null) {
            exchange.getResponseHeaders().add("nonce", nonce);
        }
        byte[] out = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The receipt's id and product: Google purchase token, Amazon receipt id, UDP order id. */
    private static String[] receiptKey(JSONObject body) {
        String id = body.optString("purchaseToken", body.optString("receiptId", body.optString("orderId", "")));
        String productId = body.optString("productId", body.optString("sku", ""));
        return new String[]{id, productId};
    }

    private static String userOf(JSONObject body) {
        JSONObject user = body.optJSONObject("identifier") != null
                ? body.optJSONObject("identifier").optJSONObject("userAttribute") : null;
        return user != null ? user.optString("value", null) : null;
    }

    private JSONObject validate(String store, JSONObject body) throws JSONException {
        String[] key = receiptKey(body);
        if (key[0].isEmpty() || key[1].isEmpty()) {
            return error("INVALID_RECEIPT", "receipt id or product id missing").put("receiptValid", false);
        }
        JSONObject receipt = mReceipts.get(key[0]);
        if (receipt == null) {
            receipt = new JSONObject().put("productId", key[1]).put("store", store).put("consumed", false);
            mReceipts.put(key[0], receipt);
        } else if (!receipt.getString("productId").equals(key[1])) {
            return error("INVALID_RECEIPT", "receipt is for another product").put("receiptValid", false);
        }
        return new JSONObject().put("receiptValid", true).put("isConsumed", receipt.getBoolean("consumed"))
                .put("productId", key[1]).put("sku", key[1]).put("storeStatus", "OK");
    }

    private JSONObject consume(JSONObject body) throws JSONException {
        String[] key = receiptKey(body);
        JSONObject receipt = mReceipts.get(key[0]);
        if (receipt == null) {
            return error("RECEIPT_NOT_FOUND", key[0]);
        }
        synchronized (receipt) {
            if (receipt.getBoolean("consumed")) {
                return error("RECEIPT_ALREADY_CONSUMED", key[0]);
            }
            receipt.put("consumed", true).put("consumedDate", System.currentTimeMillis());
        }
        return new JSONObject().put("productId", receipt.getString("productId"))
                .put("consumedDate", receipt.get("consumedDate").toString());
    }

    private JSONObject receipt(String id) throws JSONException {
        JSONObject receipt = mReceipts.get(id);
        if (receipt == null) {
            return error("RECEIPT_NOT_FOUND", id).put("success", false);
        }
        return new JSONObject().put("success", true).put("iapReceipts", new JSONArray()
                .put(new JSONObject().put("productId", receipt.getString("productId")).put("isTestPurchase", false)));
    }

    private JSONObject validateSubscription(String gameId, String store, JSONObject body) throws JSONException {
        JSONObject receipt = body.optJSONObject("receiptJson");
        String userId = userOf(body);
        if (receipt == null || receipt.optString("purchaseToken").isEmpty() || receipt.optString("productId").isEmpty()
                || userId == null) {
            return error("INVALID_RECEIPT", "receipt or user missing").put("receiptValid", false);
        }
        String token = receipt.getString("purchaseToken");
        if (!mReceipts.containsKey(token)) {
            long time = receipt.optLong("purchaseTime", System.currentTimeMillis());
            String productId = receipt.getString("productId");
            mReceipts.put(token, new JSONObject().put("productId", productId).put("store", store)
                    .put("userId", userId).put("purchaseDate", time).put("expiresDate", time + PERIOD_MILLIS)
                    .put("consumed", false));
            String renewalId = UUID.randomUUID().toString();
            mRenewals.put(renewalId, new JSONObject().put("renewalId", renewalId).put("renewalTime", time)
                    .put("expiresTime", time + PERIOD_MILLIS).put("productId", productId).put("store", store)
                    .put("gameId", gameId).put("userId", userId).put("transactionId", token)
                    .put("renewalStatus", "SUCCESS").put("consumedCount", 0).put("consumedBy", new JSONArray())
                    .put("isFreeTrial", false).put("isInIntroPeriod", false).put("isTestPurchase", false));
            String passthrough = UUID.randomUUID().toString();
            mNotifications.put(passthrough, new JSONObject().put("passthrough", passthrough)
                    .put("packageName", receipt.optString("packageName")).put("eventTimeMillis", time)
                    .put("notificationType", "SUBSCRIPTION_PURCHASED").put("subscriptionId", productId)
                    .put("orderId", receipt.optString("orderId")).put("transactionId", token).put("userId", userId)
                    .put("gameId", gameId).put("store", store).put("status", "OK").put("notificationConsumed", false));
        }
        return new JSONObject().put("receiptValid", true).put("storeStatus", "OK");
    }

    private JSONObject consumeRenewal(String renewalId) throws JSONException {
        JSONObject renewal = mRenewals.get(renewalId);
        if (renewal == null) {
            return error("RENEWAL_NOT_FOUND", renewalId);
        }
        JSONObject answer;
        synchronized (renewal) {
            answer = new JSONObject().put("renewalId", renewalId).put("productId", renewal.getString("productId"));
            if (renewal.getLong("consumedCount") > 0) {
                answer.put("success", false).put("errorCode", "RENEWAL_ALREADY_CONSUMED");
            } else {
                renewal.put("consumedCount", 1).put("lastConsumedDate", System.currentTimeMillis());
                renewal.getJSONArray("consumedBy").put(renewal.getString("userId"));
                answer.put("success", true).put("consumedDate", renewal.getLong("lastConsumedDate"));
            }
            answer.put("consumedCount", renewal.getLong("consumedCount")).put("consumedBy", renewal.getJSONArray("consumedBy"));
        }
        return new JSONObject().put("consumeResponseList", new JSONArray().put(answer));
    }

    private JSONObject subscriptions(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, JSONObject> e : mReceipts.entrySet()) {
            JSONObject r = e.getValue();
            if (userId.equals(r.optString("userId")) && r.getLong("expiresDate") > System.currentTimeMillis()) {
                list.put(new JSONObject().put("transactionId", e.getKey()).put("productId", r.getString("productId"))
                        .put("purchaseDate", r.getLong("purchaseDate")).put("expiresDate", r.getLong("expiresDate"))
                        .put("isFreeTrial", false));
            }
        }
        return new JSONObject().put("subscriptions", list);
    }

    /** The user's renewal awards not yet redeemed. */
    private JSONArray awards(String userId) {
        JSONArray list = new JSONArray();
        for (JSONObject renewal : mRenewals.values()) {
            if (userId.equals(renewal.optString("userId")) && renewal.optLong("consumedCount") == 0) {
                list.put(renewal);
            }
        }
        return list;
    }

    private JSONObject notifications(String userId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : mNotifications.values()) {
            if (userId.equals(n.optString("userId")) && !n.getBoolean("notificationConsumed")) {
                list.add(n);
            }
        }
        return new JSONObject().put("gameServerPayloads", new JSONArray(list)).put("errorCode", list.isEmpty() ? "NO_DATA" : "OK");
    }

    private JSONObject consumeNotifications(String userId, JSONArray passthroughs) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < passthroughs.length(); i++) {
            JSONObject n = mNotifications.get(passthroughs.getString(i));
            if (n != null && userId.equals(n.optString("userId"))) {
                list.put(n.put("notificationConsumed", true));
            }
        }
        return new JSONObject().put("gameServerPayloads", list).put("errorCode", "OK");
    }

    private JSONObject currency(String query) throws JSONException {
        String code = null;
        double amount = 0;
        for (String pair : query != null ? query.split("&") : new String[0]) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("foreignCurrencyCode")) {
                code = kv[1];
            } else if (kv[0].equals("foreignCurrencyAmount")) {
                amount = Double.parseDouble(kv[1]);
            }
        }
        Double rate = code != null ? mUsdRates.get(code) : null;
        if (rate == null) {
            return new JSONObject().put("errorMessage", "unknown currency " + code);
        }
        return new JSONObject().put("localCurrencyCode", "USD").put("localCurrencyAmount", amount * rate);
    }

    private static JSONObject error(String code, String description) {
        try {
            return new JSONObject().put("errorCode", code).put("errorDescription", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = is.read(buffer)) >= 0; ) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
