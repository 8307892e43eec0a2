// Stand-in for the ad hosts (ads-config.example, ads-stats.example, ads-static.example), which are
// an ad service and not rebuilt here. Run: java stubs/AdServer.java PORT [COUNTRY]; the app reaches
// it through Java's http.proxyHost / http.proxyPort. It prints each request's path and body.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServer {

    public static void main(String[] args) throws IOException {
        final Path dir = Path.of("stubs"); // run from the project root
        final String country = args.length > 1 ? args[1] : "US";
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/handler/2/1/get", exchange -> answer(exchange, Files.readString(dir.resolve("config.json"))));
        server.createContext("/params.php", exchange -> answer(exchange, "{\"ip\":\""
                + exchange.getRemoteAddress().getAddress().getHostAddress() + "\",\"cntr\":\"" + country + "\"}"));
        server.createContext("/static/js/cb.js", exchange -> answer(exchange, Files.readString(dir.resolve("cb.js"))));
        for (String path : new String[] {"/req", "/imp", "/click", "/usage"}) {
            server.createContext(path, exchange -> answer(exchange, ""));
        }
        server.start();
        System.out.println("AdServer on 127.0.0.1:" + args[0] + ", country " + country);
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
