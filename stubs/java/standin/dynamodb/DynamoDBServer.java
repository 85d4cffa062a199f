// Stand-in for Amazon DynamoDB and its Cognito identity service: a small local HTTP server.
package standin.dynamodb;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 the calls the game makes: Cognito's GetId, GetOpenIdToken and GetCredentialsForIdentity
 * (unauthenticated identities of any pool, short-lived credentials), and DynamoDB's PutItem, GetItem
 * and BatchGetItem on the tables it was told of. A DynamoDB call must be signed with credentials it
 * issued. A batch answers at most {@link #setBatchLimit} keys, the rest come back as unprocessed
 * keys. Writes an AWS regions file that points Cognito at it. Stops itself after the lifetime given.
 */
public class DynamoDBServer {
    private static final String REGIONS_OVERRIDE = "com.amazonaws.regions.RegionUtils.fileOverride";
    private static final Pattern ACCESS_KEY = Pattern.compile("Credential=([^/]+)/");

    /** Identity id -> pool id. */
    private final Map<String, String> mIdentities = new ConcurrentHashMap<>();
    /** Access key id -> identity id. */
    private final Map<String, String> mAccessKeys = new ConcurrentHashMap<>();
    /** Table -> name of its hash key. */
    private final Map<String, String> mTableKeys = new ConcurrentHashMap<>();
    /** Table -> (key value as JSON -> item). */
    private final Map<String, Map<String, JSONObject>> mTables = new ConcurrentHashMap<>();
    private volatile int mBatchLimit = 100;
    private File mRegionsFile;
    private final HttpServer mServer;
    private final Timer mTimer = new Timer("dynamodb-stand-in-stop", true);

    private DynamoDBServer(long lifetimeMillis) throws IOException {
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

    public static DynamoDBServer start(long lifetimeMillis) throws IOException {
        return new DynamoDBServer(lifetimeMillis);
    }

    /** The DynamoDB endpoint to give Cocos2dDynamoDB.setEndpoint. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * Writes an AWS regions file naming this server as the Cognito identity endpoint of the region,
     * sets the SDK's override setting (com.amazonaws.regions.RegionUtils.fileOverride) to it and
     * has the SDK read its regions again. Clients made before keep their endpoints; stop undoes it.
     */
    public synchronized void pointCognitoHere(String region, File dir) throws IOException {
        File file = new File(dir, "aws-regions.xml");
        String xml = "<XML><Regions><Region><Name>" + region + "</Name><Domain>amazonaws.com</Domain>"
                + "<Endpoint><ServiceName>cognito-identity</ServiceName><Http>true</Http><Https>false</Https>"
                + "<Hostname>" + url() + "</Hostname></Endpoint></Region></Regions></XML>";
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(xml.getBytes("UTF-8"));
        }
        System.setProperty(REGIONS_OVERRIDE, file.getAbsolutePath());
        RegionUtils.init();
        mRegionsFile = file;
    }

    public void createTable(String table, String hashKey) {
        mTableKeys.put(table, hashKey);
        mTables.put(table, new ConcurrentHashMap<>());
    }

    public void setBatchLimit(int keys) {
        mBatchLimit = keys;
    }

    public synchronized void stop() {
        mTimer.cancel();
        mServer.stop(0);
        if (mRegionsFile != null && mRegionsFile.getAbsolutePath().equals(System.getProperty(REGIONS_OVERRIDE))) {
            System.clearProperty(REGIONS_OVERRIDE);
            RegionUtils.init();
        }
        mRegionsFile = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String action = target.substring(target.indexOf('.') + 1);
            if (target.startsWith("AWSCognitoIdentityService.")) {
                answer = cognito(action, body);
            } else if (!target.startsWith("DynamoDB_20120810.")) {
                answer = error("UnknownOperationException", target);
            } else if (!mAccessKeys.containsKey(accessKey(exchange))) {
                answer = error("UnrecognizedClientException", "The security token included in the request is invalid.");
            } else {
                answer = dynamoDB(action, body);
            }
        } catch (JSONException | RuntimeException e) {
            answer = error("ValidationException", String.valueOf(e.getMessage()));
        }
        if (answer.has("__type")) {
            code = 400;
        }
        byte[] out = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.0");
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject cognito(String action, JSONObject body) throws JSONException {
        if ("GetId".equals(action)) {
            // Any pool id is accepted and gets a new identity, whereas Cognito answers
            // ResourceNotFoundException for a pool that does not exist.
            String pool = body.getString("IdentityPoolId");
            String identity = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            mIdentities.put(identity, pool);
            return new JSONObject().put("IdentityId", identity);
        }
        String identity = body.getString("IdentityId");
        if (!mIdentities.containsKey(identity)) {
            return error("ResourceNotFoundException", "Identity '" + identity + "' not found.");
        }
        if ("GetOpenIdToken".equals(action)) {
            // The token is a random UUID, not the signed OpenID Connect token that Cognito
            // returns.
            return new JSONObject().put("IdentityId", identity).put("Token", UUID.randomUUID().toString());
        }
        if ("GetCredentialsForIdentity".equals(action)) {
            String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            mAccessKeys.put(accessKey, identity);
            JSONObject credentials = new JSONObject()
                    .put("AccessKeyId", accessKey)
                    .put("SecretKey", UUID.randomUUID().toString())
                    .put("SessionToken", UUID.randomUUID().toString())
                    .put("Expiration", System.currentTimeMillis() / 1000 + 3600);
            return new JSONObject().put("IdentityId", identity).put("Credentials", credentials);
        }
        return error("UnknownOperationException", action);
    }

    private JSONObject dynamoDB(String action, JSONObject body) throws JSONException {
        if ("PutItem".equals(action)) {
            String table = body.getString("TableName");
            if (!mTables.containsKey(table)) {
                return notFound(table);
            }
            JSONObject item = body.getJSONObject("Item");
            String keyName = mTableKeys.get(table);
            // Only the hash key's presence is checked, not its type against a declared key schema
            // as DynamoDB does.
            if (!item.has(keyName)) {
                return error("ValidationException", "Missing the key " + keyName + " in the item");
            }
            mTables.get(table).put(item.getJSONObject(keyName).toString(), item);
            return new JSONObject();
        }
        if ("GetItem".equals(action)) {
            String table = body.getString("TableName");
            if (!mTables.containsKey(table)) {
                return notFound(table);
            }
            JSONObject item = find(table, body.getJSONObject("Key"), body.optJSONArray("AttributesToGet"));
            return item != null ? new JSONObject().put("Item", item) : new JSONObject();
        }
        if ("BatchGetItem".equals(action)) {
            JSONObject requests = body.getJSONObject("RequestItems");
            JSONObject responses = new JSONObject();
            JSONObject unprocessed = new JSONObject();
            int answered = 0;
            for (Iterator<String> tables = requests.keys(); tables.hasNext(); ) {
                String table = tables.next();
                if (!mTables.containsKey(table)) {
                    return notFound(table);
                }
                JSONObject request = requests.getJSONObject(table);
                JSONArray keys = request.getJSONArray("Keys");
                JSONArray attributes = request.optJSONArray("AttributesToGet");
                JSONArray items = new JSONArray();
                JSONArray left = new JSONArray();
                for (int i = 0; i < keys.length(); i++) {
                    // Keys past the limit come back in UnprocessedKeys, whereas DynamoDB rejects a
                    // BatchGetItem of more than 100 keys with a ValidationException and leaves
                    // keys unprocessed only for size or throughput limits.
                    if (answered++ >= mBatchLimit) {
                        left.put(keys.get(i));
                        continue;
                    }
                    JSONObject item = find(table, keys.getJSONObject(i), attributes);
                    if (item != null) {
                        items.put(item);
                    }
                }
                responses.put(table, items);
                if (left.length() > 0) {
                    JSONObject rest = new JSONObject().put("Keys", left);
                    if (attributes != null) {
                        rest.put("AttributesToGet", attributes);
                    }
                    unprocessed.put(table, rest);
                }
            }
            return new JSONObject().put("Responses", responses).put("UnprocessedKeys", unprocessed);
        }
        return error("UnknownOperationException", action);
    }

    /** The stored item with that key, cut to the attributes asked for (all when none are named). */
    private JSONObject find(String table, JSONObject key, JSONArray attributes) throws JSONException {
        String keyName = mTableKeys.get(table);
        // Only the hash key attribute of the given key is read and any other attributes are
        // ignored, whereas DynamoDB rejects a key that does not match the table's key schema.
        JSONObject item = mTables.get(table).get(key.getJSONObject(keyName).toString());
        if (item == null || attributes == null || attributes.length() == 0) {
            return item;
        }
        JSONObject projected = new JSONObject();
        for (int i = 0; i < attributes.length(); i++) {
            String name = attributes.getString(i);
            if (item.has(name)) {
                projected.put(name, item.get(name));
            }
        }
        return projected;
    }

    private static String accessKey(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = ACCESS_KEY.matcher(String.valueOf(authorization));
        return m.find() ? m.group(1) : "";
    }

    private static JSONObject notFound(String table) throws JSONException {
        return error("ResourceNotFoundException", "Requested resource not found: Table: " + table + " not found");
    }

    private static JSONObject error(String type, String message) {
        try {
            return new JSONObject().put("__type", "com.amazonaws.dynamodb.v20120810#" + type).put("message", message);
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
