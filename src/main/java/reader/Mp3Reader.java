package reader;

import model.MetadataInfo;


public final class Mp3Reader {

    private Mp3Reader() {
    }

    public static MetadataInfo read(String path) {
        throw new UnsupportedOperationException("View metadata");
    }
}
