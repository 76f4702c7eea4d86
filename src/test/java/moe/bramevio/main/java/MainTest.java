/*
 * Runs the updater's Main in its own JVM, with a temporary working folder, and checks what it
 * leaves on disk and how it starts Bramevio. Before each test a release folder gets a random jar
 * and a tarred fake JRE. A test may then add an installed JVM, an H2 settings database and an
 * update server process reached over RMI, and it reads the updater's log. The fake bin/java writes
 * its arguments to work/started, which started() polls to see whether and how Bramevio was
 * launched. stopServer kills any server process after each test.
 */
package moe.bramevio.main.java;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rauschig.jarchivelib.ArchiverFactory;

import com.sun.net.httpserver.HttpServer;

import moe.bramevio.main.java.updater.BramevioRemoteManager;
import moe.bramevio.main.java.updater.BramevioUpdaterServerInterface;

/** Runs the updater as its users do, in a working folder of its own, against the update server's stand-in. */
class MainTest {

    /**
     * The test JVM's own launcher, reused for the server and updater processes.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * JUnit gives each test new, empty release and work folders, so nothing carries over between
     * tests; work is the updater's current directory, so its relative bramevio paths land here.
     */
    @TempDir
    Path release;
    @TempDir
    Path work;

    /**
     * Refilled with random bytes before each test, so a byte-for-byte match proves the jar was
     * downloaded in this run.
     */
    private final byte[] jar = new byte[300_000];
    private Path jvm;
    private Process server;

    @BeforeEach
    void makeRelease() throws Exception {
        new Random().nextBytes(jar);
        Files.write(release.resolve("bramevio-5.jar"), jar);
        Path jre = release.resolve("jre/jre1.8.0_45");
        writeJava(jre);
        Files.writeString(jre.resolve("release"), "JAVA_VERSION=1.8.0_45");
        Files.createDirectories(jre.resolve("lib"));
        Files.writeString(jre.resolve("lib/rt.jar"), "classes");
        // jarchivelib adds the .tar.gz extension, giving jvm-45-linux.tar.gz, the file the
        // server's JVM link names for build 45 once linux replaces REPLACE; archiving the parent
        // makes jre1.8.0_45 the archive's top folder.
        ArchiverFactory.createArchiver("tar", "gz").create("jvm-45-linux", release.toFile(), jre.getParent().toFile());
        jvm = work.resolve("bramevio/jvm");
    }

    @AfterEach
    void stopServer() throws Exception {
        // Null for tests that never call serve.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void firstRunDownloadsBramevioAndTheJvmThenStartsThem() throws Exception {
        // With no database and no installed files, everything must be downloaded; 0.0.1_1 is the
        // updater version that the other tests also treat as current.
        serve("0.0.1_1");
        String log = runUpdater();

        assertArrayEquals(jar, Files.readAllBytes(work.resolve("bramevio/app/bramevio.jar")));
        assertTrue(Files.isRegularFile(jvm.resolve("release")) && Files.isRegularFile(jvm.resolve("lib/rt.jar")));
        // Neither the tarball nor the extracted jre1.8.0_45 folder may remain once the JRE is in
        // bramevio/jvm.
        assertFalse(Files.exists(work.resolve("bramevio/jvm.tar.gz")) || Files.exists(work.resolve("bramevio/jre1.8.0_45")));
        // started() only sees this if bin/java ran with work as its directory, since the script
        // writes to the relative path started.
        assertEquals("-jar bramevio/app/bramevio.jar 1.0_5 1.8.0_45", started(10));
        assertFalse(log.contains("not found"), log);
    }

    @Test
    void olderBramevioIsDownloadedAndTheInstalledJvmKept() throws Exception {
        // Creates the database (Bramevio 1.0_4, JVM 1.8.0_45) and closes it at once so the updater
        // can open it; it also creates bramevio/app, which the next write relies on.
        database().close();
        Files.writeString(work.resolve("bramevio/app/bramevio.jar"), "installed");
        writeJava(jvm);
        serve("0.0.1_1");
        runUpdater();

        assertArrayEquals(jar, Files.readAllBytes(work.resolve("bramevio/app/bramevio.jar")));
        // writeJava makes no release file, so its absence shows the archive was not unpacked over
        // the matching installed JVM.
        assertFalse(Files.exists(jvm.resolve("release")));
        assertEquals("-jar bramevio/app/bramevio.jar 1.0_5 1.8.0_45", started(10));
    }

    @Test
    void outdatedUpdaterStartsTheInstalledBramevio() throws Exception {
        writeJava(jvm);
        serve("0.0.1_2");
        runUpdater();

        // No jar is installed, so its absence proves nothing was fetched, and only the start of
        // the launch line is checked.
        assertFalse(Files.exists(work.resolve("bramevio/app/bramevio.jar")));
        assertTrue(started(10).startsWith("-jar bramevio/app/bramevio.jar"));
    }

    @Test
    void withNoServerTheInstalledBramevioStarts() throws Exception {
        writeJava(jvm);
        String log = runUpdater();

        // No serve call, so no registry is listening and connect fails.
        assertTrue(log.contains("Could not connect to RMI server"), log);
        assertFalse(Files.exists(work.resolve("bramevio/app/bramevio.jar")));
        assertTrue(started(10).startsWith("-jar bramevio/app/bramevio.jar"));
    }

