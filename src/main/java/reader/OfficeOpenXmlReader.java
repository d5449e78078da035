package reader;

import license.CommandUtils;
import model.MetadataInfo;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ooxml.POIXMLProperties.CoreProperties;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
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
            metadataInfo.setEditionTotalTime(extended.isSetTotalTime() ? extended.getTotalTime() : 0);
            for (CTProperty property : properties.getCustomProperties().getUnderlyingProperties().getPropertyList()) {
                try (XmlCursor cursor = property.newCursor()) {
                    metadataInfo.getCustomProperties().put(property.getName(), cursor.toFirstChild() ? cursor.getTextValue() : "");
                }
            }
        } catch (OLE2NotOfficeXmlFileException e) {
            // An encrypted Office Open XML document is stored inside an OLE2 container
            Readers.failed(metadataInfo, "ficheroProtegidoCL");
        } catch (Exception e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }
}
