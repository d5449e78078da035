/*
 * Checks photo handling through Cli.run: view lists tags under group headings, remove with -o
 * writes a cleaned copy and leaves the original, remove without it cleans in place, and a file
 * that is not an image is reported while the run goes on. Export is refused for a photo.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs exiftool on the PATH (Debian's libimage-exiftool-perl): the install folder's zLib/tool hands on to it. */
class ExifToolTest {

    @TempDir
    Path dir;

    /**
     * Each photo carries the artist Ann Photographer and, as the view test shows, the XMP title
     * Sunset.
     */
    private Path photo(String name) throws Exception {
        return Samples.photo(dir.resolve(name), "Ann Photographer");
    }

    @Test
    void viewShowsGroupsAndTags() throws Exception {
        String out = Cli.run("-f", Cli.path(photo("photo.jpg")), "-metadata", "view");
        assertTrue(out.contains("---- IFD0 ----") && out.contains("Artist: Ann Photographer"), out);
        assertTrue(out.contains("---- XMP-dc ----") && out.contains("Title: Sunset"), out);
    }

    @Test
    void removeClearsTheTagsAndOutputFolderKeepsTheOriginal() throws Exception {
        Path original = photo("kept.jpg");
        // With -o the processed path is the output folder and the file name, joined here with a
        // forward slash.
        assertTrue(Cli.run("-f", Cli.path(original), "-metadata", "remove", "-o", Cli.path(dir.resolve("out"))).contains("Processed file: " + dir.resolve("out") + "/kept.jpg"));
        assertTrue(Cli.run("-f", Cli.path(original), "-metadata", "view").contains("Artist: Ann Photographer"));
        assertFalse(Cli.run("-f", Cli.path(dir.resolve("out/kept.jpg")), "-metadata", "view").contains("Ann Photographer"));
        Path cleaned = photo("cleaned.jpg");
        assertTrue(Cli.run("-f", Cli.path(cleaned), "-metadata", "remove").contains("Processed file: " + cleaned + " :::: Successful"));
        String view = Cli.run("-f", Cli.path(cleaned), "-metadata", "view");
        assertFalse(view.contains("Artist") || view.contains("Sunset"), view);
    }

    @Test
    void notAnImageIsReportedAndTheRunGoesOn() throws Exception {
        Path fake = Cli.write(dir.resolve("fake.jpg"), "not an image at all\n".repeat(40));
        Path real = photo("real.jpg");
        // The fake comes first, so the success line for real.jpg shows one failure does not stop
        // the run.
        String out = Cli.run("-f", Cli.path(fake), Cli.path(real), "-metadata", "remove");
        assertTrue(out.contains("Error in file: " + fake + " :::: Error: Not a valid JPG"), out);
        assertTrue(out.contains("Processed file: " + real + " :::: Successful"), out);
        assertTrue(Cli.run("-f", Cli.path(real), "-metadata", "export", "-fileExp", Cli.path(dir.resolve("x.xls"))).contains("The option export is not available for multimedia files"));
    }
}
