/*
 * Reads an OpenDocument package's meta.xml with a namespace-aware DOM parser and maps its Dublin
 * Core and meta elements onto MetadataInfo. The text helper takes the first matching element
 * anywhere below the root, and the date helper turns ISO timestamps into the program's date text.
 * Keywords are joined, the template's xlink:title becomes the template, and each meta:user-defined
 * element becomes a custom property.
 */
package reader;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import license.CommandUtils;
import model.MetadataInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads meta.xml inside an OpenDocument package.
 */
public final class OdfReader {

    public static final String META_NS = "urn:oasis:names:tc:opendocument:xmlns:meta:1.0";
    public static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    private OdfReader() {
    }

    public static MetadataInfo read(String path) {
        MetadataInfo metadataInfo = Readers.start(path);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry("meta.xml");
            if (entry == null) {
                // A package without meta.xml is still valid when it has content.xml and then
                // yields empty metadata; without either it is reported as corrupt.
                return zip.getEntry("content.xml") == null ? Readers.failed(metadataInfo, "ficheroCorrupto") : metadataInfo;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A meta.xml that declares a DOCTYPE fails to parse and is reported through the catch
            // below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element meta;
            try (InputStream in = zip.getInputStream(entry)) {
                meta = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }
            metadataInfo.setTitle(text(meta, DC_NS, "title"));
            metadataInfo.setSubject(text(meta, DC_NS, "subject"));
            metadataInfo.setComments(text(meta, DC_NS, "description"));
            metadataInfo.setAuthor(text(meta, META_NS, "initial-creator"));
            // The initial creator fills author, while dc:creator fills last-modified-by.
            metadataInfo.setLastModifiedBy(text(meta, DC_NS, "creator"));
            metadataInfo.setApplication(text(meta, META_NS, "generator"));
            metadataInfo.setLastPrintedBy(text(meta, META_NS, "printed-by"));
            metadataInfo.setRevisionNumber(text(meta, META_NS, "editing-cycles"));
            metadataInfo.setCreationDate(date(text(meta, META_NS, "creation-date")));
            metadataInfo.setModificationDate(date(text(meta, DC_NS, "date")));
            metadataInfo.setLastPrintedDate(date(text(meta, META_NS, "print-date")));
            String duration = text(meta, META_NS, "editing-duration");
            if (duration != null) {
                // Minutes come from an ISO-8601 duration, and seconds are dropped: PT1H30M20S
                // gives 90. A value that Duration.parse rejects makes the whole read fail.
                metadataInfo.setEditionTotalTime(java.time.Duration.parse(duration.replaceFirst("P(\\d+)D", "P$1DT").replace("TT", "T")).toMinutes());
            }
            NodeList keywords = meta.getElementsByTagNameNS(META_NS, "keyword");
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < keywords.getLength(); i++) {
                joined.append(i > 0 ? ", " : "").append(keywords.item(i).getTextContent());
            }
            // Several meta:keyword elements become one text, as in "a, b"; with none, keywords
            // stay null rather than empty.
            metadataInfo.setKeywords(joined.length() > 0 ? joined.toString() : null);
            NodeList template = meta.getElementsByTagNameNS(META_NS, "template");
            if (template.getLength() > 0) {
                // getAttributeNS returns an empty string when the attribute is missing.
                metadataInfo.setTemplate(((Element) template.item(0)).getAttributeNS("http://www.w3.org/1999/xlink", "title"));
            }
            NodeList custom = meta.getElementsByTagNameNS(META_NS, "user-defined");
            for (int i = 0; i < custom.getLength(); i++) {
                Element property = (Element) custom.item(i);
                // A later property with the same name overwrites an earlier one.
                metadataInfo.getCustomProperties().put(property.getAttributeNS(META_NS, "name"), property.getTextContent());
            }
        } catch (Exception e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }

    private static String text(Element meta, String namespace, String name) {
        NodeList nodes = meta.getElementsByTagNameNS(namespace, name);
        Node node = nodes.getLength() > 0 ? nodes.item(0) : null;
        // An element with empty text counts as missing and yields null.
        return node == null || node.getTextContent().isEmpty() ? null : node.getTextContent();
    }

    /** An ISO date of meta.xml in the one date format of the program. */
    private static String date(String iso) {
        if (iso == null || iso.length() < 19) {
            return null;
        }
        // Only the first 19 characters, yyyy-MM-ddTHH:mm:ss, are kept, which drops fractions and
        // zone suffixes; the time is then read in the system default zone. A date-only value of 10
        // characters yields null.
        LocalDateTime time = LocalDateTime.parse(iso.substring(0, 19));
        return CommandUtils.formatDate(Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
    }
}
