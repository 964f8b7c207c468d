package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in servers on one port of this machine: the service server under /service/feed.php,
 * the licence server under /service/restore.php, the codes server under /api/code/activate.php.
 * Each description (*.txt) in the maps folder is written as a map set by the publisher's tool first.
 */
public class StubServers {

    public final HttpServer http;
    public final ServiceServer service;

    public StubServers(int port, File maps, List<String> codes) throws IOException {
        File[] descriptions = maps.listFiles((d, n) -> n.endsWith(".txt") && !n.equals("products.txt"));
        if (descriptions != null)
            for (File f : descriptions) {
                MapSetWriter w = MapSetWriter.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                w.write(new File(maps, w.set + "/" + w.version));
            }
        service = new ServiceServer(maps);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/service/feed.php", service);
        http.createContext("/service/restore.php", new LicenceServer());
        http.createContext("/api/code/activate.php", new CodesServer(codes));
        http.start();
    }

    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * StubServers PORT MAPSFOLDER [CODE...]
     */
    public static void main(String[] args) throws IOException {
        StubServers s = new StubServers(Integer.parseInt(args[0]), new File(args[1]), Arrays.asList(args).subList(2, args.length));
        System.out.println("stub servers at " + s.address() + " (Ctrl-C ends them)");
    }
}
