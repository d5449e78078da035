package view;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the program as a user does, through MetaCleanCL.main, and answers what it printed.
 */
final class Cli {

    private Cli() {
    }

    /**
     * Runs replace System.out for the whole JVM, so two runs must never overlap.
     */
    static String run(String... args) {
        // What a new process starts with: a failed run leaves its error on the shared licence state
        MetaCleanCL.licenseManager.setFailed(false);
        MetaCleanCL.licenseManager.setErrorMessage("");
        // Cleared so each run builds these anew, as a fresh process would.
        MetaCleanCL.fileHandler = null;
        MetaCleanCL.syncConfig = null;
        MetaCleanCL.tempPathMap = null;
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MetaCleanCL.main(args);
        } finally {
            System.setOut(console);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // Echoed so a failing assertion can be read against the run's output.
        console.print(printed);
        return printed;
    }

    /** The install folder the tests run from: where LicenseManager was loaded. */
    static Path installDir() {
        return Paths.get(MetaCleanCL.licenseManager.getInstallDir());
    }

    static String path(Path file) {
        return file.toAbsolutePath().toString();
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static File file(Path folder, String name) {
        return folder.resolve(name).toFile();
    }
}
