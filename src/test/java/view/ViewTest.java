/*
 * Checks the view action in two ways: that the metadata of six sample formats appear under their
 * file headers, and that missing, damaged or misnamed files each get their own message while the
 * other files in the same run are still shown. Expected blocks are rebuilt by shown with the
 * platform line separator.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewTest {

    @TempDir
    Path dir;

    @Test
    void viewShowsEachFormatsMetadata() throws Exception {
        // Two runs of three files each; their outputs are joined so the checks below cover all
        // six.
        String first = Cli.run("-f", Cli.path(Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann")), Cli.path(Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob")),
                Cli.path(Samples.xls(dir.resolve("c.xls"), "Xls title", "Cid")), "-metadata", "view");
        String second = Cli.run("-f", Cli.path(Samples.odt(dir.resolve("d.odt"), "Odt title", "Dan")), Cli.path(Samples.rtf(dir.resolve("e.rtf"), "Rtf title", "Eve")),
                Cli.path(Samples.mp3(dir.resolve("f.mp3"), "Mp3 title", "Fay")), "-metadata", "view");
        String out = first + second;
        for (String name : new String[]{"a.pdf", "b.docx", "c.xls", "d.odt", "e.rtf", "f.mp3"}) {
            assertTrue(out.contains("Metadata of the file: " + dir.resolve(name)), name);
        }
        for (String value : new String[]{"Pdf title", "Ann", "Docx title", "Bob", "Xls title", "Cid", "Odt title", "Dan", "Rtf title", "Eve", "Mp3 title", "Fay"}) {
            // Each value must end a line after a space, with either line ending accepted.
            assertTrue(out.contains(" " + value + "\n") || out.contains(" " + value + System.lineSeparator()), value);
        }
        // One creation date, the same in every document format
        assertEquals(5, out.split("Created: 2021-03-04 10:20", -1).length - 1, out);
        // Five matches, not six, because the mp3 sample carries its project value as the album.
        assertEquals(5, out.split("project=apollo", -1).length - 1, out);
    }

    @Test
    void unreadableFilesAreReportedAndTheRunGoesOn() throws Exception {
        // Ten bytes repeated 60 times make 600 bytes, enough to pass the size under which files
        // are skipped, so the damaged file is really opened.
        Path damaged = Files.write(dir.resolve("damaged.docx"), "not a zip ".repeat(60).getBytes());
        Path bare = Samples.pdf(dir.resolve("bare.pdf"), null, null);
        Path good = Samples.docx(dir.resolve("good.docx"), "Still read", "Gus");
        String out = Cli.run("-f", Cli.path(damaged), Cli.path(bare), Cli.path(good), "-metadata", "view");
        assertTrue(out.contains("Damaged file"), out);
        assertTrue(out.contains("The file has no metadata"), out);
        assertTrue(out.contains("Title: Still read"), out);

        // A missing file is told and the others are read; each wrong content gets its own message
        Path renamedDocx = Files.copy(good, dir.resolve("x.xls"));
        // Five bytes repeated 400 times make 2000 bytes of junk.
        Path junkXls = Files.write(dir.resolve("junk.xls"), "junk ".repeat(400).getBytes());
        out = Cli.run("-f", Cli.path(dir.resolve("none.pdf")), Cli.path(renamedDocx), Cli.path(junkXls), "-metadata", "view");
        assertTrue(out.contains("The file does not exist: " + dir.resolve("none.pdf")), out);
        // A docx under an xls name gets a wrong-format hint, while junk under the same extension
        // is called damaged.
        assertTrue(out.contains(shown(renamedDocx, "Wrong file format, it may be a xlsx file")), out);
        assertTrue(out.contains(shown(junkXls, "Damaged file")), out);
        Path junkRtf = Files.copy(junkXls, dir.resolve("junk.rtf"));
        // An xls renamed to docx is expected to be reported as damaged, not as a wrong format,
        // unlike the docx renamed to xls above.
        Path renamedDoc = Files.copy(Samples.xls(dir.resolve("plain.xls"), "Xls title", "Cid"), dir.resolve("plain.docx"));
        out = Cli.run("-f", Cli.path(junkRtf), Cli.path(renamedDoc), "-metadata", "view");
        assertTrue(out.contains(shown(junkRtf, "Damaged file")), out);
        assertTrue(out.contains(shown(renamedDoc, "Damaged file")), out);
    }

    /**
     * Rebuilds the header, dashed rule and message exactly as the view prints them, so a match
     * also proves that the message belongs to that file.
     */
    private static String shown(Path file, String message) {
        return "Metadata of the file: " + file + System.lineSeparator() + "------------------------------------------" + System.lineSeparator() + message + System.lineSeparator();
    }
}
