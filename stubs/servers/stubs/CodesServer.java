package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the codes server (CodesApiService.activateCode, POST code/activate.php with the
 * form fields encryptedHash and deviceId): 200 for a code of its list that was not used yet, 404 for
 * a code it does not know, 410 for a code used before; used codes are remembered while it runs.
 */
public class CodesServer implements HttpHandler {

    private final Set<String> codes;
    private final Set<String> used = new HashSet<>();

    public CodesServer(List<String> codes) {
        this.codes = new HashSet<>(codes);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String code = null;
        for (String p : body.split("&"))
            if (p.startsWith("encryptedHash=")) code = URLDecoder.decode(p.substring(14), StandardCharsets.UTF_8);
        int status;
        synchronized (this) {
            status = (code == null || !codes.contains(code)) ? 404 : used.add(code) ? 200 : 410;
        }
        ServiceServer.send(ex, status, new byte[0]);
    }
}
