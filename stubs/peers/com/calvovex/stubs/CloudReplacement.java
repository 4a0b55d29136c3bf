/*
 * Stand-in for the Calvovex cloud service, which is not here; written from the phone's callers
 * only (TvDiscoveryClient.resolvePinCode and fetchCloudVersion, MainActivity's update download).
 * GET /api/pair/resolve?code=PIN answers from the PIN=ip:port:name pairs it is started with;
 * GET /api/version answers from a version file ({"mobile":{"versionCode","versionName","apkUrl"},
 * "tv":{...}}), where an apkUrl that is a file name (beside the version file) is served under
 * /files/NAME and answered as http://127.0.0.1:PORT/files/NAME.
 * Run: stubs/peer.sh cloud PORT [VERSION.json] [PIN=ip:port:name ...]
 */
package com.calvovex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class CloudReplacement {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, String[]> pairs = new HashMap<>();
        File versionFile = null;
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                pairs.put(args[i].substring(0, eq), args[i].substring(eq + 1).split(":", 3));
            } else {
                versionFile = new File(args[i]).getAbsoluteFile();
            }
        }
        File version = versionFile;
        String base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/pair/resolve", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String code = query != null && query.startsWith("code=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
            String[] tv = pairs.get(code);
            JSONObject answer = new JSONObject();
            try {
                answer.put("ok", tv != null);
                if (tv != null) {
                    answer.put("tvIp", tv[0]).put("tvPort", tv.length > 1 ? Integer.parseInt(tv[1]) : 9455).put("tvName", tv.length > 2 ? tv[2] : "Android TV");
                }
            } catch (Exception e) {
                answer = new JSONObject();
            }
            send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/api/version", ex -> {
            if (version == null) {
                send(ex, 404, "text/plain", "no version file".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
                for (String app : new String[] {"mobile", "tv"}) {
                    JSONObject o = json.optJSONObject(app);
                    String url = o == null ? "" : o.optString("apkUrl", "");
                    if (!url.isEmpty() && !url.contains("://")) o.put("apkUrl", base + "/files/" + url);
                }
                send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            File file = version == null ? null : new File(version.getParentFile(), name);
            if (file == null || !named(version, name) || !file.isFile()) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        });
        server.start();
        System.out.println("cloud on " + base + ", version file " + version + ", pins " + pairs.keySet());
    }

    /** Only the files the version file names are served. */
    private static boolean named(File version, String name) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
            for (String app : new String[] {"mobile", "tv"}) {
                JSONObject o = json.optJSONObject(app);
                if (o != null && name.equals(o.optString("apkUrl", ""))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + ", " + body.length + " bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
