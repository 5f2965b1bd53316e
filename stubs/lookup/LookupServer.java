// Stand-in for the call lookup server, which can't be had here (see README): a small HTTP server on
// this machine that answers from the files in its data folder:
//   lookup.txt        lines "<number> <answer>" for GET /lookup?number=N (else "0")
//   cloud/<name>.txt  lines "<number> <1 block|5 allow>" for GET /cloud?list=NAME&number=N (else "0")
//   index.dat, zzdata/<file>  served as they are for GET /index.dat and /zzdata/<file>
// and records GET /notice?phone=P&timestamp=T block notices (printed, and kept in `notices`).
// Start: java -cp target/classes lookup.LookupServer [port] [data folder]
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LookupServer {

    private final HttpServer server;
    private final File data;
    public final List<String> notices = new CopyOnWriteArrayList<>();

    public LookupServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        if (path.equals("/lookup")) {
            body = find(new File(data, "lookup.txt"), query.get("number"));
        } else if (path.equals("/cloud")) {
            body = find(new File(new File(data, "cloud"), query.get("list") + ".txt"), query.get("number"));
        } else if (path.equals("/notice")) {
            String notice = query.get("phone") + " " + query.get("timestamp");
            notices.add(notice);
            System.out.println("block notice: " + notice);
            body = "ok";
        } else {
            File file = new File(data, path.substring(1));
            body = file.isFile() ? Files.readString(file.toPath()) : null;
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The second field of the line whose first field is the key, or "0". */
    private static String find(File file, String key) throws IOException {
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 2 && fields[0].equals(key)) {
                    return fields[1];
                }
            }
        }
        return "0";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : ".");
        new LookupServer(port, data);
        System.out.println("lookup server on 127.0.0.1:" + port + " serving " + data.getAbsolutePath());
    }
}
