/*
 * Keeps a local install of the Bramevio application and its Java runtime current, then starts it.
 * start builds a small progress window and runs a background task that calls the other methods in
 * order: open the local H2 settings database, connect to the remote manager, compare the updater,
 * application and JVM build numbers, download whatever is older, and finally call launchBramevio.
 * Build numbers are always the integer after the last underscore of a version string. The download
 * and stream fields are shared by both downloads in the task. launchBramevio ends the process, so
 * any path that calls it never returns to the task.
 */
package moe.bramevio.main.java;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.ConnectException;
import java.rmi.UnmarshalException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import moe.bramevio.main.java.updater.BramevioRemoteManager;
import moe.bramevio.main.java.updater.BramevioUpdaterServerInterface;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;

public class Main extends Application {

    private Stage stage;

    private Connection conn;
    /**
     * Stays false when the database file is absent, which makes both version checks report an
     * update so a fresh install downloads everything.
     */
    private boolean connected = false;
    private File databaseFile;

    private Scene scene;
    private BorderPane root;
    private VBox progressBox;
    private ProgressBar progressBar;
    private Label progressLabel;

    private Task<Void> task;

    private String downloadLink;
    private URL downloadUrl;
    private HttpURLConnection downloadUrlConn;
    private BufferedInputStream in;
    private FileOutputStream out;
    /**
     * Filled from getContentLength, which is -1 when the server sends no length; the progress bar
     * then receives a negative total.
     */
    private int totalBytes;
    private int len;
    /**
     * Starts at 0 for the first download and is reset by hand before the JVM download, because
     * both loops add to this one field.
     */
    private int bytesRead = 0;
    /**
     * Read buffer shared by both download loops, so at most 1024 bytes are copied per iteration.
     */
    byte data[] = new byte[1024];

    private String remoteBramevioVersion = null;
    /**
     * Stays -1 until checkBramevioVersion asks the server.
     */
    private int remoteBramevioBuild = -1;
    private File bramevioFolder;
    private File bramevioJarFile;

    private String remoteJvmVersion;
    private int remoteJvmBuild = -1;
    private File jvmFolder;
    private File jvmFile;
    private Archiver unarchiver;
    private String platform;

