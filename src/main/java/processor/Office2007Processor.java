/*
 * Copies an Office Open XML file to dest and edits the copy's properties in place with POI.
 * Strict-format files are refused. A remove clears the core properties, empties the extended ones
 * and keeps only allowed custom properties. A set passes each field through Processors.apply, via
 * text for Optional setters. Properties are committed and the package is saved on close.
 * Processors.finish then places the file. Failures delete the copy through failed.
 */
package processor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Optional;

import model.MetadataInfo;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackageProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

/**
 * Removes or sets the core, extended and custom properties of an Office Open XML document.
 */
public final class Office2007Processor {

    private Office2007Processor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        boolean dlpKept = false;
        try {
            // Works on a copy at dest, so the source stays unchanged until finish.
            Files.copy(Paths.get(source), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return "ScheduledTaskMsg14";
        }
        // Opened read-write; closing the package at the end of this try saves the changes into
        // dest.
        try (OPCPackage pkg = OPCPackage.open(dest, PackageAccess.READ_WRITE)) {
            if (pkg.isStrictOoxmlFormat()) {
                // revert closes the package without saving, and then the copy is deleted.
                pkg.revert();
                Files.deleteIfExists(Paths.get(dest));
                return "OpenXML-Estricto";
            }
            Processors.saveBefore(source, "Microsoft Office");
            POIXMLProperties properties = new POIXMLProperties(pkg);
            PackageProperties core = pkg.getPackageProperties();
            org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties extended = properties.getExtendedProperties().getUnderlyingProperties();
            CTProperties custom = properties.getCustomProperties().getUnderlyingProperties();
            if (metadataInfo.isRemoveMode()) {
                core.setTitleProperty(Optional.empty());
                core.setSubjectProperty(Optional.empty());
                core.setCreatorProperty(Optional.empty());
                core.setKeywordsProperty(Optional.empty());
                core.setDescriptionProperty(Optional.empty());
                core.setCategoryProperty(Optional.empty());
                core.setContentStatusProperty(Optional.empty());
                core.setContentTypeProperty(Optional.empty());
                core.setLastModifiedByProperty(Optional.empty());
                core.setRevisionProperty(Optional.empty());
                core.setCreatedProperty(Optional.empty());
                core.setModifiedProperty(Optional.empty());
                core.setLastPrintedProperty(Optional.empty());
                core.setIdentifierProperty(Optional.empty());
                core.setLanguageProperty(Optional.empty());
                core.setVersionProperty(Optional.empty());
                // Replaces the extended part's content with an empty element, dropping every
                // extended property at once.
                extended.set(org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties.Factory.newInstance());
                // Runs backwards so that removing index i does not shift the indexes still to
                // check.
                for (int i = custom.sizeOfPropertyArray() - 1; i >= 0; i--) {
                    if (Processors.keepsCustom(custom.getPropertyArray(i).getName())) {
                        dlpKept |= Processors.isDlpLabel(custom.getPropertyArray(i).getName());
                    } else {
                        custom.removeProperty(i);
                    }
                }
            } else {
                // Null leaves a property unchanged and empty clears it; text wraps values in
                // Optional.
                text(metadataInfo.getTitle(), core::setTitleProperty);
                text(metadataInfo.getSubject(), core::setSubjectProperty);
                text(metadataInfo.getAuthor(), core::setCreatorProperty);
                text(metadataInfo.getKeywords(), core::setKeywordsProperty);
                text(metadataInfo.getComments(), core::setDescriptionProperty);
                text(metadataInfo.getCategory(), core::setCategoryProperty);
                text(metadataInfo.getStatus(), core::setContentStatusProperty);
                text(metadataInfo.getContentType(), core::setContentTypeProperty);
                text(metadataInfo.getLastModifiedBy(), core::setLastModifiedByProperty);
                // A revision of "0" is treated as no value and leaves the property unchanged.
                text(metadataInfo.getRevisionNumber() == null || metadataInfo.getRevisionNumber().contentEquals("0") ? null : metadataInfo.getRevisionNumber(), core::setRevisionProperty);
                Processors.apply(metadataInfo.getCreationDate(), value -> core.setCreatedProperty(Optional.of(Processors.date(value))), () -> core.setCreatedProperty(Optional.empty()));
                Processors.apply(metadataInfo.getModificationDate(), value -> core.setModifiedProperty(Optional.of(Processors.date(value))), () -> core.setModifiedProperty(Optional.empty()));
                Processors.apply(metadataInfo.getLastPrintedDate(), value -> core.setLastPrintedProperty(Optional.of(Processors.date(value))), () -> core.setLastPrintedProperty(Optional.empty()));
                // Unset only when present.
                Processors.apply(metadataInfo.getCompany(), extended::setCompany, () -> { if (extended.isSetCompany()) extended.unsetCompany(); });
                Processors.apply(metadataInfo.getManager(), extended::setManager, () -> { if (extended.isSetManager()) extended.unsetManager(); });
                Processors.apply(metadataInfo.getTemplate(), extended::setTemplate, () -> { if (extended.isSetTemplate()) extended.unsetTemplate(); });
                Processors.apply(metadataInfo.getApplication(), extended::setApplication, () -> { if (extended.isSetApplication()) extended.unsetApplication(); });
                // A total of zero or less leaves the stored total time unchanged.
                if (metadataInfo.getEditionTotalTime() > 0) {
                    extended.setTotalTime((int) metadataInfo.getEditionTotalTime());
                }
                for (Map.Entry<String, String> entry : metadataInfo.getCustomProperties().entrySet()) {
                    // Every property with this name is removed first, then one is added back for a
                    // non-empty value. Duplicates therefore collapse into one.
                    for (int i = custom.sizeOfPropertyArray() - 1; i >= 0; i--) {
                        if (custom.getPropertyArray(i).getName().equals(entry.getKey())) {
                            custom.removeProperty(i);
                        }
                    }
                    if (!entry.getValue().isEmpty()) {
                        properties.getCustomProperties().addProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Writes the changed property parts into the package before the try closes and saves
            // it.
            properties.commit();
        } catch (OLE2NotOfficeXmlFileException e) {
            // POI raises this for an OLE2 container. Such a file is reported as protected when the
            // reader finds it encrypted, and as damaged otherwise.
            return failed(dest, reader.OfficeOpenXmlReader.isEncrypted(source) ? "ficheroProtegido" : "ficheroCorrupto");
        } catch (Exception e) {
            return failed(dest, "ficheroCorrupto");
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, dlpKept);
    }

    /**
     * Adapts apply to the Optional setters: a value becomes Optional.of, and an empty value
     * becomes Optional.empty.
     */
    private static void text(String value, java.util.function.Consumer<Optional<String>> setter) {
        Processors.apply(value, text -> setter.accept(Optional.of(text)), () -> setter.accept(Optional.empty()));
    }

    /**
     * Deletes the partial dest. If that deletion fails, the write error is returned instead of the
     * given answer.
     */
    private static String failed(String dest, String answer) {
        try {
            Files.deleteIfExists(Paths.get(dest));
        } catch (IOException e) {
            return "ScheduledTaskMsg14";
        }
        return answer;
    }
}
