package reader;

import model.MetadataInfo;


public final class OdfReader {

    private OdfReader() {
    }

    public static MetadataInfo read(String path) {
        throw new UnsupportedOperationException("View metadata");
    }
}
