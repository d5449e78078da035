package archive.sevenzip;

import java.io.File;
import java.io.IOException;


public final class SevenZipUtil {

    private SevenZipUtil() {
    }

    public static void create7z(String archive, File[] folders) throws IOException {
        throw new UnsupportedOperationException("Folders, archives and metadata search");
    }
}
