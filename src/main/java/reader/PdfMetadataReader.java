package reader;

import model.MetadataInfo;


public final class PdfMetadataReader {

    private PdfMetadataReader() {
    }

    public static MetadataInfo read(MetadataInfo metadataInfo) {
        throw new UnsupportedOperationException("View metadata");
    }
}
