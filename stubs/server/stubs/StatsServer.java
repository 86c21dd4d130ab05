// Stand-in for the game's statistics/promo server (AppUtils.backupHost, HTTPS): it answers the
// start-up statistics line and the log lines (/durak/log.aspx), the counters/promo question after
// a game (/durak/gallery.aspx), stores uploaded crash traces (/durak/trace.aspx) and serves the
// promo icons (/adv/ico_pi_king.png, /adv/ico_ch_king.png). A plain JDK program, never part of
// the app. Start: java stubs/server/stubs/StatsServer.java [port] [key=value ...]
// Keys (also read from system properties stats.<key>):
//   bind=127.0.0.1      address to listen on
//   primary=host:port   game server handed out in the log answer (empty: the app keeps its own)
//   backup=host:port    statistics server handed out (empty: the app keeps its own)
//   adunit=adMob_0_0    ad unit handed out; 9th char 0 = no ads, 7th char 1/0 banner, 2/3 full screen
//   upgrade=0           1 tells the app an upgrade exists
//   promo=text          promo shown by the app, '^' breaks lines (empty: no promo)
//   promolink=url       the promo's link button
//   counter=n           gallery.aspx answers count<n> (the app shows 101..999 in the popup)
//   traces=file         append the uploaded traces to this file (always printed)
//   keystore=target/stats.p12  its key and self-signed certificate (for 127.0.0.1 and localhost),
//                       made with the JDK's keytool when missing; password "stand-in". The app's
//                       side trusts it with -Djavax.net.ssl.trustStore=<file> and that password.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StatsServer {

    private static final String[] KEYS = {"bind", "primary", "backup", "adunit", "upgrade", "promo",
            "promolink", "counter", "traces", "keystore"};
    public static final String PASSWORD = "stand-in";

    private final Map<String, String> settings = new HashMap<>();
    private final int requestedPort;
    private HttpServer server;

    // what it was sent: every request, the best rate per counter, the traces by user and name
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final int[] best = new int[8];
    private final Map<String, StringBuilder> traces = new LinkedHashMap<>();

    public StatsServer(int port, Map<String, String> options) {
        requestedPort = port;
        settings.put("bind", "127.0.0.1");
        settings.put("adunit", "adMob_0_0");
        settings.put("upgrade", "0");
        settings.put("keystore", "target/stats.p12");
        for (String key : KEYS) {
            String value = System.getProperty("stats." + key);
            if (value != null) settings.put(key, value);
        }
        settings.putAll(options);
    }

    public void start() throws IOException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(settings.get("bind"), requestedPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server = https;
        server.createContext("/", this::handle);
        server.start();
        System.out.println("StatsServer on " + settings.get("bind") + ":" + port() + " " + settings);
    }

    /** The TLS context with the key from the keystore file, which keytool makes first when it is missing. */
    private SSLContext tls() throws IOException {
        File store = new File(setting("keystore"));
        char[] password = PASSWORD.toCharArray();
        try {
            if (!store.exists()) {
                store.getAbsoluteFile().getParentFile().mkdirs();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "stats", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed for " + store);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Each request received: its path under "path" and its decoded query parameters. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** The uploaded traces, by "user/name", the chunks joined in arrival order. */
    public synchronized Map<String, String> traces() {
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, StringBuilder> e : traces.entrySet()) copy.put(e.getKey(), e.getValue().toString());
        return copy;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            query.put("path", path);
            synchronized (this) {
                requests.add(query);
            }
            System.out.println(ex.getRemoteAddress() + " " + ex.getRequestMethod() + " " + path + " " + query);

            if (path.equals("/adv/ico_pi_king.png") || path.equals("/adv/ico_ch_king.png")) {
                reply(ex, "image/png", icon(path.contains("_ch_")));
            } else if (path.equals("/durak/log.aspx")) {
                reply(ex, "text/plain; charset=utf-8", logAnswer(query, ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/durak/gallery.aspx")) {
                reply(ex, "text/plain; charset=utf-8", galleryAnswer(ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/durak/trace.aspx")) {
                storeTrace(query);
                reply(ex, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String setting(String key) {
        String value = settings.get(key);
        return value == null ? "" : value;
    }

    // OK|primary|backup|adUnit|upgrade|promo|best; only the start-up line ("log") is answered so
    private synchronized String logAnswer(Map<String, String> query, String host) {
        if (!"log".equals(query.get("a0"))) return "OK";
        // a2 of the start-up line: name^rate1^...^rate8^ (classic by level, network, transfer ...)
        String[] parts = query.getOrDefault("a2", "").split("\\^");
        StringBuilder rates = new StringBuilder();
        for (int i = 0; i < best.length; i++) {
            if (i + 1 < parts.length) {
                try {
                    best[i] = Math.max(best[i], Integer.parseInt(parts[i + 1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
            rates.append(best[i]).append(i + 1 < best.length ? "^" : "");
        }
        String upgrade = setting("upgrade").startsWith("1") ? "1" : "0";
        return "OK|" + clean(setting("primary")) + "|" + clean(setting("backup")) + "|" + clean(setting("adunit"))
                + "|" + upgrade + "|" + promo(host) + "|" + rates;
    }

    private String galleryAnswer(String host) {
        if (setting("counter").length() > 0) return "count" + setting("counter").trim();
        String promo = promo(host);
        return promo.length() > 0 ? "promo" + promo : "";
    }

    // the markup PromoAds.showMessage reads; the picture is this server's icon
    private String promo(String host) {
        String text = clean(setting("promo"));
        if (text.length() == 0) return "";
        return "[mess]0[/mess][img]https://" + host + "/adv/ico_pi_king.png[/img][link]" + clean(setting("promolink"))
                + "[/link][text]" + text + "[/text]";
    }

    // the answer is one line split at '|'
    private static String clean(String value) {
        return value.replace("|", "/").replace("\r", "").replace("\n", "^");
    }

    private void storeTrace(Map<String, String> query) throws IOException {
        String key = query.getOrDefault("us", "") + "/" + query.getOrDefault("a1", "");
        String chunk = query.getOrDefault("a2", "");
        synchronized (this) {
            traces.computeIfAbsent(key, k -> new StringBuilder()).append(chunk);
        }
        System.out.println("trace " + key + ":" + chunk);
        if (setting("traces").length() > 0) {
            try (FileWriter out = new FileWriter(setting("traces"), StandardCharsets.UTF_8, true)) {
                out.write("== " + key + "\n" + chunk.replace("\r\n", "\n") + "\n");
            }
        }
    }

    // a small card icon: white card, red heart (ch) or black spade (pi), encoded as PNG
    static byte[] icon(boolean hearts) throws IOException {
        int size = 48;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                int argb = 0;
                if (x >= 6 && x < 42 && y >= 2 && y < 46) argb = 0xfffffff0;
                double u = (x - 24) / 12.0, v = (hearts ? (22 - y) : (y - 24)) / 12.0;
                // the heart curve (x^2 + y^2 - 1)^3 - x^2 y^3 < 0, turned over for the spade
                double f = Math.pow(u * u + v * v - 1, 3) - u * u * v * v * v;
                if (f < 0) argb = hearts ? 0xffd01010 : 0xff101010;
                if (!hearts && Math.abs(x - 24) <= (y - 30) / 2 && y >= 30 && y < 44) argb = 0xff101010;
                raw.write(argb >> 16);
                raw.write(argb >> 8);
                raw.write(argb);
                raw.write(argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, size);
        writeInt(header, size);
        header.write(new byte[]{8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter, no interlace
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) options.put(arg.substring(0, eq).replaceFirst("^-+", ""), arg.substring(eq + 1));
            else port = Integer.parseInt(arg);
        }
        new StatsServer(port, options).start();
    }
}
