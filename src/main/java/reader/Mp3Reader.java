package reader;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import model.MetadataInfo;

/**
 * Reads the ID3v2 tag of an MP3 file, or its ID3v1 tag when it has no ID3v2 one.
 */
public final class Mp3Reader {

    private Mp3Reader() {
    }

    public static MetadataInfo read(String path) {
        MetadataInfo metadataInfo = Readers.start(path);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try {
            Mp3File mp3 = new Mp3File(path);
            // ID3v2 extends ID3v1 in mp3agic, so one variable holds either tag; ID3v2 wins when
            // both exist.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            // A file with no tag at all is a valid, empty result, not an error.
            if (tag == null) {
                return metadataInfo;
            }
            metadataInfo.setTitle(tag.getTitle());
            metadataInfo.setAuthor(tag.getArtist());
            metadataInfo.setSubject(tag.getAlbum());
            metadataInfo.setComments(tag.getComment());
            metadataInfo.setCategory(tag.getGenreDescription());
            put(metadataInfo, "Year", tag.getYear());
            put(metadataInfo, "Track", tag.getTrack());
            if (tag instanceof ID3v2) {
                ID3v2 v2 = (ID3v2) tag;
                metadataInfo.setCreator(v2.getComposer());
                metadataInfo.setCompany(v2.getPublisher());
                metadataInfo.setApplication(v2.getEncoder());
                put(metadataInfo, "AlbumArtist", v2.getAlbumArtist());
                put(metadataInfo, "Copyright", v2.getCopyright());
            }
        } catch (Exception e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }

    private static void put(MetadataInfo metadataInfo, String name, String value) {
        // Blank values are skipped, and kept values are stored trimmed.
        if (value != null && !value.trim().isEmpty()) {
            metadataInfo.getCustomProperties().put(name, value.trim());
        }
    }
}
