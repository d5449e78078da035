/*
 * Checks the program's answers to empty, informational and malformed command lines through
 * Cli.run: help, version, MetaCleanID, a refused activation code, option validation, and messages
 * under a Spanish default locale.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandLineTest {

    /**
     * Only the Spanish test changes the locale, but no method order is declared here, so the reset
     * follows every test.
     */
    @AfterEach
    void englishAgain() {
        Locale.setDefault(Locale.US);
    }

    @Test
    void noArgumentShowsTheHelp() {
        String out = Cli.run();
        assertTrue(out.contains(" USAGE:"));
        assertTrue(out.contains("-metadata [template-N|remove|export|view]"));
    }

    @Test
    void versionIsTheTrialEdition() {
        assertEquals("MetaClean Command Line v.3.6.0 -Personal Edition (Trial License)-", Cli.run("-v").trim());
    }

    @Test
    void metaCleanIdIsStable() {
        String first = Cli.run("-MetaCleanID").trim();
        // Four groups of four upper-case hex digits joined by hyphens, and the same value on a
        // second run.
        assertTrue(first.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), first);
        assertEquals(first, Cli.run("-MetaCleanID").trim());
    }

    @Test
    void activationIsRefusedAndTheKeyStays() throws Exception {
        Path key = Cli.installDir().resolve("activation").resolve("activation.key");
        // Compared byte for byte after the refused code, so the key file must stay untouched and
        // the edition still reads as trial.
        byte[] before = Files.readAllBytes(key);
        String out = Cli.run("-activate", "SOMECODE-123456");
        assertTrue(out.contains("The activation code is not valid"), out);
        assertArrayEquals(before, Files.readAllBytes(key));
        assertTrue(Cli.run("-v").contains("(Trial License)"));
    }

    @Test
    void wrongCommandLinesProcessNothing() {
        assertTrue(Cli.run("-f", "/tmp/a.pdf", "-d", "/tmp", "-metadata", "view").contains("Only one of the options -f, -d and -watchDir can be used"));
        assertTrue(Cli.run("-metadata", "view").contains("The option -metadata needs -f, -d or -watchDir"));
        assertTrue(Cli.run("-f", "/tmp/a.pdf").contains("The option -metadata is required"));
        assertTrue(Cli.run("-d", "/tmp", "-type", "pdf", "-metadata", "export").contains("needs -fileExp"));
        assertTrue(Cli.run("-d").contains("Missing value for the option -d"));
        // An unknown option stops the run before -v prints the version, even though -v comes
        // first.
        String out = Cli.run("-v", "-bogus");
        assertTrue(out.contains("Unknown option: -bogus"), out);
        assertFalse(out.contains("Trial License"));
    }

    @Test
    void spanishSystemGetsSpanishMessages() {
        // Set before the run, so the messages follow the default locale at that moment.
        Locale.setDefault(new Locale("es", "ES"));
        String out = Cli.run("-f", "/tmp/a.pdf", "-metadata", "template-99");
        assertTrue(out.contains("No se encuentra la plantilla"), out);
        assertTrue(Cli.run("-bogus").contains("Opción desconocida: -bogus"));
        assertTrue(Cli.run("-f", "/tmp/a.pdf", "-d", "/tmp", "-metadata", "view").contains("Solo se puede usar una de las opciones -f, -d y -watchDir"));
    }
}
