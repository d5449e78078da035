/*
 * Copies an OLE2 Office file to dest and rewrites its two property-set streams in the copy with
 * POI. The summary and document-summary sets are read when present and created empty otherwise. A
 * remove swaps both for empty sets and keeps only the custom properties keepsCustom allows. A set
 * changes fields through Processors.apply. Both streams are written back and the file system is
 * saved before Processors.finish runs. Any failure deletes dest.
 */
package processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import model.MetadataInfo;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Removes or sets the OLE2 property sets (summary and document summary information) of a
 * Word 97, Excel 97, PowerPoint 97 or Visio document.
 */
public final class Office97Processor {

    private Office97Processor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        try {
            // The file's content decides, not its extension. An OOXML file is the wrong format
            // here, and anything else that is not OLE2 is damaged.
            FileMagic magic = FileMagic.valueOf(new File(source));
            if (magic == FileMagic.OOXML) {
                return "formatoFicheroIncorrecto";
            } else if (magic != FileMagic.OLE2) {
                return "ficheroCorrupto";
            }
            // Edits a copy at dest, so the source stays unchanged until finish.
            Files.copy(Paths.get(source), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return "ScheduledTaskMsg14";
        }
        boolean dlpKept = false;
        // false opens the file writable, so writeFilesystem saves in place.
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(dest), false)) {
            Processors.saveBefore(source, "Microsoft Office");
            // A missing stream is replaced by a new empty set, which is still written out below.
            SummaryInformation summary = fs.getRoot().hasEntry(SummaryInformation.DEFAULT_STREAM_NAME)
                    ? (SummaryInformation) PropertySetFactory.create(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME) : PropertySetFactory.newSummaryInformation();
            DocumentSummaryInformation document = fs.getRoot().hasEntry(DocumentSummaryInformation.DEFAULT_STREAM_NAME)
                    ? (DocumentSummaryInformation) PropertySetFactory.create(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME) : PropertySetFactory.newDocumentSummaryInformation();
            // A document with no custom section gets an empty set, so both branches can work on
            // it.
            CustomProperties custom = document.getCustomProperties() == null ? new CustomProperties() : document.getCustomProperties();
            if (metadataInfo.isRemoveMode()) {
                CustomProperties kept = new CustomProperties();
                for (Map.Entry<String, Object> entry : custom.entrySet()) {
                    if (Processors.keepsCustom(entry.getKey())) {
                        kept.put(entry.getKey(), entry.getValue());
                        dlpKept |= Processors.isDlpLabel(entry.getKey());
                    }
                }
                // Fresh empty sets drop every built-in property; only the kept custom properties
                // go back in below.
                summary = PropertySetFactory.newSummaryInformation();
                document = PropertySetFactory.newDocumentSummaryInformation();
                custom = kept;
            } else {
                // These copies stay effectively final, as the method references need. summary and
                // document cannot serve, because the other branch reassigns them.
                SummaryInformation si = summary;
                DocumentSummaryInformation dsi = document;
                Processors.apply(metadataInfo.getTitle(), si::setTitle, si::removeTitle);
                Processors.apply(metadataInfo.getSubject(), si::setSubject, si::removeSubject);
                Processors.apply(metadataInfo.getAuthor(), si::setAuthor, si::removeAuthor);
                Processors.apply(metadataInfo.getKeywords(), si::setKeywords, si::removeKeywords);
                Processors.apply(metadataInfo.getComments(), si::setComments, si::removeComments);
                Processors.apply(metadataInfo.getTemplate(), si::setTemplate, si::removeTemplate);
                Processors.apply(metadataInfo.getLastModifiedBy(), si::setLastAuthor, si::removeLastAuthor);
                Processors.apply(metadataInfo.getApplication(), si::setApplicationName, si::removeApplicationName);
                // A revision of "0" is treated as no value and leaves the property unchanged.
                Processors.apply(metadataInfo.getRevisionNumber() == null || metadataInfo.getRevisionNumber().contentEquals("0") ? null : metadataInfo.getRevisionNumber(), si::setRevNumber, si::removeRevNumber);
                Processors.apply(metadataInfo.getCreationDate(), value -> si.setCreateDateTime(Processors.date(value)), si::removeCreateDateTime);
                Processors.apply(metadataInfo.getModificationDate(), value -> si.setLastSaveDateTime(Processors.date(value)), si::removeLastSaveDateTime);
                Processors.apply(metadataInfo.getLastPrintedDate(), value -> si.setLastPrinted(Processors.date(value)), si::removeLastPrinted);
                if (metadataInfo.getEditionTotalTime() > 0) {
                    // Multiplied by 60000, so a template total of 5 is stored as 300000. Zero or
                    // less leaves the edit time unchanged.
                    si.setEditTime(metadataInfo.getEditionTotalTime() * 60000);
                }
                Processors.apply(metadataInfo.getCategory(), dsi::setCategory, dsi::removeCategory);
                Processors.apply(metadataInfo.getCompany(), dsi::setCompany, dsi::removeCompany);
                Processors.apply(metadataInfo.getManager(), dsi::setManager, dsi::removeManager);
                Processors.apply(metadataInfo.getContentType(), dsi::setContentType, dsi::removeContentType);
                Processors.apply(metadataInfo.getStatus(), dsi::setContentStatus, dsi::removeContentStatus);
                // Removes the key and then puts it back, so an empty value only deletes the key.
                for (Map.Entry<String, String> entry : metadataInfo.getCustomProperties().entrySet()) {
                    custom.remove(entry.getKey());
                    if (!entry.getValue().isEmpty()) {
                        custom.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // An empty set is not attached, so no custom section is added for it.
            if (!custom.isEmpty()) {
                document.setCustomProperties(custom);
            }
            // Both streams are written even when new or empty, and then the whole file system is
            // saved to dest.
            summary.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            document.write(fs.getRoot(), DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            fs.writeFilesystem();
        } catch (Exception e) {
            new File(dest).delete();
            return "ficheroCorrupto";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, dlpKept);
    }
}
