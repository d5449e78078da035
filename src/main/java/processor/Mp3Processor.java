/*
 * Reads an MP3 with mp3agic and saves a copy to dest. The copy always loses the ID3v1 tag and any
 * custom tag. A remove drops the ID3v2 tag too. A set fills the existing ID3v2 tag, or a new one,
 * from the template through Processors.apply. The result goes to Processors.finish, which is never
 * given a DLP warning here.
 */
package processor;

import java.io.File;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import model.MetadataInfo;

/**
 * Removes the ID3 tags of an MP3 file, or sets its ID3v2 tag from a template.
 */
public final class Mp3Processor {

    private Mp3Processor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        Mp3File mp3;
        try {
            mp3 = new Mp3File(source);
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        try {
            Processors.saveBefore(source, "mp3");
            mp3.removeId3v1Tag();
            mp3.removeCustomTag();
            if (metadataInfo.isRemoveMode()) {
                mp3.removeId3v2Tag();
            } else {
                // Fields of an existing ID3v2 tag that the template leaves null stay as they were.
                // A file with no ID3v2 tag gets an empty ID3v2.4 tag.
                ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
                Processors.apply(metadataInfo.getTitle(), tag::setTitle, () -> tag.setTitle(null));
                Processors.apply(metadataInfo.getAuthor(), tag::setArtist, () -> tag.setArtist(null));
                Processors.apply(metadataInfo.getSubject(), tag::setAlbum, () -> tag.setAlbum(null));
                Processors.apply(metadataInfo.getComments(), tag::setComment, () -> tag.setComment(null));
                Processors.apply(metadataInfo.getCreator(), tag::setComposer, () -> tag.setComposer(null));
                Processors.apply(metadataInfo.getCompany(), tag::setPublisher, () -> tag.setPublisher(null));
                Processors.apply(metadataInfo.getApplication(), tag::setEncoder, () -> tag.setEncoder(null));
                // These fields come from custom properties under these exact keys. A missing key
                // gives null, which leaves the field unchanged.
                Processors.apply(metadataInfo.getCustomProperties().get("Year"), tag::setYear, () -> tag.setYear(null));
                Processors.apply(metadataInfo.getCustomProperties().get("Track"), tag::setTrack, () -> tag.setTrack(null));
                Processors.apply(metadataInfo.getCustomProperties().get("Copyright"), tag::setCopyright, () -> tag.setCopyright(null));
                Processors.apply(metadataInfo.getCustomProperties().get("AlbumArtist"), tag::setAlbumArtist, () -> tag.setAlbumArtist(null));
                mp3.setId3v2Tag(tag);
            }
            mp3.save(dest);
        } catch (Exception e) {
            // Deletes any partly written dest before answering.
            new File(dest).delete();
            return "ScheduledTaskMsg14";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, false);
    }
}
