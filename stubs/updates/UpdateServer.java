/*
 * A found file is sent with its exact size as the length, and an IOException while copying it is
 * swallowed.
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update server, which can't be had here (README): serves the files of
 * the folder it is given, such as app/version.json and an APK, over HTTPS on 127.0.0.1:443, and
 * answers 404 for what is not there. Its key is the JVM's javax.net.ssl.keyStore (pom.xml); the
 * host side points the app's update hosts at this machine (stubs/hosts). Not part of the app.
 */
public final class UpdateServer implements AutoCloseable {

  private final HttpsServer server;

  public UpdateServer(Path folder) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
      if (!Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
          Files.copy(file, out);
        } catch (IOException e) {
          // The app hung up before the end.
        }
      }
      exchange.close();
    });
    server.start();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
