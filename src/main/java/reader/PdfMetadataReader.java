/*
 * Fills a caller's MetadataInfo from a PDF loaded with PDFBox. The object is first cleared through
 * copy, taking only the error state of a fresh Readers.start check, so the same object can be
 * reused from one file to the next. Info entries outside KNOWN become custom properties, in the
 * dictionary's key order.
 */
package reader;

import java.io.File;
import java.util.LinkedHashMap;

import model.MetadataInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Reads a PDF's Info dictionary; dates stay as the PDF's own date text.
 */
public final class PdfMetadataReader {

    /** The standard Info entries, read into their own fields: any other key is a custom property. */
    public static final String[] KNOWN = {"Title", "Subject", "Author", "Keywords", "Creator", "Producer", "CreationDate", "ModDate", "Trapped"};

    private PdfMetadataReader() {
    }

    /** Fills the given MetadataInfo, whose path is set, afresh from the PDF. */
    public static MetadataInfo read(MetadataInfo metadataInfo) {
        String path = metadataInfo.getFilePath();
        // fresh supplies only the error flag and message; the file path already on the object is
        // left as it is.
        MetadataInfo fresh = Readers.start(path);
        copy(fresh, metadataInfo);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            PDDocumentInformation info = document.getDocumentInformation();
            COSDictionary dictionary = info.getCOSObject();
            metadataInfo.setTitle(info.getTitle());
            metadataInfo.setSubject(info.getSubject());
            metadataInfo.setAuthor(info.getAuthor());
            metadataInfo.setKeywords(info.getKeywords());
            metadataInfo.setCreator(info.getCreator());
            metadataInfo.setProducer(info.getProducer());
            // getString returns null when the entry is missing or is not a string.
            metadataInfo.setCreationDate(dictionary.getString(COSName.CREATION_DATE));
            metadataInfo.setModificationDate(dictionary.getString(COSName.MOD_DATE));
            LinkedHashMap<String, String> custom = new LinkedHashMap<>();
            for (String key : info.getMetadataKeys()) {
                // Keys whose custom value comes back null are skipped.
                if (!java.util.Arrays.asList(KNOWN).contains(key) && info.getCustomMetadataValue(key) != null) {
                    custom.put(key, info.getCustomMetadataValue(key));
                }
            }
            // The map is replaced whole; if loading fails first, custom properties stay null as
            // copy left them.
            metadataInfo.setCustomProperties(custom);
        } catch (InvalidPasswordException e) {
            // A PDF that needs a password to open gets the protected-file key.
            Readers.failed(metadataInfo, "ficheroProtegidoCL");
        } catch (Exception e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }

    /** Every field of the reused object is set again, so one PDF's values never reach the next. */
    private static void copy(MetadataInfo from, MetadataInfo to) {
        to.setTitle(null);
        to.setSubject(null);
        to.setAuthor(null);
        to.setKeywords(null);
        to.setCreator(null);
        to.setProducer(null);
        to.setCreationDate(null);
        to.setModificationDate(null);
        to.setLastModifiedBy(null);
        to.setRevisionNumber(null);
        to.setLastPrintedBy(null);
        to.setLastPrintedDate(null);
        to.setApplication(null);
        to.setComments(null);
        to.setCompany(null);
        to.setManager(null);
        to.setCategory(null);
        to.setStatus(null);
        to.setTemplate(null);
        to.setContentType(null);
        to.setEditionTotalTime(0);
        to.setDetails(null);
        to.setCustomProperties(null);
        // The error state is overwritten as well, so an error from an earlier file is cleared when
        // the new check passes.
        to.setError(from.hasError());
        to.setErrorMessage(from.getErrorMessage());
    }
}
