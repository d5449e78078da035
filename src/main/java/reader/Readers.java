package reader;

import java.io.File;

import license.CommandUtils;
import model.MetadataInfo;

/**
 * What every reader shares: the checks made before a file is opened, and the error answer.
 */
final class Readers {

    private Readers() {
    }

    /** The message key of a file that cannot be read, or null when it can. */
    static String check(String path) {
        File file = new File(path);
        String permissions = CommandUtils.checkPermissions(file, true, false, false);
        // Any answer but "correcto" is itself the message key returned.
        if (!permissions.contentEquals("correcto")) {
            return permissions;
        }
        // An empty file is rejected before any parser sees it.
        return file.length() == 0 ? "ficheroVacio" : null;
    }

    /**
     * Returns the same object so callers can fail and return in one line.
     */
    static MetadataInfo failed(MetadataInfo metadataInfo, String messageKey) {
        metadataInfo.setError(true);
        metadataInfo.setErrorMessage(messageKey);
        return metadataInfo;
    }

    /** An empty MetadataInfo for the file, or one with its error when it cannot be read. */
    static MetadataInfo start(String path) {
        MetadataInfo metadataInfo = new MetadataInfo();
        metadataInfo.setFilePath(path);
        String error = check(path);
        return error == null ? metadataInfo : failed(metadataInfo, error);
    }
}
