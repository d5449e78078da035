package view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import license.MetadataTable;

class WatchTest {

    @TempDir
    Path dir;

    private final Path sync = Cli.installDir().resolve("sync.properties");
    private byte[] shippedSync;

    @AfterEach
    void stop() throws Exception {
        if (MetaCleanCL.watchTable != null) {
            MetaCleanCL.watchTable.monitor.stop();
            MetaCleanCL.watchTable = null;
        }
        if (shippedSync != null) {
            Files.write(sync, shippedSync);
        }
    }

    /** Waits, at most ten poll intervals, until the file's view no longer holds the text. */
    private String viewWithout(Path file, String text) throws Exception {
        String view = "";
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
        Cli.run("-watchDir", Cli.path(watched), "-type", "pdf,docx", "-metadata", "remove", "-preprocess", "true");
        assertTrue(Cli.run("-f", Cli.path(before), "-metadata", "view").contains("The file has no metadata"));
        Path source = Samples.pdf(dir.resolve("a.pdf"), "Dropped", "Bob");
        Path dropped = Files.copy(source, watched.resolve("a.pdf"), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(viewWithout(dropped, "Dropped").contains("The file has no metadata"));
        long written = Files.getLastModifiedTime(dropped).toMillis();
        Thread.sleep(3 * MetadataTable.POLL_INTERVAL_MILLIS);
        assertTrue(written == Files.getLastModifiedTime(dropped).toMillis(), "taken again");
        assertTrue(Cli.run("-watchDir", Cli.path(dir.resolve("nowhere")), "-type", "pdf", "-metadata", "remove").contains("NoSuchFileException"));
    }

    @Test
    void syncWatchesItsFoldersWithTheirTemplateAndLog() throws Exception {
        Path watched = Files.createDirectories(dir.resolve("synced"));
        shippedSync = Files.readAllBytes(sync);
        Cli.write(sync, "directory1=" + watched + "\nfileTypes1=pdf\nrecursive1=no\nmetadataAction1=template-1\nenabled1=yes\nlogFile=" + dir.resolve("sync.log") + "\n");
        assertFalse(Cli.run("-watchDir", "sync").contains("Processed"));
        Path dropped = Files.copy(Samples.pdf(dir.resolve("a.pdf"), "Dropped", "Bob"), watched.resolve("a.pdf"));
        Path log = dir.resolve("sync_0.log");
        for (int i = 0; i < 20 && !Files.readString(log).contains("Processed file"); i++) {
            Thread.sleep(MetadataTable.POLL_INTERVAL_MILLIS / 2);
        }
        assertTrue(Files.readString(log).contains("Processed file: " + dropped + " :::: Successful"));
        String view = Cli.run("-f", Cli.path(dropped), "-metadata", "view");
        assertTrue(view.contains("Title: Public document") && view.contains("Author: MetaClean"), view);
    }
}
