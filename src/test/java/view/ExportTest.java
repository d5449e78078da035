/*
 * Checks -metadata export: a PDF, a DOCX and an ODT become one row each in an xls workbook with
 * fixed header and cell positions, a type list that includes multimedia is refused before anything
 * is written, and an export folder that cannot be made is reported.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {

    @TempDir
    Path dir;

    @Test
    void exportWritesARowADocument() throws Exception {
        // OUT does not exist yet, so the export has to create it.
        Path export = dir.resolve("OUT/meta.xls");
        String out = Cli.run("-f", Cli.path(Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann")), Cli.path(Samples.docx(dir.resolve("b.docx"), "Docx title", "Bob")),
                Cli.path(Samples.odt(dir.resolve("c.odt"), "Odt title", "Cid")), "-metadata", "export", "-fileExp", Cli.path(export));
        assertTrue(out.contains("Exporting metadata to " + export), out);
        // The shutdown hook writes the workbook
        MetaCleanCL.getMetadataWriter().close();
        try (Workbook workbook = WorkbookFactory.create(export.toFile())) {
            Sheet sheet = workbook.getSheetAt(0);
            // Zero-based, so 3 means the header row plus three data rows, in the order the files
            // were given.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("File type", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals("Title", sheet.getRow(0).getCell(3).getStringCellValue());
            String[][] expected = {{"a.pdf", "PDF", "Pdf title", "Ann"}, {"b.docx", "Microsoft Office", "Docx title", "Bob"}, {"c.odt", "Open Office", "Odt title", "Cid"}};
            for (int i = 0; i < 3; i++) {
                Row row = sheet.getRow(i + 1);
                // Column 0 holds the absolute path and column 1 the text ---, then type, title,
                // author in column 5 and the creation date in column 7, equal to Samples.CREATED.
                assertEquals(Cli.path(dir.resolve(expected[i][0])), row.getCell(0).getStringCellValue());
                assertEquals("---", row.getCell(1).getStringCellValue());
                assertEquals(expected[i][1], row.getCell(2).getStringCellValue());
                assertEquals(expected[i][2], row.getCell(3).getStringCellValue());
                assertEquals(expected[i][3], row.getCell(5).getStringCellValue());
                assertEquals(Samples.CREATED.getTime(), row.getCell(7).getDateCellValue());
            }
        }
    }

    @Test
    void exportOfMultimediaTypesIsRefusedAndWritesNothing() throws Exception {
        Samples.pdf(dir.resolve("a.pdf"), "Pdf title", "Ann");
        Path photo = Samples.photo(dir.resolve("b.jpg"), "Bob Stone");
        Path export = dir.resolve("m.xls");
        // pdf,mm includes multimedia, so the whole run is refused: no workbook, and the photo
        // keeps its artist.
        assertTrue(Cli.run("-d", Cli.path(dir), "-type", "pdf,mm", "-metadata", "export", "-fileExp", Cli.path(export)).contains("The option export is not available for multimedia files"));
        assertFalse(Files.exists(export));
        assertTrue(Cli.run("-f", Cli.path(photo), "-metadata", "view").contains("Artist: Bob Stone"));
    }

    @Test
    void exportFolderThatCannotBeMade() throws Exception {
        // A regular file named plain, so no folder can be made under it.
        Path file = Cli.write(dir.resolve("plain"), "a file, not a folder");
        String out = Cli.run("-f", Cli.path(Samples.pdf(dir.resolve("a.pdf"), "T", "A")), "-metadata", "export", "-fileExp", Cli.path(file.resolve("sub/meta.xls")));
        assertTrue(out.contains("Error creating the directory: " + file.resolve("sub")), out);
        assertFalse(Files.exists(file.resolve("sub")));
    }
}
