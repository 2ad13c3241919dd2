// Stand-in for the app's own server, www.quran-app.example, which can't be had here.
// Over http (127.0.0.1:80) /memorize_quran/devices.php records each device report DeviceInfoTask
// sends, one line in <state folder>/devices.txt, and answers OK when every field is there.
// Over https (127.0.0.1:443) /memorize_quran/qiraat/<folder>/<file> serves <qiraat folder>/<folder>/<file>,
// 404 for a file it lacks. Run by stubs/run: java StubServer.java <state folder> <qiraat folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String[] DEVICE_FIELDS = {"Brand", "Model", "Version", "ScreenW", "ScreenH", "LayoutW", "LayoutH", "Density", "XDpi", "YDpi"};

    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[0]);
        Path qiraat = Path.of(args[1]).toAbsolutePath().normalize();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/memorize_quran/devices.php", exchange -> {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            StringBuilder line = new StringBuilder();
            for (String field : DEVICE_FIELDS) {
                if (!query.containsKey(field)) {
                    reply(exchange, 400, ("missing " + field).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                line.append(field).append('=').append(query.get(field)).append(field.equals("YDpi") ? "\n" : "\t");
            }
            synchronized (StubServer.class) {
                Files.writeString(state.resolve("devices.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        });
        http.start();

        char[] password = "stubstub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(state.resolve("stub.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/memorize_quran/qiraat/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/memorize_quran/qiraat/".length());
            Path file = qiraat.resolve(name).normalize();
            if (file.startsWith(qiraat) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        https.start();
        Files.writeString(state.resolve("ready"), "");
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
