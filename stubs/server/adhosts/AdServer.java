// Stand-in for the ad hosts (ads-config.example, ads-stats.example, ads-static.example), which are
// an ad service and not rebuilt here. Run: java stubs/server/adhosts/AdServer.java PORT [COUNTRY]; the
// app reaches it through Java's https.proxyHost / https.proxyPort (a CONNECT proxy on PORT, tunnelling
// to an HTTPS server with the certificate in stubs/adhosts.p12). It prints each request's path and body.
// The tests' own ad host uses its tls and tunnel too.
package adhosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        final Path dir = Path.of("stubs"); // run from the project root
        final String country = args.length > 1 ? args[1] : "US";
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(dir.resolve("adhosts.p12"))));
        server.createContext("/handler/2/1/get", exchange -> answer(exchange, Files.readString(dir.resolve("config.json"))));
        server.createContext("/params.php", exchange -> answer(exchange, "{\"ip\":\""
                + exchange.getRemoteAddress().getAddress().getHostAddress() + "\",\"cntr\":\"" + country + "\"}"));
        server.createContext("/static/js/cb.js", exchange -> answer(exchange, Files.readString(dir.resolve("cb.js"))));
        for (String path : new String[] {"/req", "/imp", "/click", "/usage"}) {
            server.createContext(path, exchange -> answer(exchange, ""));
        }
        server.start();
        final ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("AdServer on 127.0.0.1:" + args[0] + ", country " + country);
        tunnel(proxy, server.getAddress().getPort());
    }

    /** A TLS context with the key and certificate in the given PKCS12 file (password adhosts). */
    public static SSLContext tls(Path keyStore) throws IOException, GeneralSecurityException {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, "adhosts".toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "adhosts".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /** Answers each CONNECT on the proxy by tunnelling it to the local port, until the proxy is closed. */
    public static void tunnel(ServerSocket proxy, int port) throws IOException {
        while (true) {
            final Socket client = proxy.accept();
            final InputStream in = client.getInputStream();
            for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) != -1; last = last << 8 | b) {
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            final Socket host = new Socket(InetAddress.getLoopbackAddress(), port);
            pipe(client, host);
            pipe(host, client);
        }
    }

    /** Copies one side of a tunnelled connection to the other, closing both at its end. */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException closed) {
            }
        }).start();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + request);
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