    private String jrePath;
    private String bramevioPath;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage inStage) {

        // These RMI properties and the security manager must be in place before
        // BramevioRemoteManager connects, since the policy and codebase are read when remote
        // classes are loaded.
        System.setProperty("java.security.policy", Main.class.getResource("/moe/bramevio/main/resources/bramevio-updater.policy").toString());
        System.setProperty("java.rmi.server.useCodebaseOnly", "true");
        System.setProperty("java.rmi.server.codebase", BramevioUpdaterServerInterface.class.getProtectionDomain().getCodeSource().getLocation().toString());
        System.setSecurityManager(new SecurityManager());

        this.stage = inStage;

        progressBar = new ProgressBar();
        progressLabel = new Label();
        progressLabel.setWrapText(true);
        progressBox = new VBox();
        progressBox.setId("progress-box");
        progressBox.getChildren().addAll(progressBar, progressLabel);
        progressBox.setSpacing(10);
        progressBox.setPadding(new Insets(20));
        progressBox.setAlignment(Pos.CENTER);

        // The transparent fill together with the transparent stage style leaves only the
        // CSS-styled progress box visible; initStyle has to run before the stage is shown.
        scene = new Scene(progressBox, 350, 150);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add("/moe/bramevio/main/resources/css/bramevio-updater.css");
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.initStyle(StageStyle.TRANSPARENT);

        task = new Task<Void>() {
            @Override
            protected Void call() {

                connectToDatabase();

                connectToServer();

                if (checkUpdaterVersion()) {
                    Platform.runLater(() -> progressLabel.setText("The updater is out of date, Bramevio will try to update it, otherwise please manually download the new one"));
                    // launchBramevio calls System.exit, so when the updater is outdated the app
                    // and JVM checks below never run and the current local install is started.
                    launchBramevio();
                }

                Platform.runLater(() -> progressLabel.setText("Checking for new Bramevio version"));

                if (checkBramevioVersion()) {

                    System.out.println(remoteBramevioVersion);
                    System.out.println(remoteBramevioBuild);

                    downloadLink = BramevioRemoteManager.INSTANCE.getBramevioDownloadLink(remoteBramevioBuild);

                    Platform.runLater(() -> progressLabel.setText("Downloading new Bramevio version: " + remoteBramevioVersion));


                    try {
                        bramevioFolder = new File("bramevio/app/");

                        if (!bramevioFolder.exists()) {
                            bramevioFolder.mkdirs();
                        }

                        bramevioJarFile = new File("bramevio/app/bramevio.jar");
                        // Bytes go to a .part file first so the existing bramevio.jar is only
                        // replaced after a complete download.
                        File downloadFile = new File("bramevio/app/bramevio.jar.part");

                        System.out.println(downloadLink);
                        downloadUrl = new URL(downloadLink);
                        downloadUrlConn = (HttpURLConnection) downloadUrl.openConnection();
                        totalBytes = downloadUrlConn.getContentLength();
                        in = new BufferedInputStream(downloadUrl.openStream());
                        out = new FileOutputStream(downloadFile);
                        while ((len = in.read(data)) != -1) {
                            out.write(data, 0, len);
                            bytesRead = bytesRead + len;
                            // Example: with a 2048-byte body, two full reads give 1024/2048 and
                            // then 2048/2048.
                            updateProgress(bytesRead, totalBytes);
                        }
                        out.close();
                        in.close();
                        // A short stream throws here, which skips the move below and leaves the
                        // previous jar in place.
                        if (bytesRead < totalBytes) {
                            throw new IOException("The download of Bramevio ended early");
                        }
                        Files.move(downloadFile.toPath(), bramevioJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception e) {
                        // The streams may still be open if the failure happened mid-copy; closing
                        // quietly avoids a second exception inside this handler.
                        IOUtils.closeQuietly(in, out);
                        e.printStackTrace();
                    }
                }


                Platform.runLater(() -> progressLabel.setText("Checking for new JVM version"));

                if (checkJvmVersion()) {
                    downloadLink = BramevioRemoteManager.INSTANCE.getJvmDownloadLink(remoteJvmBuild);
                    platform = System.getProperty("os.name");

                    if (platform.startsWith("Windows")) {
                        // The link holds a REPLACE placeholder for the OS name; on any OS other
                        // than Windows or Linux it is used unchanged.
                        downloadLink = downloadLink.replace("REPLACE", "windows");
                    } else if (platform.startsWith("Linux")) {
                        downloadLink = downloadLink.replace("REPLACE", "linux");
                    }

                    System.out.println(remoteJvmVersion);
                    System.out.println(remoteJvmBuild);
                    System.out.println(downloadLink);

                    Platform.runLater(() -> progressLabel.setText("Downloading new JVM: " + remoteJvmVersion));

                    try {
                        jvmFolder = new File("bramevio/jvm/");
                        if (!jvmFolder.exists()) {
                            jvmFolder.mkdirs();
                        }

                        jvmFile = new File("bramevio/jvm.tar.gz");

                        downloadUrl = new URL(downloadLink);
                        downloadUrlConn = (HttpURLConnection) downloadUrl.openConnection();
                        downloadUrlConn.setRequestProperty("Cookie", "oraclelicense=accept-securebackup-cookie");
                        downloadUrlConn.connect();
                        // Follow redirects by hand so every hop keeps the license cookie
                        while (downloadUrlConn.getHeaderFields().containsKey("Location")) {
                            downloadUrl = new URL(downloadUrlConn.getHeaderField("Location"));
                            downloadUrlConn = (HttpURLConnection) downloadUrl.openConnection();
                            downloadUrlConn.setRequestProperty("Cookie", "oraclelicense=accept-securebackup-cookie");
                            downloadUrlConn.connect();
                        }
                        // Length and stream come from the last connection in the redirect chain,
                        // not from the original link.
                        totalBytes = downloadUrlConn.getContentLength();
                        bytesRead = 0;

                        in = new BufferedInputStream(downloadUrlConn.getInputStream());
                        out = new FileOutputStream(jvmFile);
                        while ((len = in.read(data)) != -1) {
                            out.write(data, 0, len);
                            bytesRead = bytesRead + len;
                            updateProgress(bytesRead, totalBytes);
                        }
                        out.close();
                        in.close();

                        Platform.runLater(() -> progressLabel.setText("Extracting new JVM"));
                        // A negative work value puts the bar into its indeterminate state while
                        // extraction runs, since its progress cannot be measured.
                        updateProgress(-1, 1);
                        unarchiver = ArchiverFactory.createArchiver("tar", "gz");
                        // Extraction targets the parent folder, bramevio/, because the archive is
                        // expected to unpack into its own top-level folder rather than straight
                        // into bramevio/jvm.
                        unarchiver.extract(jvmFile, jvmFolder.getParentFile());
                        // The old runtime is emptied only after the new archive has been
                        // downloaded and unpacked, so a failed download keeps the previous JVM.
                        FileUtils.cleanDirectory(jvmFolder);

                        // Move the contents of the extracted jre folder into bramevio/jvm
                        File jreFolder = new File("bramevio/jre" + remoteJvmVersion);
                        // listFiles returns null when the expected jre folder does not exist; the
                        // resulting exception lands in the catch below.
                        for (File f : jreFolder.listFiles()) {
                            if (f.isFile()) {
                                FileUtils.moveFile(f, new File("bramevio/jvm/" + f.getName()));
                            } else if (f.isDirectory()) {
                                FileUtils.moveDirectory(f, new File("bramevio/jvm/" + f.getName()));
                            }
                        }

                        jreFolder.delete();
                        jvmFile.delete();

                    } catch (Exception e) {
                        IOUtils.closeQuietly(in, out);
                        e.printStackTrace();
                    }

                }

                // Reached on every path that did not exit earlier, including after failed
                // downloads, so whatever is on disk is started.
                launchBramevio();

                return null;
            }
        };

        progressBar.progressProperty().bind(task.progressProperty());

        stage.show();

        new Thread(task).start();

    }

    /**
     * Relative paths resolve against the working directory, so the updater must be started from
     * the folder holding bramevio/.
     */
    private void connectToDatabase() {
        databaseFile = new File("bramevio/app/bramevio.h2.db");


        if (!databaseFile.exists()) {
            // No database means a first install; connected stays false and the checks fall back to
            // updating.
            return;
        }

        try {
            Class.forName("org.h2.Driver");
            conn = DriverManager.getConnection("jdbc:h2:bramevio/app/bramevio", "sa", "");
            connected = true;
        } catch (Exception e) {
            // An open failure is treated as the application holding the database; the message
            // stays up for three seconds before the updater exits without launching anything.
            Platform.runLater(() -> progressLabel.setText("Couldn't connect to database, is Bramevio already open?"));
            e.printStackTrace();
            try {
                Thread.sleep(3000);
            } catch (Exception x) {
                e.printStackTrace();
            }
            System.exit(0);
        }
    }

    private void connectToServer() {
        try {
            BramevioRemoteManager.INSTANCE.connect();
        } catch (ConnectException x) {
            System.out.println("Could not connect to RMI server");
            x.printStackTrace();
            Platform.runLater(() -> progressLabel.setText("Could not connect to the Bramevio server"));
            launchBramevio();
        } catch (Exception e) {
            System.out.println(e.getCause());
            // An UnmarshalException cause is only logged and the task continues to
            // checkUpdaterVersion.
            if (e.getCause() instanceof UnmarshalException) {
                System.out.println("Updater out of date");
            } else {
                System.out.println("Unexpected error occurred");
                e.printStackTrace();
                Platform.runLater(() -> progressLabel.setText("Unexepcted error occurred"));
            }
        }
    }

    private void launchBramevio() {

        jrePath = "bramevio/jvm/bin/java";
        bramevioPath = "bramevio/app/bramevio.jar";
        // The extracted binary may lack the execute bit on Linux, so it is set before exec.
        new File(jrePath).setExecutable(true);


        try {
            Thread.sleep(2000);
            Platform.runLater(() -> progressLabel.setText("Launching Bramevio"));
            Thread.sleep(2000);
            // Both remote version strings are passed as arguments; String.valueOf turns a version
            // that was never fetched into the text "null".
            Runtime.getRuntime().exec(new String[]{jrePath, "-jar", bramevioPath, String.valueOf(remoteBramevioVersion), String.valueOf(remoteJvmVersion)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exits whether or not exec succeeded; the started application runs as a separate process.
        System.exit(0);
    }

    private boolean checkBramevioVersion() {
        int localBuild = -1;

        remoteBramevioVersion = BramevioRemoteManager.INSTANCE.getRemoteBramevioVersion();
        // Example: for a version ending in "_15", lastIndexOf finds the final underscore and the
        // build parsed is 15.
        remoteBramevioBuild = Integer.parseInt(remoteBramevioVersion.substring(remoteBramevioVersion.lastIndexOf("_") + 1));

        if (!connected) {
            return true;
        }

        try {
            PreparedStatement ps = conn.prepareStatement("SELECT value FROM Settings WHERE setting=?");
            ps.setString(1, "bramevio_version");
            ResultSet rs = ps.executeQuery();
            // A missing bramevio_version row makes getString fail, and the catch then reports an
            // update.
            rs.next();
            String localVersion = rs.getString("value");
            localBuild = Integer.parseInt(localVersion.substring(localVersion.lastIndexOf("_") + 1));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // Only a strictly higher remote build triggers a download; equal builds count as current.
        return localBuild < remoteBramevioBuild;
    }

    private boolean checkJvmVersion() {
        int localBuild = -1;

        remoteJvmVersion = BramevioRemoteManager.INSTANCE.getRemoteJvmVersion();
        // Parsed before the connected check so remoteJvmBuild is set for the download link even on
        // a fresh install.
        remoteJvmBuild = Integer.parseInt(remoteJvmVersion.substring(remoteJvmVersion.lastIndexOf("_") + 1));

        if (!connected) {
            return true;
        }

        try {
            PreparedStatement ps = conn.prepareStatement("SELECT value FROM Settings WHERE setting=?");
            ps.setString(1, "jvm_version");
            ResultSet rs = ps.executeQuery();
            rs.next();
            String localVersion = rs.getString("value");
            localBuild = Integer.parseInt(localVersion.substring(localVersion.lastIndexOf("_") + 1));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // Same rule as the application check, read from the jvm_version row instead.
        return localBuild < remoteJvmBuild;
    }

    private boolean checkUpdaterVersion() {

        String remoteUpdaterVersion = BramevioRemoteManager.INSTANCE.getCurrentUpdaterVersion();

        // VERSION "0.0.1_1" yields local build 1; any remote updater build above 1 marks this
        // updater as outdated.
        int localBuild = Integer.parseInt(VERSION.substring(VERSION.lastIndexOf("_") + 1));
        int remoteBuild = Integer.parseInt(remoteUpdaterVersion.substring(remoteUpdaterVersion.lastIndexOf("_") + 1));

        return localBuild < remoteBuild;
    }

    /**
     * Only the part after the last underscore takes part in the version comparison.
     */
    private final static String VERSION = "0.0.1_1";
    private final static boolean DEV = false;
}
