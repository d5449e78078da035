/*
 * Drives the command-line program end to end through Cli.run against folders and archives built in
 * a JUnit temporary folder, checking the printed text and the files left behind. The tests cover
 * the type filter with and without -r, the trial limit of three files counted across archive
 * members, cleaning and repacking zip and 7z archives, the archive error markers and search
 * templates. archiveMarkers changes the static MetaCleanCL.maxFileBytes and restores it in a
 * finally block so other tests keep the original limit.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import archive.sevenzip.SevenZipUtil;

class ArchiveSearchTest {

    @TempDir
    Path dir;

    /**
     * Entries are flat for files directly in dir/in and get a docs/ prefix otherwise, so in/a.pdf
     * becomes a.pdf and in/docs/b.docx becomes docs/b.docx. Closing the stream finishes the
     * archive; the path is returned for chaining.
     */
    private Path zip(Path zip, Path... files) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(file.getParent().equals(dir.resolve("in")) ? file.getFileName().toString() : "docs/" + file.getFileName()));
                Files.copy(file, out);
            }
        }
        return zip;
    }

    /**
     * Builds in/ with a PDF, a DOCX one folder down and 750 characters of text that is not a
     * document type.
     */
    private Path members() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        Samples.pdf(in.resolve("a.pdf"), "Pdf title", "Ann");
        Samples.docx(Files.createDirectories(in.resolve("docs")).resolve("b.docx"), "Docx title", "Bob");
        Cli.write(in.resolve("readme.txt"), "kept as it was ".repeat(50));
        return in;
    }

    @Test
    void folderTakesItsTypesAndSubFoldersOnlyWhenRecursive() throws Exception {
        Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann");
        Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob");
        Cli.write(dir.resolve("notes.txt"), "not a document ".repeat(50));
        Samples.xls(Files.createDirectories(dir.resolve("sub")).resolve("c.xls"), "Xls title", "Cid");
        // Without -r the sub folder is skipped, so c.xls shows only in the recursive run below;
        // notes.txt is left out because txt is not in the type list.
        String top = Cli.run("-d", Cli.path(dir), "-type", "pdf,mo", "-metadata", "view");
        assertTrue(top.contains("Title: Pdf title") && top.contains("Title: Docx title"), top);
        assertFalse(top.contains("Xls title") || top.contains("notes.txt"), top);
        assertTrue(Cli.run("-d", Cli.path(dir), "-r", "-type", "pdf,mo", "-metadata", "view").contains("Title: Xls title"));
        String missing = Cli.run("-d", Cli.path(dir.resolve("nowhere")), "-type", "pdf", "-metadata", "view");
        assertTrue(missing.contains("The file does not exist") && missing.contains("No files to process"), missing);
    }

    @Test
    void trialTakesThreeFilesARun() throws Exception {
        for (String name : new String[]{"1.pdf", "2.pdf", "3.pdf", "4.pdf"}) {
            Samples.pdf(dir.resolve(name), "T", "A");
        }
        // Four PDFs against a limit of three: the run is refused as a whole and no file is
        // processed.
        String out = Cli.run("-d", Cli.path(dir), "-type", "pdf", "-metadata", "remove");
        assertTrue(out.contains("at most 3 files a run and 4 files were selected"), out);
        assertFalse(out.contains("Processed file"));
        Path in = members();
        // Three files, one of them an archive: its documents are taken too
        Path three = Files.createDirectories(dir.resolve("three"));
        zip(three.resolve("z.zip"), in.resolve("a.pdf"));
        Files.copy(in.resolve("a.pdf"), three.resolve("p1.pdf"));
        Files.copy(in.resolve("a.pdf"), three.resolve("p2.pdf"));
        // Three selected entries, one of them a zip, pass the limit; the member prints as the
        // archive path, an arrow and the separator-prefixed entry name.
        assertTrue(Cli.run("-d", Cli.path(three), "-type", "zip,pdf", "-metadata", "view").contains(three.resolve("z.zip") + " --> " + File.separator + "a.pdf"));
        Files.copy(in.resolve("a.pdf"), in.resolve("c.pdf"));
        Files.copy(in.resolve("a.pdf"), in.resolve("d.pdf"));
        // One archive given with -f but holding four documents: its members count against the
        // limit, so this run is refused.
        Path zip = zip(dir.resolve("four.zip"), in.resolve("a.pdf"), in.resolve("c.pdf"), in.resolve("d.pdf"), in.resolve("docs/b.docx"));
        assertTrue(Cli.run("-f", Cli.path(zip), "-metadata", "view").contains("the compressed files hold 4 files"));
    }

    @Test
    void archivesAreCleanedAndRepacked() throws Exception {
        Path in = members();
        Path zip = zip(dir.resolve("a.zip"), in.resolve("a.pdf"), in.resolve("docs/b.docx"), in.resolve("readme.txt"));
        Path sevenZ = dir.resolve("b.7z");
        // The 7z is made from the in/ folder rather than from a list of files.
        SevenZipUtil.create7z(sevenZ.toString(), new File[]{in.toFile()});
        for (Path archive : new Path[]{zip, sevenZ}) {
            String before = Cli.run("-f", Cli.path(archive), "-metadata", "view");
            assertTrue(before.contains(archive + " --> " + File.separator + "a.pdf") && before.contains("Title: Docx title"), before);
            assertTrue(Cli.run("-f", Cli.path(archive), "-metadata", "remove").contains("Processed file: " + archive + " :::: Successful"));
            String after = Cli.run("-f", Cli.path(archive), "-metadata", "view");
            // A split with limit -1 keeps a trailing empty piece, so the phrase counts even at the
            // very end of the output; exactly two means one line for each document member.
            assertEquals(2, after.split("The file has no metadata", -1).length - 1, after);
        }
        try (ZipFile repacked = new ZipFile(zip.toFile())) {
            // The text member has to come back unchanged after the repack.
            assertEquals("kept as it was ".repeat(50), new String(repacked.getInputStream(repacked.getEntry("readme.txt")).readAllBytes()));
        }
    }

    @Test
    void archiveMarkers() throws Exception {
        Path in = members();
        // 600 characters of text under a .zip name cannot be read as an archive.
        assertTrue(Cli.run("-f", Cli.path(Cli.write(dir.resolve("bad.zip"), "not a zip ".repeat(60))), "-metadata", "view").contains("ZIP_Read: Error en la lectura del fichero: bad.zip"));
        Path text = zip(dir.resolve("text.zip"), in.resolve("readme.txt"));
        assertTrue(Cli.run("-f", Cli.path(text), "-metadata", "view").contains("No hay ficheros compatibles en el fichero: text.zip"));
        long limit = MetaCleanCL.maxFileBytes;
        // With the limit at 100 bytes, a zip holding the sample PDF is reported as dangerous.
        MetaCleanCL.maxFileBytes = 100;
        try {
            Path big = zip(dir.resolve("big.zip"), in.resolve("a.pdf"));
            assertTrue(Cli.run("-f", Cli.path(big), "-metadata", "view").contains("potencialmente peligrosos para el equipo: big.zip"));
        } finally {
            MetaCleanCL.maxFileBytes = limit;
        }
        // The encryption flag of the entry, in its local header and in the central directory
        byte[] bytes = Files.readAllBytes(zip(dir.resolve("secret.zip"), in.resolve("a.pdf")));
        // The bound keeps i + 8 inside the array. Local file headers hold the general-purpose flag
        // 6 bytes in and central directory headers 8 bytes in; setting its lowest bit marks the
        // entry encrypted without encrypting any data.
        for (int i = 0; i + 8 < bytes.length; i++) {
            if (bytes[i] == 0x50 && bytes[i + 1] == 0x4b && (bytes[i + 2] == 3 && bytes[i + 3] == 4 || bytes[i + 2] == 1 && bytes[i + 3] == 2)) {
                bytes[i + (bytes[i + 2] == 3 ? 6 : 8)] |= 1;
            }
        }
        Path secret = Files.write(dir.resolve("secret.zip"), bytes);
        assertTrue(Cli.run("-f", Cli.path(secret), "-metadata", "view").contains("Fichero protegido por contrase\u00f1a: secret.zip"));
    }

    @Test
    void searchKeepsOnlyMatchingFiles() throws Exception {
        Samples.pdf(dir.resolve("match.pdf"), "One", "MetaClean");
        Samples.docx(dir.resolve("other.docx"), "Two", "Someone");
        Samples.photo(dir.resolve("match.jpg"), "MetaClean");
        Samples.photo(dir.resolve("other.jpg"), "Someone");
        // metasearch-1 keeps the PDF and the photo whose author or artist is MetaClean and drops
        // the two naming Someone.
        String out = Cli.run("-d", Cli.path(dir), "-type", "pdf,docx,mm", "-search", "metasearch-1", "-metadata", "view");
        assertTrue(out.contains("Title: One"), out);
        assertFalse(out.contains("Title: Two"), out);
        assertTrue(out.contains("Metadata of the file: " + dir.resolve("match.jpg")), out);
        assertFalse(out.contains("other.jpg"), out);
        // The output for metasearch-9 names its properties file.
        assertTrue(Cli.run("-d", Cli.path(dir), "-type", "pdf", "-search", "metasearch-9", "-metadata", "view").contains("metasearch-9.properties"));
    }
}
