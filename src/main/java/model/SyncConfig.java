package model;

import lombok.Getter;
import lombok.Setter;

/**
 * The folders that sync.properties sets to watch, up to five, and the log settings.
 */
@Getter
@Setter
public class SyncConfig {

    /**
     * The directory, types, action, recursive and enabled fields that share a number describe the
     * same watched folder.
     */
    private String directory1, directory2, directory3, directory4, directory5;
    private String fileTypes1, fileTypes2, fileTypes3, fileTypes4, fileTypes5;
    private String metadataAction1, metadataAction2, metadataAction3, metadataAction4, metadataAction5;
    private boolean recursive1, recursive2, recursive3, recursive4, recursive5;
    private boolean enabled1, enabled2, enabled3, enabled4, enabled5;
    private String logFile;
    private boolean sendLogEnabled;
}
