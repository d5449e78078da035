/*
 * Runs the external exiftool program in one child process and turns its text output into tag maps
 * or a result line. Reading and writing both go through the synchronized execute. It starts the
 * process when none is alive, writes each argument on its own line followed by -execute, and
 * collects output lines until {ready}. The process and its writer and reader are state shared
 * across calls. close asks exiftool to leave stay-open mode and drops the process, so the next
 * execute starts a new one.
 */
package exif;

import details.MetadataDetails;
import extract.ExtractMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import view.MetaCleanCL;

/**
 * Runs exiftool (the install folder's zLib/tool) for images, audio and video. With STAY_OPEN one
 * process stays open: each command is sent with its -execute and answered up to {ready}.
 */
public class ExifToolRunner {

    /**
     * Decides only whether the process is started in stay-open mode.
     */
    private final ExifToolOptions options;
    /**
     * The process and its two streams are replaced together whenever execute starts a new process.
     */
    private Process process;
    private Writer commands;
    private BufferedReader answers;

    public ExifToolRunner(ExifToolOptions options) {
        this.options = options;
    }

    /** The tags by group, as exiftool -g1 gives them. */
    public MetadataDetails readMetadata(File file, ExtractMode mode) throws IOException {
        MetadataDetails details = new MetadataDetails();
        String group = "";
        // -g1 prints a "---- Group ----" header before each group's tags, -s gives short tag names
        // and -a keeps duplicate tags; the two -- arguments leave out the System group and the
        // version tag.
        for (String line : execute(Arrays.asList("-g1", "-a", "-s", "--System:all", "--ExifToolVersion", file.getAbsolutePath()))) {
            if (line.startsWith("---- ")) {
                // A header like "---- File Info ----" sets the group to File_Info; the header line
                // is kept in entries with a null value but not in tags.
                group = line.substring(5, line.lastIndexOf(" ----")).replace(' ', '_');
                details.getEntries().put(line, null);
            } else if (line.contains(":")) {
                // Only the first colon splits, so a value that contains colons, such as a time,
                // stays whole.
                String tag = line.substring(0, line.indexOf(':')).trim();
                String value = line.substring(line.indexOf(':') + 1).trim();
                String key = group + " " + tag;
                // A repeated group and tag gets a numbered key: a second Author in group XMP is
                // stored as "XMP Author (2)", a third as "XMP Author (3)", so no value is
                // overwritten.
                for (int i = 2; details.getEntries().containsKey(key); i++) {
                    key = group + " " + tag + " (" + i + ")";
                }
                details.getEntries().put(key, value);
                details.getTags().put(key, value);
            }
        }
        return details;
    }

    /** Writes each -Tag=value (an empty value clears it) into outputDir, or in place; answers exiftool's text. */
    public String writeTags(File file, LinkedHashMap<String, String> tags, String outputDir) throws IOException {
        List<String> args = new ArrayList<>();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            // A key without a leading dash gets one, so the entry Author with an empty value
            // becomes -Author=, which clears that tag.
            args.add((tag.getKey().startsWith("-") ? "" : "-") + tag.getKey() + "=" + tag.getValue());
        }
        if (outputDir != null && !outputDir.isEmpty()) {
            args.add("-o");
            // The folder is given with a trailing separator, so exiftool writes a new file inside
            // it; without one, -overwrite_original rewrites the file in place without keeping a
            // backup copy.
            args.add(outputDir.endsWith(File.separator) ? outputDir : outputDir + File.separator);
        } else {
            args.add("-overwrite_original");
        }
        args.add(file.getAbsolutePath());
        return String.join(" ", execute(args));
    }

    private synchronized List<String> execute(List<String> args) throws IOException {
        // A process that has exited is replaced, so a crashed exiftool is started again on the
        // next call.
        if (process == null || !process.isAlive()) {
            List<String> command = new ArrayList<>(Arrays.asList(MetaCleanCL.licenseManager.getExecutablePath()));
            if (options == ExifToolOptions.STAY_OPEN) {
                // "-@ -" makes exiftool read its arguments from standard input, one per line,
                // which is why every argument below ends with a newline.
                command.addAll(Arrays.asList("-stay_open", "True", "-@", "-"));
            }
            // The error stream is merged, so exiftool's warnings arrive among the answer lines.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            answers = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        }
        for (String arg : args) {
            commands.write(arg + "\n");
        }
        commands.write("-execute\n");
        commands.flush();
        List<String> lines = new ArrayList<>();
        // Reading stops at {ready}, which exiftool prints after each -execute in stay-open mode,
        // or at the end of the stream; lines are trimmed, so any indentation is lost.
        for (String line = answers.readLine(); line != null && !line.equals("{ready}"); line = answers.readLine()) {
            lines.add(line.trim());
        }
        return lines;
    }

    /** Asks the open exiftool to end, and ends it if it does not. */
    public synchronized void close() {
        if (process == null) {
            return;
        }
        try {
            // These two lines are read as the arguments -stay_open False, which make exiftool
            // exit; if it has not exited within five seconds, or writing fails, it is destroyed.
            commands.write("-stay_open\nFalse\n");
            commands.close();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
            }
        } catch (IOException | InterruptedException e) {
            process.destroy();
        }
        // Cleared so that a later execute starts a new process.
        process = null;
    }
}