    @Test
    void databaseInUseStopsTheUpdater() throws Exception {
        writeJava(jvm);
        serve("0.0.1_1");
        // H2's embedded mode locks the file while this connection is open, so the updater cannot
        // open it and is expected to quit without downloading or launching.
        try (Connection held = database()) {
            runUpdater();
        }

        assertFalse(Files.exists(work.resolve("bramevio/app/bramevio.jar")));
        // A short wait, since no launch is expected.
        assertNull(started(2));
    }

    @Test
    void downloadsCutOffMidwayKeepTheInstalledBramevioAndJvm() throws Exception {
        writeJava(jvm);
        Path installed = Files.createDirectories(work.resolve("bramevio/app")).resolve("bramevio.jar");
        Files.writeString(installed, "installed");
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            // Announces the full length but sends half and closes, so every download ends early.
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar, 0, jar.length / 2);
            exchange.close();
        });
        http.start();
        String base = "http://localhost:" + http.getAddress().getPort() + "/";
        BramevioUpdaterServerInterface cutting = new BramevioUpdaterServerInterface() {
            public String getCurrentUpdaterVersion() { return "0.0.1_1"; }
            public String getCurrentBramevioVersion() { return "1.0_5"; }
            public String getCurrentJvmVersion() { return "1.8.0_45"; }
            public String getBramevioDownloadLink(int build) { return base + "bramevio.jar"; }
            public String getJvmDownloadLink(int build) { return base + "jvm.tar.gz"; }
        };
        // Makes the exported object's remote reference point at localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");
        // This registry lives in the test JVM; unexporting it in finally frees the port for later
        // tests.
        Registry registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        registry.bind(BramevioRemoteManager.SERVER_NAME, UnicastRemoteObject.exportObject(cutting, 0));
        try {
            runUpdater();
        } finally {
            UnicastRemoteObject.unexportObject(cutting, true);
            UnicastRemoteObject.unexportObject(registry, true);
            http.stop(0);
        }

        // The truncated download must not replace the installed jar.
        assertArrayEquals("installed".getBytes(), Files.readAllBytes(installed));
        assertEquals("-jar bramevio/app/bramevio.jar 1.0_5 1.8.0_45", started(10));
    }

    /** A JVM whose bin/java writes the arguments it was started with to the file started. */
    private static void writeJava(Path home) throws Exception {
        Path java = Files.createDirectories(home.resolve("bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\necho \"$@\" > started\n");
        // The updater can only run the script if it is executable.
        java.toFile().setExecutable(true);
    }

    /** The installed Bramevio's database, one build behind the server's, with the server's JVM. */
    private Connection database() throws Exception {
        // H2 creates the database file, and the folders above it, on first connect.
        Connection conn = DriverManager.getConnection("jdbc:h2:" + work.resolve("bramevio/app/bramevio"), "sa", "");
        conn.createStatement().execute("CREATE TABLE Settings(setting VARCHAR(255), value VARCHAR(255))");
        PreparedStatement ps = conn.prepareStatement("INSERT INTO Settings VALUES (?, ?), (?, ?)");
        ps.setString(1, "bramevio_version");
        ps.setString(2, "1.0_4");
        ps.setString(3, "jvm_version");
        ps.setString(4, "1.8.0_45");
        ps.executeUpdate();
        // The caller owns the open connection and must close it.
        return conn;
    }

    private void serve(String updaterVersion) throws Exception {
        // bramevio 1.0_5 is one build past the database's 1.0_4, and jvm matches the database's
        // 1.8.0_45.
        Files.writeString(release.resolve("versions.properties"), "updater=" + updaterVersion + "\nbramevio=1.0_5\njvm=1.8.0_45\n");
        // The source-file launcher runs the server with the compiled main classes for the shared
        // interface; the relative paths assume the project root as working directory.
        server = new ProcessBuilder(JAVA, "-cp", "target/classes", "stubs/BramevioUpdaterServer.java", release.toString())
                .redirectErrorStream(true).start();
        // Blocks until the server's first line; stderr is merged, so a startup error appears here
        // and shows in the failed assertion.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("Bramevio update server ready"), line);
    }

    /** Runs Main with JavaFX on the module path, waits for it to exit by itself and gives what it printed. */
    private String runUpdater() throws Exception {
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // JavaFX jars go on the module path and every other entry on the class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (entry.contains("javafx-") ? modules : classes).add(entry);
        }
        File log = work.resolve("updater.log").toFile();
        Process updater = new ProcessBuilder(JAVA, "--module-path", String.join(File.pathSeparator, modules),
                "--add-modules", "javafx.controls", "-cp", String.join(File.pathSeparator, classes), Main.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        // Fails the test if the updater is still running after 60 seconds.
        assertTrue(updater.waitFor(60, SECONDS), "the updater exits by itself");
        return Files.readString(log.toPath());
    }

    /** The arguments that bin/java was started with, or null when it wasn't started within the given seconds. */
    private String started(int seconds) throws Exception {
        Path started = work.resolve("started");
        // Polls every 100 ms, so started(2) tries up to 20 times, about two seconds.
        for (int i = 0; i < seconds * 10 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        // trim drops the newline that echo adds.
        return Files.exists(started) ? Files.readString(started).trim() : null;
    }
}
