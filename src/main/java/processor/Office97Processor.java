package processor;

import model.MetadataInfo;


public final class Office97Processor {

    private Office97Processor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        throw new UnsupportedOperationException("Remove metadata and apply templates");
    }
}
