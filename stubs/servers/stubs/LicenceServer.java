package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server (MainApiService.restoreLicense, GET restore.php?id=DEVICE): it
 * knows no licence, so it always refuses with 404.
 */
public class LicenceServer implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ServiceServer.send(ex, 404, "{\"error\":\"no licence\"}".getBytes(StandardCharsets.UTF_8));
    }
}
