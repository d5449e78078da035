package processor;

import model.MetadataInfo;


public final class RtfProcessor {

    private RtfProcessor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        throw new UnsupportedOperationException("Remove metadata and apply templates");
    }
}
