/*
 * Builds small sample files for the tests: PDF, signed PDF, docx, xls, odt, rtf, JPEG and mp3.
 * Each builder writes to the path it is given and returns that path, so a call can sit inside a
 * command-line argument list. PDF, docx and xls are made through PDFBox and POI, odt and rtf are
 * written as raw text, the JPEG is tagged by running exiftool, and the mp3 is built from hand-made
 * frames and then tagged with mp3agic. A single creation time and project value are shared by most
 * formats, so tests can count one expected string across several of them.
 */
package view;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Documents of every format, made with the given title and author and a custom property
 * "project" = "apollo", each over the 500 bytes under which the program skips a file.
 */
final class Samples {

    /**
     * Calendar months count from zero, which is why MARCH is used rather than a number. The time
     * is taken in the default time zone, and the odt and rtf builders spell out the same time by
     * hand, so a change here must be made there too.
     */
    static final Calendar CREATED = new GregorianCalendar(2021, Calendar.MARCH, 4, 10, 20, 30);

    private Samples() {
    }

    static Path pdf(Path file, String title, String author) throws IOException {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            // With a null title the PDF has one page and no document information at all, which
            // ViewTest uses as a file with no metadata.
            if (title != null) {
                PDDocumentInformation info = document.getDocumentInformation();
                info.setTitle(title);
                info.setAuthor(author);
                info.setCreationDate(CREATED);
                // The custom value goes into the same document information dictionary as the title
                // and author.
                info.setCustomMetadataValue("project", "apollo");
            }
            document.save(file.toFile());
        }
        return file;
    }

    /** A PDF with a signature field holding a signature dictionary. */
    static Path signedPdf(Path file) throws IOException {
        // Starts from an ordinary tagged PDF, then reopens it and adds an AcroForm whose single
        // signature field holds a freshly created signature dictionary with no signing data, so
        // the file only looks signed while keeping the title set by pdf.
        pdf(file, "Signed title", "Sam");
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(file.toFile())) {
            org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm form = new org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField field = new org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField(form);
            field.setValue(new org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature());
            form.getFields().add(field);
            document.save(file.toFile());
        }
        return file;
    }

    static Path docx(Path file, String title, String author) throws IOException {
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            document.createParagraph().createRun().setText("Some text");
            document.getProperties().getCoreProperties().setTitle(title);
            document.getProperties().getCoreProperties().setCreator(author);
            // POI takes the creation time as an Optional of Date.
            document.getProperties().getCoreProperties().setCreated(java.util.Optional.of(CREATED.getTime()));
            // Only the docx sample gets a company value, an extended property beyond the core
            // fields the view tests look for.
            document.getProperties().getExtendedProperties().getUnderlyingProperties().setCompany("ACME");
            document.getProperties().getCustomProperties().addProperty("project", "apollo");
            document.write(out);
        }
        return file;
    }

    static Path xls(Path file, String title, String author) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("Some text");
            // Creates the summary and document-summary streams that the getters below write into.
            workbook.createInformationProperties();
            workbook.getSummaryInformation().setTitle(title);
            workbook.getSummaryInformation().setAuthor(author);
            workbook.getSummaryInformation().setCreateDateTime(CREATED.getTime());
            DocumentSummaryInformation summary = workbook.getDocumentSummaryInformation();
            // The project value is stored as a custom property map in the document-summary stream.
            CustomProperties custom = new CustomProperties();
            custom.put("project", "apollo");
            summary.setCustomProperties(custom);
            workbook.write(out);
        }
        return file;
    }

    static Path odt(Path file, String title, String author) throws IOException {
        // Title and author are joined into the XML unescaped, so they must hold no characters such
        // as less-than or ampersand. The creation date is written out to match CREATED.
        String meta = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-meta xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" office:version=\"1.2\"><office:meta>"
                + "<dc:title>" + title + "</dc:title><meta:initial-creator>" + author + "</meta:initial-creator>"
                + "<meta:creation-date>2021-03-04T10:20:30</meta:creation-date><meta:generator>Samples</meta:generator>"
                + "<meta:user-defined meta:name=\"project\">apollo</meta:user-defined></office:meta></office:document-meta>";
        // The repeated text pads the content so the file is not too small to be processed.
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\"><office:body><office:text><text:p>"
                + "Some text ".repeat(60) + "</text:p></office:text></office:body></office:document-content>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // OpenDocument wants mimetype as the first entry and uncompressed; a STORED entry
            // needs its size and CRC set before putNextEntry, or ZipOutputStream rejects it.
            ZipEntry mimetype = new ZipEntry("mimetype");
            mimetype.setMethod(ZipEntry.STORED);
            byte[] type = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(type);
            mimetype.setSize(type.length);
            mimetype.setCrc(crc.getValue());
            zip.putNextEntry(mimetype);
            zip.write(type);
            zip.putNextEntry(new ZipEntry("meta.xml"));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Files.write(file, bytes.toByteArray());
    }

    static Path rtf(Path file, String title, String author) throws IOException {
        // Title and author go in raw, so backslashes or braces in them would change the RTF. The
        // creation time here stops at minutes, and the padding text keeps the file over the size
        // limit.
        String rtf = "{\\rtf1\\ansi{\\info{\\title " + title + "}{\\author " + author + "}{\\creatim\\yr2021\\mo3\\dy4\\hr10\\min20}"
                + "{\\*\\userprops {\\propname project}\\proptype30{\\staticval apollo}}}\\pard " + "Some text ".repeat(60) + "\\par}";
        // Written as Latin-1, one byte per character.
        return Files.write(file, rtf.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A JPEG with the artist in IFD0 and the title "Sunset" in XMP, tagged by exiftool. */
    static Path photo(Path file, String artist) throws Exception {
        // A 64 by 64 image with one coloured pixel is saved as JPEG, then exiftool rewrites it in
        // place. Its output is discarded and only its exit code is checked, so exiftool must be on
        // the PATH.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF0000);
        ImageIO.write(image, "jpg", file.toFile());
        Process tagging = new ProcessBuilder("exiftool", "-q", "-overwrite_original", "-Artist=" + artist, "-XMP:Title=Sunset", file.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit code fails the sample here rather than leaving an untagged file for a
        // later assertion.
        if (tagging.waitFor() != 0) {
            throw new IOException("exiftool could not tag " + file);
        }
        return file;
    }

    /** MPEG-1 Layer III frames of silence, with an ID3v2 tag. */
    static Path mp3(Path file, String title, String author) throws Exception {
        // One frame, a four-byte header followed by zero bytes, is written twenty times to a
        // sibling file. Mp3File reads that file and save writes the tagged result to the requested
        // path, after which the sibling file is deleted.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x00;
        Path plain = file.resolveSibling("plain-" + file.getFileName());
        try (OutputStream out = Files.newOutputStream(plain)) {
            for (int i = 0; i < 20; i++) {
                out.write(frame);
            }
        }
        Mp3File mp3 = new Mp3File(plain.toString());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(author);
        // The project value goes in as the album, since the tag gets no custom field.
        tag.setAlbum("apollo");
        mp3.setId3v2Tag(tag);
        mp3.save(file.toString());
        Files.delete(plain);
        return file;
    }
}
