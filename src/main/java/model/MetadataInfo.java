/*
 * Holds one document's metadata fields, or the values a template sets. Lombok generates getters
 * and setters for the fields, except the three flags, which are read through hasError,
 * isRemoveMode and isDummyMode.
 */
package model;

import details.MetadataDetails;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The metadata of one document, or the values a template or a search sets.
 */
@Getter
@Setter
public class MetadataInfo implements Serializable {

    private String title, subject, author, keywords, creationDate, modificationDate, lastModifiedBy, revisionNumber;
    private String lastPrintedBy, application, lastPrintedDate, comments, producer, creator, company, manager, category;
    private String status, template, contentType, creationDateFile, modificationDateFile, lastAccessDateFile;
    private long editionTotalTime;
    private String errorMessage, exportFile, filePath, fileType, containerFile;
    private boolean processSignedPdf;
    private MetadataDetails details;
    /**
     * Kept non-null by its initializer and by the setter.
     */
    private Map<String, String> customProperties = new LinkedHashMap<>();
    /**
     * No getters are generated for these flags, but their setters (setError, setRemoveAll,
     * setEmptyTemplate) still are.
     */
    @Getter(lombok.AccessLevel.NONE)
    private boolean error, removeAll, emptyTemplate;

    public boolean hasError() {
        return error;
    }

    public boolean isRemoveMode() {
        return removeAll;
    }

    /** A template with no keys changes nothing. */
    public boolean isDummyMode() {
        return emptyTemplate;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        // A null map becomes an empty one, so callers such as writeRow can call isEmpty without a
        // null test. A non-null map is stored as given.
        this.customProperties = customProperties == null ? new LinkedHashMap<>() : customProperties;
    }
}
