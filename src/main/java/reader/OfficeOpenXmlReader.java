package reader;

import model.MetadataInfo;


public final class OfficeOpenXmlReader {

    private OfficeOpenXmlReader() {
    }

    public static MetadataInfo Office2007(String path) {
        throw new UnsupportedOperationException("View metadata");
    }
}
