package archive.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Packs a folder into a zip file, each entry named relative to the base folder.
 */
public class ZipWriter {

    private String archive;
    private Path baseDir;
    /**
     * Cleared by setAppend, and filled only by collectFiles.
     */
    private final List<File> files = new ArrayList<>();

    /** The archive that the collected files are written into; a new archive starts a new list. */
    public void setAppend(String archive) {
        this.archive = archive;
        files.clear();
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = Paths.get(baseDir);
    }

    /** Collects the folder's files, all the way down, and its empty sub-folders. */
    public void collectFiles(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                String[] grandChildren = child.list();
                // Only plain files and empty folders are kept. A folder with content appears only
                // through its own entries, and a folder whose listing fails (null) gets no entry.
                if (!child.isDirectory() || grandChildren != null && grandChildren.length == 0) {
                    files.add(child);
                }
                collectFiles(child);
            }
        }
    }

    /**
     * A null archive falls back to the one given to setAppend. baseDir must be set and must
     * contain every collected file, or relativize gives ".." names.
     */
    public void writeZip(String archive) throws IOException {
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(new File(archive == null ? this.archive : archive))) {
            for (File file : files) {
                String name = baseDir.relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                // The trailing '/' marks the entry as a directory in the zip.
                out.putArchiveEntry(new ZipArchiveEntry(file, file.isDirectory() ? name + "/" : name));
                if (file.isFile()) {
                    Files.copy(file.toPath(), out);
                }
                out.closeArchiveEntry();
            }
        }
    }
}
