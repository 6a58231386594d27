// Stand-in for the home portal, which can't be had here: a plain HTTP server on 127.0.0.1 that
// serves the files of a folder (app/version.json, the apk ...), 404 for what is not there.
// Start: java stubs/PortalServer.java <folder> [port]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalServer {
    public static HttpServer start(Path root, int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Path base = root.toAbsolutePath().normalize();
        s.createContext("/", ex -> {
            Path f = base.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = Files.isRegularFile(f);
            byte[] body = found ? Files.readAllBytes(f) : "Not found".getBytes();
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        HttpServer s = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Portal stand-in at http://127.0.0.1:" + s.getAddress().getPort() + "/ serving " + args[0]);
    }
}
