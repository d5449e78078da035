/*
 * Rewrites an RTF file's metadata. It first reads the current values through RtfReader, then
 * builds the wanted values in a MetadataInfo and an ordered custom-property map. The old userprops
 * group is cut out, and a new info group, followed by a new userprops group, goes in place of the
 * old info group. The result is written to dest. In remove mode only the custom properties that
 * Processors.keepsCustom accepts survive; otherwise the caller's values are merged over the
 * document's. Processors.check must pass and the read must succeed before anything is written.
 */
package processor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import model.MetadataInfo;

import reader.RtfReader;

/**
 * Removes or sets the info group and the custom properties (the userprops group) of an
 * RTF document.
 */
public final class RtfProcessor {

    private RtfProcessor() {
    }

    /**
     * Answers with a message key from the checks, the read or a caught exception, or else with
     * whatever Processors.finish returns.
     */
    public static String process(String source, String dest, MetadataInfo metadataInfo, Boolean removeFile) {
        String error = Processors.check(source, dest, metadataInfo, removeFile);
        if (error != null) {
            return error;
        }
        MetadataInfo current = RtfReader.read(source);
        if (current.hasError()) {
            return current.getErrorMessage();
        }
        // Becomes true when a kept custom property is one that Processors.isDlpLabel accepts; it
        // stays false in set mode and is handed to finish.
        boolean dlpKept = false;
        try {
            Processors.saveBefore(source, "Microsoft Office");
            // ISO-8859-1 maps each byte to exactly one char and back, so writing with the same
            // charset keeps every byte outside the spliced groups unchanged, and string offsets
            // match byte offsets.
            String rtf = new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.ISO_8859_1);
            Map<String, String> custom = new LinkedHashMap<>();
            if (metadataInfo.isRemoveMode()) {
                for (Map.Entry<String, String> entry : current.getCustomProperties().entrySet()) {
                    if (Processors.keepsCustom(entry.getKey())) {
                        custom.put(entry.getKey(), entry.getValue());
                        dlpKept |= Processors.isDlpLabel(entry.getKey());
                    }
                }
                // An empty MetadataInfo makes the info group below come out as a bare {\info}
                // group with no fields.
                current = new MetadataInfo();
            } else {
                merge(metadataInfo, current);
                custom.putAll(current.getCustomProperties());
                // Removing before putting moves a key to the end of the insertion order, and an
                // empty value deletes it: for document {A=1, B=2} and template {A=3, B=""}, the
                // map goes {B=2, A=3} and then {A=3}.
                for (Map.Entry<String, String> entry : metadataInfo.getCustomProperties().entrySet()) {
                    custom.remove(entry.getKey());
                    if (!entry.getValue().isEmpty()) {
                        custom.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The whole old userprops group is dropped, because the kept or merged properties are
            // written again right after the new info group; info is searched only after this cut,
            // so its offsets fit the shortened text.
            int[] userProps = RtfReader.group("{\\*\\userprops", rtf);
            if (userProps != null) {
                rtf = rtf.substring(0, userProps[0]) + rtf.substring(userProps[1]);
            }
            StringBuilder info = new StringBuilder("{\\info");
            text(info, "title", current.getTitle());
            text(info, "subject", current.getSubject());
            text(info, "author", current.getAuthor());
            text(info, "keywords", current.getKeywords());
            text(info, "doccomm", current.getComments());
            text(info, "operator", current.getLastModifiedBy());
            text(info, "manager", current.getManager());
            text(info, "company", current.getCompany());
            text(info, "category", current.getCategory());
            time(info, "creatim", current.getCreationDate());
            time(info, "revtim", current.getModificationDate());
            time(info, "printim", current.getLastPrintedDate());
            // A revision of "0" is left out, just like a null or empty one.
            if (current.getRevisionNumber() != null && !current.getRevisionNumber().isEmpty() && !current.getRevisionNumber().contentEquals("0")) {
                info.append("{\\version").append(current.getRevisionNumber()).append('}');
            }
            // Zero or negative editing minutes write no \edmins.
            if (current.getEditionTotalTime() > 0) {
                info.append("{\\edmins").append(current.getEditionTotalTime()).append('}');
            }
            info.append('}');
            // The userprops group follows the closing brace of info as a sibling group; each
            // property is written as \proptype30 with a \staticval, which matches
            // RtfReader.CUSTOM.
            if (!custom.isEmpty()) {
                info.append("{\\*\\userprops ");
                custom.forEach((name, value) -> info.append("{\\propname ").append(escape(name)).append("}\\proptype30{\\staticval ").append(escape(value)).append('}'));
                info.append('}');
            }
            int[] group = RtfReader.group("{\\info", rtf);
            // Without an info group, the new groups go before the first '{' after the opening one.
            // If there is none, they go before the last character: "{\rtf1 hi}" becomes "{\rtf1
            // hi{\info}}".
            int header = rtf.indexOf('{', 1);
            rtf = group != null ? rtf.substring(0, group[0]) + info + rtf.substring(group[1]) : rtf.substring(0, header < 0 ? rtf.length() - 1 : header) + info + rtf.substring(header < 0 ? rtf.length() - 1 : header);
            Files.write(Paths.get(dest), rtf.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return "ScheduledTaskMsg14";
        } catch (RuntimeException e) {
            // RtfReader.group throws IllegalArgumentException on unbalanced braces, which ends up
            // here.
            return "ficheroCorrupto";
        }
        return Processors.finish(source, dest, metadataInfo, removeFile, dlpKept);
    }

    /** The template's values over the document's: null leaves a value, an empty text clears it. */
    private static void merge(MetadataInfo template, MetadataInfo current) {
        Processors.apply(template.getTitle(), current::setTitle, () -> current.setTitle(null));
        Processors.apply(template.getSubject(), current::setSubject, () -> current.setSubject(null));
        Processors.apply(template.getAuthor(), current::setAuthor, () -> current.setAuthor(null));
        Processors.apply(template.getKeywords(), current::setKeywords, () -> current.setKeywords(null));
        Processors.apply(template.getComments(), current::setComments, () -> current.setComments(null));
        Processors.apply(template.getLastModifiedBy(), current::setLastModifiedBy, () -> current.setLastModifiedBy(null));
        Processors.apply(template.getManager(), current::setManager, () -> current.setManager(null));
        Processors.apply(template.getCompany(), current::setCompany, () -> current.setCompany(null));
        Processors.apply(template.getCategory(), current::setCategory, () -> current.setCategory(null));
        Processors.apply(template.getCreationDate(), current::setCreationDate, () -> current.setCreationDate(null));
        Processors.apply(template.getModificationDate(), current::setModificationDate, () -> current.setModificationDate(null));
        Processors.apply(template.getLastPrintedDate(), current::setLastPrintedDate, () -> current.setLastPrintedDate(null));
        // An empty template revision is copied, so process writes no \version; "0" is never
        // copied, so the document's revision stays.
        if (template.getRevisionNumber() != null && !template.getRevisionNumber().contentEquals("0")) {
            current.setRevisionNumber(template.getRevisionNumber());
        }
        // Only positive minutes replace the document's value, so a template cannot set it to zero.
        if (template.getEditionTotalTime() > 0) {
            current.setEditionTotalTime(template.getEditionTotalTime());
        }
    }

    private static void text(StringBuilder info, String word, String value) {
        // Writes {\word value} only for non-empty text: word title with value a{b} gives {\title
        // a\{b\}}.
        if (value != null && !value.isEmpty()) {
            info.append("{\\").append(word).append(' ').append(escape(value)).append('}');
        }
    }

    private static void time(StringBuilder info, String word, String value) {
        // Values that Processors.date cannot parse are skipped. Calendar uses the default time
        // zone, and its MONTH is zero-based, so 2 is written as \mo3. Numbers are not zero-padded,
        // as in \min7.
        if (value != null && !value.isEmpty() && Processors.date(value) != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(Processors.date(value));
            info.append("{\\").append(word).append("\\yr").append(c.get(Calendar.YEAR)).append("\\mo").append(c.get(Calendar.MONTH) + 1).append("\\dy").append(c.get(Calendar.DAY_OF_MONTH))
                    .append("\\hr").append(c.get(Calendar.HOUR_OF_DAY)).append("\\min").append(c.get(Calendar.MINUTE)).append("\\sec").append(c.get(Calendar.SECOND)).append('}');
        }
    }

    /** Text as RTF: braces and backslashes escaped, other than ASCII as \'hh of windows-1252. */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') {
                out.append('\\').append(c);
            } else if (c < 128) {
                out.append(c);
            } else {
                // é becomes \'e9. getBytes swaps a character that windows-1252 lacks for '?',
                // which is written as \'3f.
                for (byte b : String.valueOf(c).getBytes(Charset.forName("windows-1252"))) {
                    // Masking with 0xFF turns the signed byte into 0..255, so e9 is printed
                    // instead of a negative value.
                    out.append(String.format("\\'%02x", b & 0xFF));
                }
            }
        }
        return out.toString();
    }
}
