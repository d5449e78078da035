/*
 * Runs the command line over sample files of six formats to check removing metadata, applying a
 * template file, rejecting bad templates without touching files, writing to an output folder,
 * keeping signed PDFs, and sending per-file lines to a log. Each test builds its files through
 * Samples in a fresh temporary folder and judges results only from the text the command line
 * returns or from file bytes. The template lives in the install folder, which outlasts a test, so
 * it is deleted after every test.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoveTemplateTest {

    @TempDir
    Path dir;

    /**
     * The option template-7 is read from this file in the install folder; tests write it with
     * Cli.write, and dropTemplate removes it so a later test never finds a leftover template.
     */
    private final Path template = Cli.installDir().resolve("template-7.properties");

    @AfterEach
    void dropTemplate() throws Exception {
        Files.deleteIfExists(template);
    }

    /**
     * Maps bare names to the argument form Cli.path gives for those names inside the temporary
     * folder.
     */
    private String[] files(String... names) {
        return java.util.Arrays.stream(names).map(name -> Cli.path(dir.resolve(name))).toArray(String[]::new);
    }

    /**
     * Lays out "-f", then the files, then the options: for 3 files and 2 options the array has 6
     * slots, with files at 1 to 3 and options at 4 and 5.
     */
    private String run(String[] files, String... options) {
        String[] args = new String[files.length + options.length + 1];
        args[0] = "-f";
        System.arraycopy(files, 0, args, 1, files.length);
        System.arraycopy(options, 0, args, files.length + 1, options.length);
        return Cli.run(args);
    }

    private void makeAll() throws Exception {
        Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann");
        Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob");
        Samples.xls(dir.resolve("c.xls"), "Xls title", "Cid");
        Samples.odt(dir.resolve("d.odt"), "Odt title", "Dan");
        Samples.rtf(dir.resolve("e.rtf"), "Rtf title", "Eve");
        Samples.mp3(dir.resolve("f.mp3"), "Mp3 title", "Fay");
    }

    @Test
    void removeLeavesNoMetadataInAnyFormat() throws Exception {
        makeAll();
        // Files go in two batches of three, so each run must report exactly three successes and
        // three files without metadata; one run over all six would need other counts.
        for (String[] batch : new String[][]{files("a.pdf", "b.docx", "c.xls"), files("d.odt", "e.rtf", "f.mp3")}) {
            String out = run(batch, "-metadata", "remove");
            assertTrue(out.contains("Process summary:"), out);
            // The part count minus one is the number of times the text occurs.
            assertEquals(3, out.split("Successful", -1).length - 1, out);
            String view = run(batch, "-metadata", "view");
            assertEquals(3, view.split("The file has no metadata", -1).length - 1, view);
        }
    }

    @Test
    void templateSetsItsValues() throws Exception {
        makeAll();
        Cli.write(template, "title=Templated\nauthor=Tina\ncreationDate=2020-05-06 07:08:09\nproject=zeus\n");
        for (String[] batch : new String[][]{files("a.pdf", "b.docx", "c.xls"), files("d.odt", "e.rtf", "f.mp3")}) {
            String out = run(batch, "-metadata", "template-7");
            assertEquals(3, out.split("Successful", -1).length - 1, out);
            String view = run(batch, "-metadata", "view");
            assertEquals(3, view.split("Title: Templated", -1).length - 1, view);
            assertEquals(3, view.split("Author: Tina", -1).length - 1, view);
        }
        // Only the PDF, docx and RTF samples are checked for the template's creation date and
        // custom property; the test makes no such claim for xls, odt or mp3.
        String view = run(files("a.pdf", "b.docx", "e.rtf"), "-metadata", "view");
        assertEquals(3, view.split("Created: 2020-05-06 07:08:09", -1).length - 1, view);
        assertEquals(3, view.split("project=zeus", -1).length - 1, view);
        // A key that starts with a capital letter must still set the title, so the test expects
        // template keys to match without regard to case.
        Cli.write(template, "Title=Cased\n");
        run(files("b.docx"), "-metadata", "template-7");
        assertTrue(run(files("b.docx"), "-metadata", "view").contains("Title: Cased"));
    }

    @Test
    void badTemplatesWriteNothing() throws Exception {
        Path pdf = Samples.pdf(dir.resolve("a.pdf"), "Kept", "Ann");
        byte[] before = Files.readAllBytes(pdf);
        // Each bad template (a date that cannot exist, a revision number that is not a number, a
        // template number with no file, an empty file) must give its own message, and the byte
        // comparison at the end proves that none of these runs changed the PDF.
        Cli.write(template, "title=X\ncreationDate=2020-13-45\n");
        assertTrue(run(files("a.pdf"), "-metadata", "template-7").contains("The template value of creationDate is not valid"));
        Cli.write(template, "title=X\nrevisionNumber=abc\n");
        assertTrue(run(files("a.pdf"), "-metadata", "template-7").contains("The template value of revisionNumber is not valid"));
        // No template-99 file is ever written, so this run can only meet the not-found case.
        assertTrue(run(files("a.pdf"), "-metadata", "template-99").contains("The template was not found"));
        Cli.write(template, "");
        assertTrue(run(files("a.pdf"), "-metadata", "template-7").contains("The template sets no metadata"));
        assertArrayEquals(before, Files.readAllBytes(pdf));
    }

    @Test
    void outputFolderKeepsTheOriginal() throws Exception {
        Path original = Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob");
        byte[] before = Files.readAllBytes(original);
        // With -o the cleaned file goes to another folder under the same name, and the source
        // keeps its bytes.
        run(files("b.docx"), "-metadata", "remove", "-o", Cli.path(dir.resolve("out")));
        assertArrayEquals(before, Files.readAllBytes(original));
        assertTrue(run(new String[]{Cli.path(dir.resolve("out/b.docx"))}, "-metadata", "view").contains("The file has no metadata"));
    }

    @Test
    void signedPdfIsKeptUnlessAllowed() throws Exception {
        Path signed = Samples.signedPdf(dir.resolve("s.pdf"));
        // By default a signed PDF keeps its metadata; only the run with -protectPdfSigned false
        // removes them.
        assertTrue(run(files("s.pdf"), "-metadata", "remove").contains("Signed PDF, its metadata were kept"));
        assertTrue(run(files("s.pdf"), "-metadata", "view").contains("Title: Signed title"));
        run(files("s.pdf"), "-metadata", "remove", "-protectPdfSigned", "false");
        assertFalse(run(files("s.pdf"), "-metadata", "view").contains("Signed title"));
        // The forced remove must still leave a non-empty file behind.
        assertTrue(Files.size(signed) > 0);
    }

    @Test
    void logTakesTheRunsLines() throws Exception {
        Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann");
        String out = run(files("a.pdf"), "-metadata", "remove", "-log", Cli.path(dir.resolve("clean.log")));
        // With -log the per-file lines leave the returned output.
        assertFalse(out.contains("Processed file:"), out);
        // The log is written under the given name with _0 added before the extension.
        String log = Files.readString(dir.resolve("clean_0.log"));
        assertTrue(log.contains("Processed file: " + dir.resolve("a.pdf") + " :::: Successful"), log);
    }
}
