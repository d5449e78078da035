/*
 * Checks folder watching, both a folder named on the command line and the folders listed in the
 * install folder's sync.properties, each with its own action, and for sync a log. Before any test
 * the activation key beside the license classes is replaced with one that asks for earlier
 * metadata to be recorded in a temporary file, and the shipped key is put back after all tests.
 * After each test the watch started through the command line is stopped through a static field and
 * sync.properties is restored. Waits are measured in the watch table's poll interval.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import license.LicenseManager;
import license.MetadataTable;

class WatchTest {

    @TempDir
    Path dir;

    static Path key, recorded;
    static byte[] shippedKey;

    private final Path sync = Cli.installDir().resolve("sync.properties");
    private byte[] shippedSync;

    @BeforeAll
    static void recordProcessedMetadata() throws Exception {
        // Set before MetaCleanCL loads, since its licence reads activation.key once
        key = Paths.get(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("activation/activation.key");
        shippedKey = Files.readAllBytes(key);
        recorded = Files.createTempFile("processed", ".log");
        // prevMetadataSave=yes with a log path makes processed files' earlier metadata go to the
        // temporary file that the sync test reads.
        Files.write(key, ("activationCode=\nprevMetadataSave=yes\nprevMetadataLogFile=" + recorded + "\n").getBytes());
    }

    @AfterAll
    static void shippedKey() throws Exception {
        Files.write(key, shippedKey);
        Files.delete(recorded);
    }

    @AfterEach
    void stop() throws Exception {
        // A watch goes on polling after Cli.run returns, so it must be stopped and the field
        // cleared, or the next test would run beside the old watch.
        if (MetaCleanCL.watchTable != null) {
            MetaCleanCL.watchTable.monitor.stop();
            MetaCleanCL.watchTable = null;
        }
        // Only the sync test sets shippedSync, so the other tests leave the installed file as it
        // is.
        if (shippedSync != null) {
            Files.write(sync, shippedSync);
        }
    }

    /** Waits, at most ten poll intervals, until the file's view no longer holds the text. */
    private String viewWithout(Path file, String text) throws Exception {
        String view = "";
        // Each try sleeps half an interval, and the empty check forces at least one view; if the
        // text never goes, the last view is returned and the caller's assertion fails.
        for (int i = 0; i < 20 && (view.isEmpty() || view.contains(text)); i++) {
            Thread.sleep(MetadataTable.POLL_INTERVAL_MILLIS / 2);
            view = Cli.run("-f", Cli.path(file), "-metadata", "view");
        }
        return view;
    }

    @Test
    void watchedFolderCleansNewFilesOnce() throws Exception {
        Path watched = Files.createDirectories(dir.resolve("watched"));
        Path before = Samples.docx(watched.resolve("before.docx"), "Already there", "Ann");
        // With -preprocess true, files already in the folder are cleaned when the watch starts, so
        // before.docx is checked at once with no waiting.
        Cli.run("-watchDir", Cli.path(watched), "-type", "pdf,docx", "-metadata", "remove", "-preprocess", "true");
        assertTrue(Cli.run("-f", Cli.path(before), "-metadata", "view").contains("The file has no metadata"));
        Path source = Samples.pdf(dir.resolve("a.pdf"), "Dropped", "Bob");
        Path dropped = Files.copy(source, watched.resolve("a.pdf"), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(viewWithout(dropped, "Dropped").contains("The file has no metadata"));
        // The modification time must stay the same over three poll intervals; any change would
        // mean the cleaned file was taken again.
        long written = Files.getLastModifiedTime(dropped).toMillis();
        Thread.sleep(3 * MetadataTable.POLL_INTERVAL_MILLIS);
        assertTrue(written == Files.getLastModifiedTime(dropped).toMillis(), "taken again");
        // Watching a folder that does not exist must return output naming NoSuchFileException.
        assertTrue(Cli.run("-watchDir", Cli.path(dir.resolve("nowhere")), "-type", "pdf", "-metadata", "remove").contains("NoSuchFileException"));
    }

    @Test
    void syncWatchesItsFoldersWithTheirTemplateAndLog() throws Exception {
        Path watched = Files.createDirectories(dir.resolve("synced"));
        Path photos = Files.createDirectories(dir.resolve("photos"));
        shippedSync = Files.readAllBytes(sync);
        // Three numbered entries: a missing folder, which is expected only to be logged; a PDF
        // folder cleaned with template-1; and a photo folder with type list mm, where the JPEG
        // dropped in is expected to be processed. The log name gets _0 before its extension.
        Cli.write(sync, "directory1=" + dir.resolve("missing") + "\nfileTypes1=pdf\nrecursive1=no\nmetadataAction1=remove\nenabled1=yes\n"
                + "directory2=" + watched + "\nfileTypes2=pdf\nrecursive2=no\nmetadataAction2=template-1\nenabled2=yes\n"
                + "directory3=" + photos + "\nfileTypes3=mm\nrecursive3=no\nmetadataAction3=remove\nenabled3=yes\nlogFile=" + dir.resolve("sync.log") + "\n");
        // Per-file lines go to the sync log, so the returned text must hold none.
        assertFalse(Cli.run("-watchDir", "sync").contains("Processed"));
        Path log = dir.resolve("sync_0.log");
        assertTrue(Files.readString(log).contains("The file does not exist: " + dir.resolve("missing")));
        Path dropped = Files.copy(Samples.pdf(dir.resolve("a.pdf"), "Dropped", "Bob"), watched.resolve("a.pdf"));
        Path photo = Files.copy(Samples.photo(dir.resolve("a.jpg"), "Ann Photographer"), photos.resolve("a.jpg"));
        // Waits up to twenty half intervals until the log holds two Processed file lines, that is,
        // three parts after splitting.
        for (int i = 0; i < 20 && Files.readString(log).split("Processed file", -1).length < 3; i++) {
            Thread.sleep(MetadataTable.POLL_INTERVAL_MILLIS / 2);
        }
        assertTrue(Files.readString(log).contains("Processed file: " + dropped + " :::: Successful"));
        String view = Cli.run("-f", Cli.path(dropped), "-metadata", "view");
        // This test writes no template-1 file, so the expected values come from one already in the
        // install folder.
        assertTrue(view.contains("Title: Public document") && view.contains("Author: MetaClean"), view);
        // prevMetadataSave=yes: the photo's tags are recorded as they were before the remove
        assertTrue(Files.readString(recorded).contains(photo + "\tFile FileType=JPEG") && Files.readString(recorded).contains("IFD0 Artist=Ann Photographer"));
    }
}
