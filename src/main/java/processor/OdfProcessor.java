/*
 * Rewrites an OpenDocument zip to dest with a changed meta.xml. The meta.xml is parsed into a DOM,
 * or built as an empty skeleton when the package has none. The first office:meta element is then
 * pruned or filled from the template. A remove keeps only the user-defined properties that
 * keepsCustom allows. A set replaces fields through set and custom properties by name. Every other
 * entry is streamed into a new zip, and the DOM is written last as meta.xml. Processors.finish
 * then places the file.
 */
package processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import model.MetadataInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import reader.OdfReader;

/**
 * Removes or sets the metadata in meta.xml of an OpenDocument package; every other entry is
 * copied as it was.
 */
public final class OdfProcessor {

    private static final String OFFICE_NS = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";

    private OdfProcessor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        boolean[] dlpKept = {false};
        try (ZipFile zip = new ZipFile(source)) {
            // A package without content.xml is not treated as an OpenDocument file.
            if (zip.getEntry("content.xml") == null) {
                return "ficheroCorrupto";
            }
            Processors.saveBefore(source, "Open Office");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A DOCTYPE in meta.xml makes parse throw. The general catch then reports the file as
            // damaged.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document;
            ZipEntry metaEntry = zip.getEntry("meta.xml");
            // With no meta.xml, a root holding an empty office:meta is built. This way both modes
            // find the element they change.
            if (metaEntry == null) {
                document = factory.newDocumentBuilder().newDocument();
                Element root = document.createElementNS(OFFICE_NS, "office:document-meta");
                root.setAttributeNS(OFFICE_NS, "office:version", "1.2");
                root.appendChild(document.createElementNS(OFFICE_NS, "office:meta"));
                document.appendChild(root);
            } else {
                try (InputStream in = zip.getInputStream(metaEntry)) {
                    document = factory.newDocumentBuilder().parse(in);
                }
            }
            // Only the first office:meta element found anywhere in the document is changed.
            Element meta = (Element) document.getElementsByTagNameNS(OFFICE_NS, "meta").item(0);
            if (metadataInfo.isRemoveMode()) {
                NodeList children = meta.getChildNodes();
                // Walks backwards because the child list is live. Removing item i shifts only
                // later indexes, and those have already been visited.
                for (int i = children.getLength() - 1; i >= 0; i--) {
                    // A child can stay only if it is an element with local name user-defined and
                    // keepsCustom allows its name. Every other child, whitespace text included, is
                    // removed.
                    boolean custom = children.item(i) instanceof Element && "user-defined".equals(children.item(i).getLocalName());
                    String name = custom ? ((Element) children.item(i)).getAttributeNS(OdfReader.META_NS, "name") : null;
                    if (custom && Processors.keepsCustom(name)) {
                        dlpKept[0] |= Processors.isDlpLabel(name);
                    } else {
                        meta.removeChild(children.item(i));
                    }
                }
            } else {
                set(meta, OdfReader.DC_NS, "dc:title", metadataInfo.getTitle());
                set(meta, OdfReader.DC_NS, "dc:subject", metadataInfo.getSubject());
                set(meta, OdfReader.DC_NS, "dc:description", metadataInfo.getComments());
                set(meta, OdfReader.META_NS, "meta:initial-creator", metadataInfo.getAuthor());
                set(meta, OdfReader.DC_NS, "dc:creator", metadataInfo.getLastModifiedBy());
                set(meta, OdfReader.META_NS, "meta:generator", metadataInfo.getApplication());
                set(meta, OdfReader.META_NS, "meta:printed-by", metadataInfo.getLastPrintedBy());
                set(meta, OdfReader.META_NS, "meta:keyword", metadataInfo.getKeywords());
                set(meta, OdfReader.META_NS, "meta:editing-cycles", metadataInfo.getRevisionNumber() == null || metadataInfo.getRevisionNumber().contentEquals("0") ? null : metadataInfo.getRevisionNumber());
                set(meta, OdfReader.META_NS, "meta:creation-date", iso(metadataInfo.getCreationDate()));
                set(meta, OdfReader.DC_NS, "dc:date", iso(metadataInfo.getModificationDate()));
                set(meta, OdfReader.META_NS, "meta:print-date", iso(metadataInfo.getLastPrintedDate()));
                // Each key first removes every user-defined element of that name, then adds one
                // back only for a non-empty value. For example, key Project with empty text just
                // deletes it.
                for (Map.Entry<String, String> entry : metadataInfo.getCustomProperties().entrySet()) {
                    NodeList custom = meta.getElementsByTagNameNS(OdfReader.META_NS, "user-defined");
                    // This list covers all descendants and is live, so removal again runs from the
                    // end.
                    for (int i = custom.getLength() - 1; i >= 0; i--) {
                        if (((Element) custom.item(i)).getAttributeNS(OdfReader.META_NS, "name").equals(entry.getKey())) {
                            meta.removeChild(custom.item(i));
                        }
                    }
                    if (!entry.getValue().isEmpty()) {
                        Element property = document.createElementNS(OdfReader.META_NS, "meta:user-defined");
                        property.setAttributeNS(OdfReader.META_NS, "meta:name", entry.getKey());
                        property.setTextContent(entry.getValue());
                        meta.appendChild(property);
                    }
                }
            }
            // A new zip is written at dest rather than the source being changed; entries keep
            // their original order.
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Paths.get(dest)))) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // The old meta.xml is skipped here; the changed DOM is written in its place
                    // after all other entries.
                    if (!entry.getName().equals("meta.xml")) {
                        ZipEntry copy = new ZipEntry(entry.getName());
                        // ZipOutputStream needs a stored entry's size and CRC before its data, so
                        // both are copied. Other entries are compressed again with default
                        // settings.
                        if (entry.getMethod() == ZipEntry.STORED) {
                            copy.setMethod(ZipEntry.STORED);
                            copy.setSize(entry.getSize());
                            copy.setCrc(entry.getCrc());
                        }
                        out.putNextEntry(copy);
                        try (InputStream in = zip.getInputStream(entry)) {
                            in.transferTo(out);
                        }
                    }
                }
                // Added even when the source had no meta.xml.
                out.putNextEntry(new ZipEntry("meta.xml"));
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            }
        } catch (IOException e) {
            // An I/O failure is blamed on the file when dest's folder is writable, and on the
            // write otherwise. Other failures, such as bad XML, count as damage.
            return Files.isWritable(Paths.get(dest).toAbsolutePath().getParent()) ? "ficheroCorrupto" : "ScheduledTaskMsg14";
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, dlpKept[0]);
    }

    /** Replaces the element's value; an empty value removes it, null leaves it. */
    private static void set(Element meta, String namespace, String name, String value) {
        if (value == null) {
            return;
        }
        // Matches only the local part after the prefix, within the given namespace. For example,
        // dc:title matches local name title whatever prefix the file uses.
        NodeList old = meta.getElementsByTagNameNS(namespace, name.substring(name.indexOf(':') + 1));
        for (int i = old.getLength() - 1; i >= 0; i--) {
            meta.removeChild(old.item(i));
        }
        if (!value.isEmpty()) {
            Element element = meta.getOwnerDocument().createElementNS(namespace, name);
            element.setTextContent(value);
            meta.appendChild(element);
        }
    }

    /**
     * Null and empty pass through unchanged, so set leaves or clears the element. Other text is
     * parsed and written as a local date-time in the system zone, without an offset.
     */
    private static String iso(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(Processors.date(value).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
    }
}
