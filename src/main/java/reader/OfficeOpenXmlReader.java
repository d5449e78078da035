/*
 * Reads an Office Open XML package through POI's POIXMLProperties, covering core fields, the
 * extended ones (company, manager, template, application, total time) and custom properties. The
 * package is opened read-only. When POI reports an OLE2 file instead of a zip package, isEncrypted
 * picks between the protected-file key and the corrupt-file key.
 */
package reader;

import java.io.File;

import license.CommandUtils;
import model.MetadataInfo;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ooxml.POIXMLProperties.CoreProperties;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

/**
 * Reads the core, extended and custom properties of an Office Open XML document.
 */
public final class OfficeOpenXmlReader {

    private OfficeOpenXmlReader() {
    }

    public static MetadataInfo Office2007(String path) {
        MetadataInfo metadataInfo = Readers.start(path);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try (OPCPackage pkg = OPCPackage.open(path, PackageAccess.READ)) {
            POIXMLProperties properties = new POIXMLProperties(pkg);
            CoreProperties core = properties.getCoreProperties();
            metadataInfo.setTitle(core.getTitle());
            metadataInfo.setSubject(core.getSubject());
            metadataInfo.setAuthor(core.getCreator());
            metadataInfo.setKeywords(core.getKeywords());
            metadataInfo.setComments(core.getDescription());
            metadataInfo.setCategory(core.getCategory());
            metadataInfo.setStatus(core.getContentStatus());
            metadataInfo.setContentType(core.getContentType());
            metadataInfo.setLastModifiedBy(core.getLastModifiedByUser());
            metadataInfo.setRevisionNumber(core.getRevision());
            metadataInfo.setCreationDate(CommandUtils.formatDate(core.getCreated()));
            metadataInfo.setModificationDate(CommandUtils.formatDate(core.getModified()));
            metadataInfo.setLastPrintedDate(CommandUtils.formatDate(core.getLastPrinted()));
            CTProperties extended = properties.getExtendedProperties().getUnderlyingProperties();
            metadataInfo.setCompany(extended.getCompany());
            metadataInfo.setManager(extended.getManager());
            metadataInfo.setTemplate(extended.getTemplate());
            metadataInfo.setApplication(extended.getApplication());
            // A missing TotalTime element gives 0 rather than an exception.
            metadataInfo.setEditionTotalTime(extended.isSetTotalTime() ? extended.getTotalTime() : 0);
            for (CTProperty property : properties.getCustomProperties().getUnderlyingProperties().getPropertyList()) {
                try (XmlCursor cursor = property.newCursor()) {
                    // The first child of a custom property is its typed value element, and its
                    // text is stored; a property without a child is stored with an empty value.
                    metadataInfo.getCustomProperties().put(property.getName(), cursor.toFirstChild() ? cursor.getTextValue() : "");
                }
            }
        } catch (OLE2NotOfficeXmlFileException e) {
            // An encrypted OOXML file is stored inside an OLE2 container, which is why the OLE2
            // exception alone doesn't say whether the file is corrupt.
            Readers.failed(metadataInfo, isEncrypted(path) ? "ficheroProtegidoCL" : "ficheroCorrupto");
        } catch (Exception e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }

    /** Whether this OLE2 container is an encrypted Office Open XML document: one that holds its EncryptionInfo. */
    public static boolean isEncrypted(String path) {
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(path), true)) {
            return fs.getRoot().hasEntry("EncryptionInfo");
        } catch (Exception e) {
            // Any failure to open the file as OLE2 answers false.
            return false;
        }
    }
}
