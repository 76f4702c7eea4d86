// A stand-in for the Bramevio update server, which can't be had here: it answers the updater over RMI
// from a release folder, and serves that folder's files over HTTP on localhost.
// Start: java -cp target/classes stubs/BramevioUpdaterServer.java RELEASE_FOLDER
// The folder holds versions.properties (updater, bramevio, jvm), bramevio-<build>.jar and jvm-<build>-<platform>.tar.gz.

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;
import moe.bramevio.main.java.updater.BramevioRemoteManager;
import moe.bramevio.main.java.updater.BramevioUpdaterServerInterface;

public class BramevioUpdaterServer implements BramevioUpdaterServerInterface {

    /** Held here so that the exported server isn't collected. */
    private static BramevioUpdaterServer server;

    private final File release;
    private final String base;

    BramevioUpdaterServer(File release, String base) {
        this.release = release;
        this.base = base;
    }

    public static void main(String[] args) throws Exception {
        File release = new File(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            File file = new File(release, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        http.start();

        System.setProperty("java.rmi.server.hostname", "localhost");
        server = new BramevioUpdaterServer(release, "http://localhost:" + http.getAddress().getPort() + "/");
        Registry registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        registry.bind(BramevioRemoteManager.SERVER_NAME, UnicastRemoteObject.exportObject(server, 0));
        System.out.println("Bramevio update server ready, serving " + release.getAbsolutePath());
    }

    private String version(String part) {
        Properties versions = new Properties();
        try (Reader reader = new FileReader(new File(release, "versions.properties"))) {
            versions.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return versions.getProperty(part);
    }

    public String getCurrentUpdaterVersion() {
        return version("updater");
    }

    public String getCurrentBramevioVersion() {
        return version("bramevio");
    }

    public String getCurrentJvmVersion() {
        return version("jvm");
    }

    public String getBramevioDownloadLink(int build) {
        return base + "bramevio-" + build + ".jar";
    }

    public String getJvmDownloadLink(int build) {
        return base + "jvm-" + build + "-REPLACE.tar.gz";
    }
}
