package archive.zip;

import java.io.File;
import java.io.IOException;

public class ZipWriter {

    public void setAppend(String archive) {
        throw new UnsupportedOperationException("Folders, archives and metadata search");
    }

    public void setBaseDir(String baseDir) {
        throw new UnsupportedOperationException("Folders, archives and metadata search");
    }

    public void collectFiles(File folder) {
        throw new UnsupportedOperationException("Folders, archives and metadata search");
    }

    public void writeZip(String archive) throws IOException {
        throw new UnsupportedOperationException("Folders, archives and metadata search");
    }
}
