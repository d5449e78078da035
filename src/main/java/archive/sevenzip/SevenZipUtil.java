/*
 * Writes the contents of several folders into one 7z archive. Each folder is walked in full, with
 * its own root left out. Every file or sub-folder below it becomes an entry named by its path
 * relative to that folder, using forward slashes.
 */
package archive.sevenzip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/**
 * Packs folders into a 7z file, each entry named relative to its folder.
 */
public final class SevenZipUtil {

    private SevenZipUtil() {
    }

    public static void create7z(String archive, File[] folders) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(new File(archive))) {
            for (File folder : folders) {
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(folder.toPath())) {
                    paths = walk.filter(path -> !path.equals(folder.toPath())).collect(Collectors.toList());
                }
                for (Path path : paths) {
                    out.putArchiveEntry(out.createArchiveEntry(path.toFile(), folder.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
                    if (Files.isRegularFile(path)) {
                        // Only regular files carry data; a directory entry is opened and closed
                        // with no bytes written.
                        out.write(Files.readAllBytes(path));
                    }
                    out.closeArchiveEntry();
                }
            }
        }
    }
}
