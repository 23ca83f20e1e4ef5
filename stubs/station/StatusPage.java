package station;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the station's status page, which can't be had here: an HTTP server on 127.0.0.1
 * that answers every request with a page holding each line of a text file as one small element.
 * The file is read on each request, so an edit shows at the next poll.
 */
public class StatusPage {

    private final HttpServer server;

    public StatusPage(final Path file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                page.append("<small>").append(line).append("</small>\n");
            }
            byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/playing.php";
    }

    public void stop() {
        server.stop(0);
    }
}
