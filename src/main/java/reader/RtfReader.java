/*
 * Reads RTF metadata with regular expressions. The file is decoded as ISO-8859-1 and must start
 * with {\rtf. group finds the info group by matching braces, and the TEXT, TIME and NUMBER
 * patterns are run over that group only. Custom properties come from a separate userprops group
 * anywhere in the file. RtfProcessor uses group and the same group names to splice its output, so
 * the patterns and that writer have to stay in step.
 */
package reader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import license.CommandUtils;
import model.MetadataInfo;

/**
 * Reads the info group of an RTF document.
 */
public final class RtfReader {

    /**
     * Group 2 is the raw value, made of characters other than braces or backslashes plus
     * backslash-escaped pairs; a value holding a nested group does not match and is skipped.
     */
    static final Pattern TEXT = Pattern.compile("\\{\\\\(title|subject|author|keywords|doccomm|operator|manager|company|category)[ ]?((?:[^{}\\\\]|\\\\.)*)\\}");
    /**
     * Group 2 is a run of control words such as \yr2021\mo3, each with an optional minus sign, and
     * may be followed by whitespace before the brace.
     */
    static final Pattern TIME = Pattern.compile("\\{\\\\(creatim|revtim|printim)((?:\\\\[a-z]+-?\\d+)*)\\s*\\}");
    /**
     * When several instances occur in the group, the last one wins.
     */
    static final Pattern NUMBER = Pattern.compile("\\\\(version|edmins)(\\d+)");
    /**
     * Names and values cannot contain braces, and any \proptype number is accepted.
     */
    static final Pattern CUSTOM = Pattern.compile("\\{\\\\propname ([^{}]*)\\}\\\\proptype\\d+\\s*\\{\\\\staticval ([^{}]*)\\}");

    private RtfReader() {
    }

    public static MetadataInfo read(String path) {
        MetadataInfo metadataInfo = Readers.start(path);
        if (metadataInfo.hasError()) {
            return metadataInfo;
        }
        try {
            String rtf = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
            if (!rtf.startsWith("{\\rtf")) {
                return Readers.failed(metadataInfo, "ficheroCorrupto");
            }
            int[] info = group("{\\info", rtf);
            // Without an info group the method returns here, so userprops is not read either.
            if (info == null) {
                return metadataInfo;
            }
            String group = rtf.substring(info[0], info[1]);
            Matcher text = TEXT.matcher(group);
            while (text.find()) {
                String value = unescape(text.group(2));
                switch (text.group(1)) {
                    case "title": metadataInfo.setTitle(value); break;
                    case "subject": metadataInfo.setSubject(value); break;
                    case "author": metadataInfo.setAuthor(value); break;
                    case "keywords": metadataInfo.setKeywords(value); break;
                    case "doccomm": metadataInfo.setComments(value); break;
                    case "operator": metadataInfo.setLastModifiedBy(value); break;
                    case "manager": metadataInfo.setManager(value); break;
                    case "company": metadataInfo.setCompany(value); break;
                    default: metadataInfo.setCategory(value); break;
                }
            }
            Matcher time = TIME.matcher(group);
            while (time.find()) {
                String value = CommandUtils.formatCalendar(calendar(time.group(2)));
                if (time.group(1).equals("creatim")) {
                    metadataInfo.setCreationDate(value);
                } else if (time.group(1).equals("revtim")) {
                    metadataInfo.setModificationDate(value);
                } else {
                    metadataInfo.setLastPrintedDate(value);
                }
            }
            Matcher number = NUMBER.matcher(group);
            while (number.find()) {
                if (number.group(1).equals("version")) {
                    metadataInfo.setRevisionNumber(number.group(2));
                } else {
                    // A digit run too long for a long throws NumberFormatException and is reported
                    // as ficheroCorrupto.
                    metadataInfo.setEditionTotalTime(Long.parseLong(number.group(2)));
                }
            }
            int[] userProps = group("{\\*\\userprops", rtf);
            // The whole file is searched, because the userprops group sits beside info rather than
            // inside it.
            Matcher custom = CUSTOM.matcher(userProps == null ? "" : rtf.substring(userProps[0], userProps[1]));
            while (custom.find()) {
                metadataInfo.getCustomProperties().put(unescape(custom.group(1)), unescape(custom.group(2)));
            }
        } catch (IOException e) {
            Readers.failed(metadataInfo, "PermisosLectura");
        } catch (RuntimeException e) {
            Readers.failed(metadataInfo, "ficheroCorrupto");
        }
        return metadataInfo;
    }

    /** Start and end (after its closing brace) of the group that opens with the given text. */
    public static int[] group(String opening, String rtf) {
        int start = rtf.indexOf(opening);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        // A backslash skips the character after it, so \{ and \} don't change the depth. For
        // "{\info{\title A}}" the depth goes 1, 2, 1, 0, and the result is {0, 17}, with the end
        // exclusive.
        for (int i = start; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return new int[]{start, i + 1};
            }
        }
        throw new IllegalArgumentException("Unbalanced RTF group");
    }

    private static Calendar calendar(String words) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field, so parts missing from the RTF fall back to Calendar defaults
        // rather than the current time.
        calendar.clear();
        Matcher word = Pattern.compile("\\\\([a-z]+)(\\d+)").matcher(words);
        while (word.find()) {
            int value = Integer.parseInt(word.group(2));
            switch (word.group(1)) {
                case "yr": calendar.set(Calendar.YEAR, value); break;
                // RTF months start at 1 and Calendar months at 0, so \mo3 sets 2.
                case "mo": calendar.set(Calendar.MONTH, value - 1); break;
                case "dy": calendar.set(Calendar.DAY_OF_MONTH, value); break;
                case "hr": calendar.set(Calendar.HOUR_OF_DAY, value); break;
                case "min": calendar.set(Calendar.MINUTE, value); break;
                case "sec": calendar.set(Calendar.SECOND, value); break;
                // Unknown control words are ignored.
                default: break;
            }
        }
        return calendar;
    }

    /** RTF text with its \'hh, \{, \} and \\ escapes turned back into characters. */
    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // \'hh is read as one windows-1252 byte, so caf\'e9 becomes café; non-hex digits throw
            // NumberFormatException.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '\'' && i + 3 < text.length()) {
                out.append(new String(new byte[]{(byte) Integer.parseInt(text.substring(i + 2, i + 4), 16)}, java.nio.charset.Charset.forName("windows-1252")));
                i += 3;
            } else if (c == '\\' && i + 1 < text.length()) {
                // Any other escaped character is kept without its backslash, while a trailing lone
                // backslash is kept as is.
                out.append(text.charAt(++i));
            } else {
                out.append(c);
            }
        }
        // Surrounding whitespace is dropped, including the space that may separate a control word
        // from its value.
        return out.toString().trim();
    }
}
