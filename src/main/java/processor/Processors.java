package processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import license.CommandUtils;
import model.MetadataInfo;
import view.MetaCleanCL;

/**
 * What every processor shares: the checks before a file is written, the custom properties that
 * survive a remove, and putting the written file in its place.
 */
public final class Processors {

    private Processors() {
    }

    /** The answer for a file that cannot be processed or that an empty template leaves, or null to go on. */
    static String check(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        File file = new File(source);
        // dest's folders are created even when a check below then fails.
        new File(dest).getAbsoluteFile().getParentFile().mkdirs();
        String permissions = CommandUtils.checkPermissions(file, true, removeFile, false);
        if (!permissions.contentEquals("correcto")) {
            return permissions;
        }
        if (file.length() == 0) {
            return "ficheroVacio";
        }
        // Dummy mode answers here, before anything is recorded or written.
        return metadataInfo.isDummyMode() ? "correcto::::Dummie" : null;
    }

    /** Records the metadata the file had before it is changed, when the install keeps them. */
    public static void saveBefore(String source, String type) {
        if (MetaCleanCL.licenseManager.getMetadataSave()) {
            MetadataInfo before = new MetadataInfo();
            before.setFileType(type);
            before.setFilePath(source);
            CommandUtils.saveProcessedMetadata(before, false);
        }
    }

    /** A template value: null leaves the field as it is, an empty text clears it. */
    static void apply(String value, Consumer<String> setter, Runnable remover) {
        // Null leaves the field, empty text clears it, and anything else is set.
        if (value != null && value.isEmpty()) {
            remover.run();
        } else if (value != null) {
            setter.accept(value);
        }
    }

    static Date date(String value) {
        // Null or empty gives null, without calling the parser.
        return value == null || value.isEmpty() ? null : CommandUtils.parseDate(value);
    }

    /** Whether a remove keeps this custom property: all are kept when protected, else the DLP labels. */
    static boolean keepsCustom(String name) {
        // When custom properties are protected, a remove keeps all of them.
        return MetaCleanCL.licenseManager.getProtectCustomProperties() || isDlpLabel(name);
    }

    static boolean isDlpLabel(String name) {
        String[] labels = MetaCleanCL.licenseManager.getDlpTagLabels();
        // Labels are trimmed and matched without case, but name is not trimmed. With no labels
        // configured, nothing matches.
        return labels != null && Arrays.stream(labels).anyMatch(label -> label.trim().equalsIgnoreCase(name));
    }

    /**
     * Puts the written dest in its place (over the source when removeFile), marks it as processed
     * and gives the processor's answer.
     */
    static String finish(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile, boolean dlpKept) {
        String written = dest;
        // When the move over the source fails, the source stays as it was, dest is deleted, and
        // the answer is "ficheroAbierto".
        if (removeFile) {
            try {
                Files.move(Paths.get(dest), Paths.get(source), StandardCopyOption.REPLACE_EXISTING);
                written = source;
            } catch (IOException e) {
                new File(dest).delete();
                return "ficheroAbierto";
            }
        }
        // applyMetadata gets the path the file ends up at.
        CommandUtils.applyMetadata(metadataInfo, written);
        // A warning is returned when a remove kept at least one DLP label.
        return dlpKept ? "correcto::::DlpWarning" : "correcto";
    }
}
