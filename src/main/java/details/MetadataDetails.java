package details;

import java.io.Serializable;
import java.util.LinkedHashMap;

import lombok.Getter;

/**
 * The tags exiftool read from a file: tags by name, and entries as printMetadata prints them.
 */
@Getter
public class MetadataDetails implements Serializable {

    /**
     * Keeps exiftool's output order.
     */
    private final LinkedHashMap<String, String> tags = new LinkedHashMap<>();
    /**
     * Also holds each group header line with a null value; tags holds only the tag lines.
     */
    private final LinkedHashMap<String, String> entries = new LinkedHashMap<>();
}
