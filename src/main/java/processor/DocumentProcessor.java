/*
 * Loads the PDF at source with PDFBox and saves a changed copy to dest. Processing only starts
 * once Processors.check passes. It stops early for an encrypted file, or for a signed one the
 * template does not allow. A remove rebuilds the Info dictionary from the custom keys that may
 * stay and drops the catalog's XMP stream. A set passes each template field through
 * Processors.apply. The saved copy then goes to Processors.finish, with a DLP warning when a kept
 * key is a DLP label.
 */
package processor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import model.MetadataInfo;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import reader.PdfMetadataReader;

/**
 * Removes or sets a PDF's metadata: its Info dictionary, and its XMP metadata on a remove.
 */
public final class DocumentProcessor {

    private DocumentProcessor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        // Set when a kept custom key is a DLP label, so that finish can add the DLP warning to its
        // answer.
        boolean dlpKept = false;
        try (PDDocument document = Loader.loadPDF(new File(source))) {
            if (document.isEncrypted()) {
                return "PDFContrasenaNoProcesado";
            }
            // A signed PDF is refused before anything is written, so no dest file is created for
            // it.
            if (!document.getSignatureDictionaries().isEmpty() && !metadataInfo.isProcessSignedPdf()) {
                return "correctoPDFSigned";
            }
            Processors.saveBefore(source, "pdf");
            PDDocumentInformation info = document.getDocumentInformation();
            if (metadataInfo.isRemoveMode()) {
                // A fresh dictionary is built here. Keys listed in PdfMetadataReader.KNOWN are
                // left out, as are keys whose value does not read as text. Only the custom keys
                // that keepsCustom allows are copied.
                PDDocumentInformation kept = new PDDocumentInformation();
                for (String key : info.getMetadataKeys()) {
                    if (!Arrays.asList(PdfMetadataReader.KNOWN).contains(key) && info.getCustomMetadataValue(key) != null && Processors.keepsCustom(key)) {
                        kept.setCustomMetadataValue(key, info.getCustomMetadataValue(key));
                        dlpKept |= Processors.isDlpLabel(key);
                    }
                }
                document.setDocumentInformation(kept);
                // The XMP stream goes as well, since it can hold the same fields as the Info
                // dictionary.
                document.getDocumentCatalog().setMetadata(null);
            } else {
                Processors.apply(metadataInfo.getTitle(), info::setTitle, () -> info.setTitle(null));
                Processors.apply(metadataInfo.getSubject(), info::setSubject, () -> info.setSubject(null));
                Processors.apply(metadataInfo.getAuthor(), info::setAuthor, () -> info.setAuthor(null));
                Processors.apply(metadataInfo.getKeywords(), info::setKeywords, () -> info.setKeywords(null));
                Processors.apply(metadataInfo.getCreator(), info::setCreator, () -> info.setCreator(null));
                Processors.apply(metadataInfo.getProducer(), info::setProducer, () -> info.setProducer(null));
                Processors.apply(metadataInfo.getCreationDate(), value -> info.setCreationDate(calendar(value)), () -> info.setCreationDate(null));
                Processors.apply(metadataInfo.getModificationDate(), value -> info.setModificationDate(calendar(value)), () -> info.setModificationDate(null));
                // An empty template value is passed as null, which removes the key; any other
                // value replaces it.
                for (Map.Entry<String, String> entry : metadataInfo.getCustomProperties().entrySet()) {
                    info.setCustomMetadataValue(entry.getKey(), entry.getValue().isEmpty() ? null : entry.getValue());
                }
            }
            document.save(dest);
        } catch (InvalidPasswordException e) {
            return "PDFContrasenaNoProcesado";
        } catch (IOException e) {
            // A load or save failure is blamed on the file when dest's folder is writable, and on
            // the write otherwise.
            return new File(dest).getParentFile().canWrite() ? "ficheroCorrupto" : "ScheduledTaskMsg14";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, dlpKept);
    }

    /**
     * Only called from apply's setter, so value is never empty here. Processors.date parses it
     * into a Date, and a default-zone Calendar carries it.
     */
    private static Calendar calendar(String value) {
        Date date = Processors.date(value);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
