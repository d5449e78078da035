/*
 * Runs the program against a separate dashboard server process that listens on a free loopback
 * port and serves a temporary folder, with the install's activation.key rewritten first. Methods
 * run by @Order: the first two need the server, and the third stops it to test the failure paths.
 * The static fields carry the key path, its shipped bytes, the served folder, the log path and the
 * process between the lifecycle methods and the tests; stopDashboard restores the key and deletes
 * the log and any MetaCleanCL.jar left by the update test.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import license.LicenseManager;

/**
 * Runs against the dashboard stand-in, stubs/DashboardServer.java, started on a free loopback port,
 * with an install that records the processed metadata and protects custom properties.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DashboardTest {

    static Path key, folder, log;
    static byte[] shippedKey;
    static Process dashboard;

    @TempDir
    Path dir;

    @BeforeAll
    static void startDashboard() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        folder = Files.createTempDirectory("dashboard");
        // Starts the server with the same java command as this JVM, or plain java when that is
        // unknown, in single-file source mode with the port and folder as arguments; its output is
        // discarded.
        dashboard = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/DashboardServer.java", Integer.toString(port), folder.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 60 times, 500 ms apart, about 30 seconds, until a connection succeeds; if
        // none does, the loop ends and the tests run anyway.
        for (int i = 0; i < 60; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException starting) {
                Thread.sleep(500);
            }
        }
        // Set before MetaCleanCL loads, since its licence reads activation.key once
        Path install = Paths.get(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The install is where LicenseManager's classes were loaded from; the log sits beside the
        // activation folder.
        key = install.resolve("activation/activation.key");
        log = install.resolve("preProcessedMetadataValues.log");
        shippedKey = Files.readAllBytes(key);
        Files.write(key, ("activationCode=\nurlDashboardServer=http://127.0.0.1:" + port + "\nprevMetadataSave=yes\nprotectCustomProperties=yes\n").getBytes());
    }

    @AfterAll
    static void stopDashboard() throws Exception {
        dashboard.destroy();
        Files.write(key, shippedKey);
        Files.deleteIfExists(log);
        Files.deleteIfExists(key.getParent().getParent().resolve("MetaCleanCL.jar"));
    }

    @Test
    @Order(1)
    void processedMetadataIsRecordedAndSent() throws Exception {
        Path pdf = Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann");
        // Two files after one -f, cleaned in one run: the log gets the PDF as path, tab and
        // key=value pairs, and the photo's tags as group, tag and value.
        Cli.run("-f", Cli.path(pdf), Cli.path(Samples.photo(dir.resolve("a.jpg"), "Ann Photographer")), "-metadata", "remove");
        String recorded = Files.readString(log);
        assertTrue(recorded.contains(dir.resolve("a.pdf") + "\ttitle=Pdf title; author=Ann;"), recorded);
        assertTrue(recorded.contains("IFD0 Artist=Ann Photographer") && recorded.contains("XMP-dc Title=Sunset"), recorded);
        // protectCustomProperties=yes: the PDF keeps its custom property and nothing else
        String separator = System.lineSeparator();
        assertTrue(Cli.run("-f", Cli.path(pdf), "-metadata", "view").endsWith("-" + separator + "Custom properties: {project=apollo}" + separator));
        // Sending uploads the log and deletes it; the server keeps it as a file under its metadata
        // folder.
        assertTrue(Cli.run("-sendMetadata").contains("Metadata sent to the dashboard"));
        assertFalse(Files.exists(log));
        try (Stream<Path> sent = Files.list(folder.resolve("metadata"))) {
            assertTrue(Files.readString(sent.findFirst().get()).contains("title=Pdf title"));
        }
    }

    @Test
    @Order(2)
    void updateReplacesTheJarWithANewerVersion() throws Exception {
        Files.write(folder.resolve("MetaCleanCL-3.6.0.jar"), new byte[]{1});
        // A served jar of the same version is not an update.
        assertTrue(Cli.run("-updateMetaClean").contains("MetaCleanCL v.3.6.0 is up to date"));
        byte[] newer = "the newer jar".getBytes();
        // 3.10.0 must count as newer than 3.6.0, which a text comparison would miss since 1 sorts
        // before 6.
        Files.write(folder.resolve("MetaCleanCL-3.10.0.jar"), newer);
        assertTrue(Cli.run("-updateMetaClean").contains("MetaCleanCL updated from v.3.6.0 to v.3.10.0"));
        // The new jar lands in the install folder, two levels above activation.key, with exactly
        // the served bytes.
        assertArrayEquals(newer, Files.readAllBytes(key.getParent().getParent().resolve("MetaCleanCL.jar")));
    }

    @Test
    @Order(3)
    void dashboardDownKeepsTheLog() throws Exception {
        dashboard.destroy();
        // Waiting for the process to end makes sure the port is closed before the next run.
        dashboard.waitFor();
        // Removal still works offline and adds the DOCX to the log.
        Cli.run("-f", Cli.path(Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob")), "-metadata", "remove");
        // A failed send leaves the log in place.
        assertTrue(Cli.run("-sendMetadata").contains("Error sending the metadata to the dashboard server"));
        assertTrue(Files.readString(log).contains("title=Docx title"));
        assertTrue(Cli.run("-updateMetaClean").contains("An error occurred while updating MetaClean"));
    }
}
