package processor;

import model.MetadataInfo;


public final class Mp3Processor {

    private Mp3Processor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        throw new UnsupportedOperationException("Remove metadata and apply templates");
    }
}
