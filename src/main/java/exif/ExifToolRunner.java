package exif;

import details.MetadataDetails;
import extract.ExtractMode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public class ExifToolRunner {

    public ExifToolRunner(ExifToolOptions options) {
        throw new UnsupportedOperationException("Images, audio and video through exiftool");
    }

    public MetadataDetails readMetadata(File file, ExtractMode mode) throws IOException {
        throw new UnsupportedOperationException("Images, audio and video through exiftool");
    }

    public String writeTags(File file, LinkedHashMap<String, String> tags, String outputDir) throws IOException {
        throw new UnsupportedOperationException("Images, audio and video through exiftool");
    }

    public void close() {
        throw new UnsupportedOperationException("Images, audio and video through exiftool");
    }
}
