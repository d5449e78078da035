/*
 * Rewrites an AVI file's top-level RIFF chunks. After Processors.check passes, the whole file is
 * read into memory and its RIFF/AVI header is checked. Each top-level chunk is copied except LIST
 * INFO lists. In template mode a new INFO list is appended, then a new RIFF header with the
 * recomputed size is written to the destination. Processors.finish completes the step.
 */
package processor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import model.MetadataInfo;

/**
 * Removes or sets the RIFF INFO list of an AVI file (title, author, comments and so on); every
 * other chunk is copied as it was.
 */
public final class AviProcessor {

    private AviProcessor() {
    }

    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        try {
            // RIFF sizes are little-endian 32-bit integers.
            ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(Paths.get(source))).order(ByteOrder.LITTLE_ENDIAN);
            // Files shorter than the 12-byte RIFF header are rejected.
            if (avi.limit() < 12 || !fourCC(avi, 0).equals("RIFF") || !fourCC(avi, 8).equals("AVI ")) {
                return "formatoFicheroIncorrecto";
            }
            Processors.saveBefore(source, "avi");
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            // The first chunk starts just after "RIFF", the size and "AVI ".
            int position = 12;
            // A tail shorter than one 8-byte chunk header is dropped.
            while (position + 8 <= avi.limit()) {
                int size = avi.getInt(position + 4);
                // Chunks are padded to an even length. For example, size 5 at position 12 gives
                // 12+8+5+1 = 26.
                int end = position + 8 + size + (size & 1);
                // A size above Integer.MAX_VALUE reads as negative. Either bad case returns before
                // anything is written to the destination.
                if (size < 0 || end > avi.limit()) {
                    return "ficheroCorrupto";
                }
                // The walk never enters lists, so only top-level INFO lists are dropped. INFO
                // lists nested inside other lists are kept.
                if (!(fourCC(avi, position).equals("LIST") && fourCC(avi, position + 8).equals("INFO"))) {
                    chunks.write(avi.array(), position, end - position);
                }
                position = end;
            }
            // In remove mode no INFO list is written. Otherwise it goes after all the other
            // chunks.
            if (!metadataInfo.isRemoveMode()) {
                chunks.write(infoList(metadataInfo));
            }
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            // The size counts the chunks plus the 4 bytes of "AVI ". For example, 1000 bytes of
            // chunks gives 1004.
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(chunks.size() + 4).put("AVI ".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header.array());
            chunks.writeTo(out);
            Files.write(Paths.get(dest), out.toByteArray());
        } catch (IOException e) {
            // Any read or write failure is reported with this message key.
            return "ScheduledTaskMsg14";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, false);
    }

    private static String fourCC(ByteBuffer buffer, int position) {
        return new String(buffer.array(), position, 4, StandardCharsets.US_ASCII);
    }

    /** A LIST INFO chunk with the template's values that are set. */
    private static byte[] infoList(MetadataInfo metadataInfo) throws IOException {
        // Each pair is an INFO item id and its value. Null or empty values are left out.
        String[][] fields = {{"INAM", metadataInfo.getTitle()}, {"IART", metadataInfo.getAuthor()}, {"ISBJ", metadataInfo.getSubject()},
            {"IKEY", metadataInfo.getKeywords()}, {"ICMT", metadataInfo.getComments()}, {"IGNR", metadataInfo.getCategory()},
            {"ISFT", metadataInfo.getApplication()}, {"ICRD", metadataInfo.getCreationDate()}, {"ICOP", metadataInfo.getCompany()}};
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (String[] field : fields) {
            if (field[1] != null && !field[1].isEmpty()) {
                // Text is UTF-8 with a closing NUL that is counted in the size. For example, "Hi"
                // gives a size of 3, plus one zero pad byte, for a 12-byte item.
                byte[] text = (field[1] + "\0").getBytes(StandardCharsets.UTF_8);
                ByteBuffer item = ByteBuffer.allocate(8 + text.length + (text.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
                item.put(field[0].getBytes(StandardCharsets.US_ASCII)).putInt(text.length).put(text);
                items.write(item.array());
            }
        }
        ByteBuffer list = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // The list size counts the items plus the 4 bytes of "INFO". With no values set, the list
        // holds only its header.
        list.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(items.size() + 4).put("INFO".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(list.array());
        items.writeTo(out);
        return out.toByteArray();
    }
}
