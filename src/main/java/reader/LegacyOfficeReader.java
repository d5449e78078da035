/*
 * Reads the metadata of an OLE2 Office file with Apache POI. The header magic is checked first: an
 * OOXML file gets the formatoFicheroIncorrecto key, and anything other than OLE2 gets
 * ficheroCorrupto. The file is then opened read-only, and the SummaryInformation and
 * DocumentSummaryInformation streams are copied into a MetadataInfo. Each stream is optional, and
 * its fields stay null when it is absent.
 */
package reader;

import java.io.File;
import java.util.Map;

import license.CommandUtils;
import model.MetadataInfo;

import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Reads the OLE2 summary and document summary information of a Word 97, Excel 97, PowerPoint 97
 * or Visio document.
 */
public final class LegacyOfficeReader {

    private LegacyOfficeReader() {
    }

    public static MetadataInfo read(String path) {
        MetadataInfo metadataInfo = Readers.start(path);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try {
            // FileMagic looks only at the first bytes of the file; a read failure here counts as a
            // corrupt file.
            FileMagic magic = FileMagic.valueOf(new File(path));
            if (magic == FileMagic.OOXML) {
                return Readers.failed(metadataInfo, "formatoFicheroIncorrecto");
            } else if (magic != FileMagic.OLE2) {
                return Readers.failed(metadataInfo, "ficheroCorrupto");
            }
        } catch (Exception e) {
            return Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        // The second argument opens the file read-only, and try-with-resources closes it.
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(path), true)) {
            if (fs.getRoot().hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)) {
                SummaryInformation summary = (SummaryInformation) PropertySetFactory.create(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
                metadataInfo.setTitle(summary.getTitle());
                metadataInfo.setSubject(summary.getSubject());
                metadataInfo.setAuthor(summary.getAuthor());
                metadataInfo.setKeywords(summary.getKeywords());
                metadataInfo.setComments(summary.getComments());
                metadataInfo.setTemplate(summary.getTemplate());
                metadataInfo.setLastModifiedBy(summary.getLastAuthor());
                metadataInfo.setRevisionNumber(summary.getRevNumber());
                metadataInfo.setApplication(summary.getApplicationName());
                // Editing time is converted from milliseconds to whole minutes, truncated: 150000
                // becomes 2.
                metadataInfo.setEditionTotalTime(summary.getEditTime() / 60000);
                metadataInfo.setCreationDate(CommandUtils.formatDate(summary.getCreateDateTime()));
                metadataInfo.setModificationDate(CommandUtils.formatDate(summary.getLastSaveDateTime()));
                metadataInfo.setLastPrintedDate(CommandUtils.formatDate(summary.getLastPrinted()));
            }
            if (fs.getRoot().hasEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME)) {
                DocumentSummaryInformation document = (DocumentSummaryInformation) PropertySetFactory.create(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
                metadataInfo.setCategory(document.getCategory());
                metadataInfo.setCompany(document.getCompany());
                metadataInfo.setManager(document.getManager());
                metadataInfo.setContentType(document.getContentType());
                metadataInfo.setStatus(document.getContentStatus());
                if (document.getCustomProperties() != null) {
                    for (Map.Entry<String, Object> entry : document.getCustomProperties().entrySet()) {
                        // String.valueOf turns non-text values such as numbers or booleans into
                        // their text form, and a null value into "null".
                        metadataInfo.getCustomProperties().put(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
        } catch (Exception e) {
            // Fields set before the failure stay on the returned object next to the error.
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }
}
