package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the service server (the feed that JobGetInfo, JobGetProducts and JobActivateProduct
 * ask): GET feed.php with the parameters of server_feed_versions, answered by the type t:
 * 4 info, 6 products, 1 the map set's header, 2 its data. It serves the map sets in a folder, as
 * the publisher's tool (MapSetWriter) wrote them: FOLDER/SET/VERSION/, with the products in
 * FOLDER/products.txt (a line "id days price plural-name" each).
 *
 * Types 1 and 2 hold the payment check: a set is answered only for a P24 session (pi) that is
 * known as paid. The P24 stand-in takes no payment, so only test code marks a session paid
 * (paidSessions), and a server run on its own hands out no set. The licence stand-in grants no
 * licence, so a restored licence's request number (rq above 0) is refused too. A refusal is the
 * error answer (File-Result not OK) that JobActivateProduct reads as one.
 */
public class ServiceServer implements HttpHandler {

    private final File folder;
    /**
     * The program version the info answers; a newer one is told to the user.
     */
    public int programVersionCode = 1;
    public String programVersionName = "1.0.1";
    /**
     * The development-device flag the info answers.
     */
    public boolean developmentDevice = true;
    /**
     * Flips the header's CRC in the answers, as a broken download would.
     */
    public volatile boolean corruptHeader = false;
    /**
     * The P24 sessions known as paid: none, but those that test code adds.
     */
    public final Set<String> paidSessions = ConcurrentHashMap.newKeySet();

    public ServiceServer(File folder) {
        this.folder = folder;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    static void sendText(HttpExchange ex, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(ex, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The newest version of a set, or 0.
     */
    int newestVersion(int set) {
        int found = 0;
        File[] versions = new File(folder, "" + set).listFiles();
        if (versions != null)
            for (File v : versions)
                if (v.getName().matches("\\d+") && new File(v, "m.h").isFile())
                    found = Math.max(found, Integer.parseInt(v.getName()));
        return found;
    }

    List<String[]> products() throws IOException {
        List<String[]> out = new ArrayList<>();
        File f = new File(folder, "products.txt");
        if (f.isFile())
            for (String line : Files.readAllLines(f.toPath()))
                if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim().split("\\s+"));
        return out;
    }

    static int crc16(byte[] b) {
        int crc = 0;
        for (byte x : b) {
            crc ^= x & 0xff;
            for (int k = 0; k < 8; k++) crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
        }
        return crc & 0xffff;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        int type = Integer.parseInt(q.getOrDefault("t", "0"));
        int set = Integer.parseInt(q.getOrDefault("s", "1"));
        switch (type) {
            case 4:
                int v = newestVersion(set);
                sendText(ex, "OK\n0\n" + (developmentDevice ? 1 : 0) + "\n" + programVersionCode + "\n" + programVersionName
                        + "\n" + v + "\n" + set + "." + v + "\n");
                break;
            case 6: {
                List<String[]> p = products();
                StringBuilder b = new StringBuilder("OK\n" + p.size() + "\n" + UUID.randomUUID().toString().replace("-", "") + "\nNEW\n");
                for (String[] r : p) b.append(r[0]).append('\n').append(r[1]).append('\n').append(r[2]).append('\n').append(r[3]).append('\n');
                sendText(ex, b.toString());
                break;
            }
            case 1:
            case 2: {
                if (!paidSessions.contains(q.getOrDefault("pi", "")) || Integer.parseInt(q.getOrDefault("rq", "-1")) > 0) {
                    ex.getResponseHeaders().set("File-Result", "REFUSED");
                    sendText(ex, "ERROR not paid\n");
                    break;
                }
                int version = Integer.parseInt(q.getOrDefault("v", "-1"));
                if (version <= 0) version = newestVersion(set);
                File dir = new File(folder, set + "/" + version);
                if (version <= 0 || !dir.isDirectory()) {
                    send(ex, 404, new byte[0]);
                    break;
                }
                byte[] header = Files.readAllBytes(new File(dir, "m.h").toPath());
                byte[] data = MapSetWriter.zip(dir);
                String hcrc = String.format("%04X", crc16(header) ^ (corruptHeader ? 0x5555 : 0));
                String dcrc = String.format("%04X", crc16(data));
                if (type == 2) {
                    ex.getResponseHeaders().set("File-Data-CRC", dcrc);
                    send(ex, 200, data);
                    break;
                }
                int days = 0;
                String code = q.getOrDefault("pc", "0");
                for (String[] r : products())
                    if (r[0].equals(code)) days = Integer.parseInt(r[1]);
                ex.getResponseHeaders().set("File-Result", "OK");
                ex.getResponseHeaders().set("File-Header-CRC", hcrc);
                ex.getResponseHeaders().set("File-Data-CRC", dcrc);
                ex.getResponseHeaders().set("File-Header-Length", "" + header.length);
                ex.getResponseHeaders().set("File-Data-Length", "" + data.length);
                ex.getResponseHeaders().set("File-MSNR", "" + set);
                ex.getResponseHeaders().set("File-MSVNR", "" + version);
                ex.getResponseHeaders().set("File-Days", "" + days);
                StringBuilder hex = new StringBuilder();
                for (byte b : header) hex.append(String.format("%02X", b & 0xff));
                sendText(ex, "map set " + set + " version " + version + "\n" + hcrc + "taider" + dcrc + "\n" + hex + "\n");
                break;
            }
            default:
                sendText(ex, "ERROR unknown type " + type + "\n");
        }
    }
}
