/*
 * Stand-in for the ad network's server, for tests and the example only: the real server can't be
 * had here. An HTTPS server on 127.0.0.1:443 that answers the SDK's publisher calls (adlist,
 * adjoin, maxpnt) from the request and the ads in stubs/ads.json. The SDK reaches it through the
 * hosts file stubs/hosts and the trust store that the build makes (see pom.xml).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStub {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final JSONArray ads;

    private AdServerStub() throws Exception {
        ads = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.ads"))), StandardCharsets.UTF_8));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/main/publisher/", this::handle);
    }

    public static AdServerStub start() throws Exception {
        AdServerStub stub = new AdServerStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JSONObject body;
        try {
            if (path.endsWith("/adlist")) {
                body = adList(query.get("plcmt_nm"));
            } else if (path.endsWith("/adjoin")) {
                body = adJoin(query.get("adv_id"));
            } else if (path.endsWith("/maxpnt")) {
                body = maxPoint();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject adList(String placement) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (ad.getString("plcmt_nm").equals(placement)) list.put(ad);
        }
        return new JSONObject().put("ret_cd", 0).put("ret_list", list);
    }

    private JSONObject adJoin(String advId) throws Exception {
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (String.valueOf(ad.getLong("adv_id")).equals(advId)) {
                JSONObject joined = new JSONObject().put("adv_id", ad.getLong("adv_id")).put("adv_url", ad.getString("adv_url"));
                return new JSONObject().put("ret_cd", 0).put("ret_list", new JSONArray().put(joined));
            }
        }
        return new JSONObject().put("ret_cd", 10013);
    }

    private JSONObject maxPoint() throws Exception {
        long total = 0;
        for (int i = 0; i < ads.length(); i++) {
            total += ads.getJSONObject(i).getLong("pnt");
        }
        return new JSONObject().put("ret_cd", 0).put("max_pnt", total);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
