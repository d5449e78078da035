package reader;

import model.MetadataInfo;


public final class RtfReader {

    private RtfReader() {
    }

    public static MetadataInfo read(String path) {
        throw new UnsupportedOperationException("View metadata");
    }
}
