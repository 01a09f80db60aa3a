/*
 * Stand-in for the app's update server, which can't be had here. It serves one package: it answers
 * the update check for versions older than the newest one it was started with, and sends that
 * version's apk file.
 *
 *   java stubs/UpdateServer.java PACKAGE NEWEST_VERSION APK_FILE APP_NAME DESCRIPTION [PORT]
 *
 * PORT defaults to 8090, the port that config_mas_server names. It listens on localhost only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    private final String packageName;
    private final String newestVersion;
    private final File apk;
    private final String appName;
    private final String description;
    private HttpServer server;

    public UpdateServer(String packageName, String newestVersion, File apk, String appName, String description) {
        this.packageName = packageName;
        this.newestVersion = newestVersion;
        this.apk = apk;
        this.appName = appName;
        this.description = description;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/checkAppUpdate.do", this::checkAppUpdate);
        server.createContext("/downloadMMApp.do", this::downloadApp);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The path the answer gives as the apk's url, and that a download must ask for. */
    private String apkPath() {
        return "/" + apk.getName();
    }

    private void checkAppUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        if (packageName.equals(form.get("pkg")) && compareVersions(form.get("ver"), newestVersion) < 0) {
            answer = "{\"statusCode\":\"0\",\"desc\":" + quote(description) + ",\"ver\":" + quote(newestVersion)
                    + ",\"url\":" + quote(apkPath()) + ",\"size\":\"" + apk.length() + "\",\"name\":"
                    + quote(appName) + ",\"pkg\":" + quote(packageName) + "}";
        } else {
            answer = "{\"statusCode\":\"1\"}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void downloadApp(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (apkPath().equals(query.get("apkpath"))) {
            send(exchange, 200, Files.readAllBytes(apk.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    /** Compares dotted version names part by part as numbers; a missing version counts as oldest. */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(part(left, i), part(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 5) {
            System.err.println("usage: java stubs/UpdateServer.java PACKAGE NEWEST_VERSION APK_FILE APP_NAME DESCRIPTION [PORT]");
            System.exit(2);
        }
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 8090;
        new UpdateServer(args[0], args[1], new File(args[2]), args[3], args[4]).start(port);
        System.out.println("Update server on http://localhost:" + port + " serving " + args[0] + " " + args[1]);
    }
}
