// Stand-in for the offline TTS resource server that OfflineResource asks at
// http://api.example/getTtsFiles: answers the resource list for a version and serves the files
// named text, f7, m15, yyjw and as from a folder.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ResourceServer {
    private static final List<String> FILES = Arrays.asList("text", "f7", "m15", "yyjw", "as");
    private final HttpServer server;

    private ResourceServer(File folder, int version, int port) throws IOException {
        String base = "http://api.example" + (port == 80 ? "" : ":" + port) + "/";
        StringBuilder json = new StringBuilder("{\"version\": " + version);
        for (String name : FILES) json.append(", \"").append(name).append("\": \"").append(base).append(name).append('"');
        byte[] list = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            byte[] body = name.equals("getTtsFiles") ? list
                    : FILES.contains(name) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static ResourceServer start(File folder, int version, int port) throws IOException {
        return new ResourceServer(folder, version, port);
    }

    public void stop() {
        server.stop(0);
    }
}
