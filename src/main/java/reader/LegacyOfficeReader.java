package reader;

import model.MetadataInfo;


public final class LegacyOfficeReader {

    private LegacyOfficeReader() {
    }

    public static MetadataInfo read(String path) {
        throw new UnsupportedOperationException("View metadata");
    }
}
