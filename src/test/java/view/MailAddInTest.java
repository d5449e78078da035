/*
 * Checks that mailing files through the add-in command line leaves the given files unchanged and
 * writes cleaned copies into a fixed folder under APPDATA. It then views both copies and one
 * untouched original in a single run so the counts can tell them apart.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The add-in's command line; the build sets APPDATA for the tests. */
class MailAddInTest {

    @TempDir
    Path dir;

    @Test
    void addInGetsCleanedCopiesInItsFolder() throws Exception {
        Path docx = Samples.docx(dir.resolve("a.docx"), "Docx title", "Bob");
        Path pdf = Samples.pdf(dir.resolve("b.pdf"), "Pdf title", "Ann");
        byte[] original = Files.readAllBytes(docx);
        Cli.run("-mailFiles", Cli.path(docx), Cli.path(pdf), "-metadata", "remove", "-outlookApp");
        Path copies = Paths.get(System.getenv("APPDATA"), "Microsoft", "NCLDApp", "v2.1.298");
        // The docx handed to the add-in must stay byte for byte the same, so only its copy is
        // cleaned.
        assertArrayEquals(original, Files.readAllBytes(docx));
        String view = Cli.run("-f", Cli.path(copies.resolve("a.docx")), Cli.path(copies.resolve("b.pdf")), Cli.path(pdf), "-metadata", "view");
        // Splitting with limit -1 keeps trailing empty parts, so n matches give n + 1 parts;
        // exactly 2 means both copies are clean while the original PDF still shows its title.
        assertEquals(2, view.split("The file has no metadata", -1).length - 1, view);
        assertTrue(view.contains("Title: Pdf title"), view);
        assertEquals("v.5.2.1", Cli.run("-v", "-outlookApp").trim());
    }
}
