/*
 * Stand-in for the servers the app talks to, which can't be had here: the web-service API
 * (WSConfig's root, the endpoint name in the query string), the certificate download (CertApi), the
 * support-log upload (SupportActivity.sendLog) and the external-IP echo (ExternalIp). Written from
 * the app's callers and JSON factories. It listens on 127.0.0.1 only; the app is pointed at it with
 * the system property ocs.server (e.g. http://127.0.0.1:8089). The licence service (sign-in,
 * statistics, traffic) always refuses and billing always answers unpaid; everything else is
 * computed from the request and the data file standin/server/data.txt.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static final String DATA = "/standin/server/data.txt";
    private static final long MB = 1024 * 1024;

    /** Country name to its rows {default, ip, ip_no_encryption}, in file order. */
    private final Map<String, List<String[]>> mServers = new LinkedHashMap<>();
    /** Licence to {e-mail, Wi-Fi cycle, 3G cycle, attacks cycle}. */
    private final Map<String, String[]> mLicences = new HashMap<>();
    /** Licence to the certificate made for it by generateCert, until it is downloaded. */
    private final Map<String, byte[]> mCerts = new HashMap<>();
    /** Endpoint name to the parameters of each request it received. */
    private final Map<String, List<Map<String, String>>> mReceived = new HashMap<>();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private boolean mLog;

    private StandInServer(int port) throws IOException {
        readData();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.mLog = true;
        System.out.println("Stand-in server listening on " + server.base());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** The value for the ocs.server property. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The parameters (and uploaded parts) of every request the endpoint received so far. */
    public synchronized List<Map<String, String>> received(String endpoint) {
        return new ArrayList<>(mReceived.getOrDefault(endpoint, new ArrayList<>()));
    }

    private void readData() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream(DATA), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("\\|");
                if (f[0].equals("server")) {
                    mServers.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] { f[2], f[3], f[4] });
                } else if (f[0].equals("licence")) {
                    mLicences.put(f[1], new String[] { f[2], f[3], f[4], f[5] });
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new LinkedHashMap<>();
            String endpoint;
            // The API root is <base>/api/index.php?/0/<endpoint>: the name comes first in the query.
            if (query != null && query.startsWith("/")) {
                int end = query.indexOf('&');
                String head = end < 0 ? query : query.substring(0, end);
                endpoint = head.substring(head.lastIndexOf('/') + 1);
                query = end < 0 ? null : query.substring(end + 1);
            } else {
                endpoint = path.substring(path.lastIndexOf('/') + 1);
            }
            parseForm(query, params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.contains("boundary=")) {
                parseMultipart(new String(body, StandardCharsets.ISO_8859_1),
                        contentType.substring(contentType.indexOf("boundary=") + 9), params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                mReceived.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(params);
            }
            if (mLog) {
                System.out.println("stand-in server: " + exchange.getRequestMethod() + " " + endpoint + " "
                        + params.keySet());
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer(exchange, endpoint, params, "http://" + (host != null ? host : "127.0.0.1:" + port()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String endpoint, Map<String, String> p, String base)
            throws IOException {
        String licence = p.get("license");
        String[] account = licence == null ? null : mLicences.get(licence);
        String unknown = refusal("Unknown account number.", null);
        String json;
        switch (endpoint) {
            case "accountLogin":
                json = refusal("The account service can't be reached: sign-in is refused.", null);
                break;
            case "getStatistics":
                json = refusal("The account service can't be reached: no statistics.",
                        "{\"account_number\":\"\",\"account_status\":\"\",\"activation_date\":\"\","
                                + "\"expiration_date\":\"\",\"bandwidth_reset_date\":\"\",\"personal_firstname\":\"\","
                                + "\"personal_lastname\":\"\",\"personal_phonenumber\":\"\",\"is_trial\":\"\","
                                + "\"antiphishing_attacks\":\"\",\"parental_control\":false}");
                break;
            case "getTrafficUsage":
                json = refusal("The account service can't be reached: no traffic figures.",
                        "{\"monthly\":{\"total\":\"0\"},\"remaining\":\"0\"}");
                break;
            case "buyLicense":
                json = refusal("Payment not received: the licence is unpaid.", null);
                break;
            case "getVPNServers":
                json = success("", servers());
                break;
            case "getVPNUsageStat":
            case "getFishingStat":
                json = account == null ? unknown : usage(endpoint.equals("getFishingStat"), account, p.get("period"));
                break;
            case "autoLoginToWHMCS":
                json = account == null ? unknown
                        : success("", quote(base + "/autologin?license=" + licence + "&amp;goto=clientarea.php"));
                break;
            case "autologin":
                send(exchange, 200, "text/html; charset=UTF-8", ("<html><body><h1>Client area</h1><p>Signed in"
                        + " automatically for account number " + escape(licence) + ".</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            case "generateCert":
                if (account == null) {
                    json = unknown;
                } else {
                    synchronized (this) {
                        mCerts.put(licence, certificate(licence));
                    }
                    json = success("Certificate generated.", null);
                }
                break;
            case "getCertPath":
            case "getCertSHA1": {
                byte[] cert;
                synchronized (this) {
                    cert = licence == null ? null : mCerts.get(licence);
                }
                json = cert == null ? refusal("No certificate generated for this account number.", "\"\"")
                        : success("", quote(endpoint.equals("getCertSHA1") ? hex("SHA-1", cert)
                                : base + "/api/0/downloadNRemoveCert"));
                break;
            }
            case "downloadNRemoveCert": {
                byte[] cert = null;
                synchronized (this) {
                    // Served once to the holder of the account (auth is the MD5 of its e-mail), then removed.
                    if (account != null && hex("MD5", account[0].getBytes(StandardCharsets.ISO_8859_1))
                            .equals(p.get("auth"))) {
                        cert = mCerts.remove(licence);
                    }
                }
                if (cert == null) {
                    send(exchange, 404, "text/plain", "no certificate".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/x-pkcs12", cert);
                }
                return;
            }
            case "plain":
                send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress()
                        .getBytes(StandardCharsets.UTF_8));
                return;
            case "addLogTicket":
                json = account == null ? unknown
                        : p.containsKey("support_file") || p.containsKey("log_file")
                                ? success("Log ticket added.", quote("T" + (100000 + received(endpoint).size())))
                                : refusal("No log files were sent.", null);
                break;
            case "sendBandwidthExpirationNotice":
                json = account == null ? unknown : success("Notice sent to " + account[0] + ".", quote(""));
                break;
            case "resendAccountNumber":
                json = account == null ? unknown : success("Your account number was sent to " + account[0] + ".", quote(""));
                break;
            case "setParentalControlFlag":
                json = account == null ? unknown
                        : p.get("flag") == null || p.get("flag").isEmpty() ? refusal("No parental control flag.", null)
                                : success("Parental control flag set.", quote(p.get("flag")));
                break;
            case "updateUserDetails":
                json = account == null ? unknown
                        : isEmpty(p.get("f_name")) && isEmpty(p.get("l_name")) ? refusal("No name given.", null)
                                : success("Details updated.", quote(""));
                break;
            default:
                // Reports the app sends (e.g. the compression report) are recorded and acknowledged.
                json = success("Recorded.", quote(""));
                break;
        }
        send(exchange, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private String servers() {
        StringBuilder sb = new StringBuilder("[");
        for (Map.Entry<String, List<String[]>> country : mServers.entrySet()) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"country\":").append(quote(country.getKey()))
                    .append(",\"default\":").append(quote(country.getValue().get(0)[0])).append(",\"servers\":[");
            String sep = "";
            for (String[] server : country.getValue()) {
                sb.append(sep).append("{\"ip\":").append(quote(server[1])).append(",\"ip_no_encryption\":")
                        .append(quote(server[2])).append('}');
                sep = ",";
            }
            sb.append("]}");
        }
        return sb.append(']').toString();
    }

    /** Points for the period: the hours of today, the days of a week or month, or the months of a year. */
    private String usage(boolean attacks, String[] account, String period) {
        if (!"day".equals(period) && !"week".equals(period) && !"month".equals(period) && !"year".equals(period)) {
            return refusal("Unknown period.", null);
        }
        String[] keys = attacks ? new String[] { "attacks" } : new String[] { "wifi", "3g" };
        StringBuilder sb = new StringBuilder("{");
        int total = 0;
        for (int k = 0; k < keys.length; k++) {
            long[] points = points(cycle(account[attacks ? 3 : k + 1]), period, attacks ? 1 : MB);
            total = points.length;
            sb.append(k > 0 ? "," : "").append(quote(keys[k])).append(":{");
            for (int i = 0; i < points.length; i++) {
                sb.append(i > 0 ? "," : "").append(quote(String.valueOf(i + 1))).append(':')
                        .append(Math.min(points[i], Integer.MAX_VALUE / 2));
            }
            sb.append('}');
        }
        return success("", sb.append(",\"points_total\":").append(total).append('}').toString());
    }

    private static long[] points(long[] cycle, String period, long unit) {
        long[] points;
        if (period.equals("day")) {
            // Today's figure spread over 24 hours by a fixed weight; the remainder goes to the first hours.
            points = new long[24];
            long today = daily(cycle, 0) * unit;
            long weights = 0;
            for (int h = 0; h < 24; h++) {
                weights += weight(h);
            }
            long left = today;
            for (int h = 0; h < 24; h++) {
                points[h] = today * weight(h) / weights;
                left -= points[h];
            }
            for (int h = 0; left > 0; h++, left--) {
                points[h]++;
            }
        } else if (period.equals("year")) {
            points = new long[12];
            for (int m = 0; m < 12; m++) {
                for (int d = 0; d < 30; d++) {
                    points[m] += daily(cycle, (11 - m) * 30 + d) * unit;
                }
            }
        } else {
            points = new long[period.equals("week") ? 7 : 30];
            for (int d = 0; d < points.length; d++) {
                points[d] = daily(cycle, points.length - 1 - d) * unit;
            }
        }
        return points;
    }

    private static int weight(int hour) {
        return 1 + (hour * 7 + 3) % 5;
    }

    /** The figure of the day that lies daysBack before today. */
    private static long daily(long[] cycle, int daysBack) {
        return cycle[Math.floorMod(cycle.length - 1 - daysBack, cycle.length)];
    }

    private static long[] cycle(String field) {
        String[] parts = field.split(",");
        long[] cycle = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            cycle[i] = Long.parseLong(parts[i].trim());
        }
        return cycle;
    }

    /** A certificate file made for the licence (not a real PKCS#12: the app only stores and hands it on). */
    private static byte[] certificate(String licence) {
        StringBuilder sb = new StringBuilder("-----BEGIN STAND-IN CERTIFICATE-----\n");
        byte[] block = licence.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 4; i++) {
            block = digest("SHA-256", block);
            sb.append(Base64.getEncoder().encodeToString(block)).append('\n');
        }
        sb.append("account number: ").append(licence).append("\n-----END STAND-IN CERTIFICATE-----\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Each part is stored under its name, base64 parts decoded. */
    private static void parseMultipart(String body, String boundary, Map<String, String> params) {
        for (String part : body.split("--" + boundary.trim())) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase().contains("content-transfer-encoding: base64")) {
                bytes = Base64.getMimeDecoder().decode(bytes);
            }
            params.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String success(String message, String data) {
        return "{\"type\":\"success\",\"message\":" + quote(message) + (data != null ? ",\"data\":" + data : "") + "}";
    }

    private static String refusal(String message, String data) {
        return "{\"type\":\"error\",\"message\":" + quote(message) + (data != null ? ",\"data\":" + data : "") + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(String algorithm, byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(algorithm, bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
