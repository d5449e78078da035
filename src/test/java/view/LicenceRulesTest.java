/*
 * Checks that labels listed in dlpTagLabels survive metadata removal: a template puts one on a
 * DOCX, then remove keeps it and warns while dropping the rest. dlpLabels rewrites the install's
 * activation.key and shippedKey writes the saved bytes back.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import license.LicenseManager;

/** activation.key's DLP labels, set before MetaCleanCL loads its licence. */
class LicenceRulesTest {

    static Path key;
    static byte[] shippedKey;

    @TempDir
    Path dir;

    @BeforeAll
    static void dlpLabels() throws Exception {
        key = Paths.get(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("activation/activation.key");
        shippedKey = Files.readAllBytes(key);
        Files.write(key, "activationCode=\ndlpTagLabels=Confidential,Internal\n".getBytes());
    }

    @AfterAll
    static void shippedKey() throws Exception {
        Files.write(key, shippedKey);
    }

    @Test
    void removeKeepsDlpLabelsAndWarns() throws Exception {
        Path docx = Samples.docx(dir.resolve("a.docx"), "Docx title", "Bob");
        // Written into the install folder and deleted in finally, so no later run finds
        // template-8.
        Path template = Cli.write(Cli.installDir().resolve("template-8.properties"), "Confidential=yes\n");
        try {
            Cli.run("-f", Cli.path(docx), "-metadata", "template-8");
        } finally {
            Files.delete(template);
        }
        // The success marker gains a DLP suffix when a protected label was kept.
        assertTrue(Cli.run("-f", Cli.path(docx), "-metadata", "remove").contains(" :::: SuccessfulDlpWarning"));
        String view = Cli.run("-f", Cli.path(docx), "-metadata", "view");
        // Only the labelled custom property survives; the title and the apollo value go.
        assertTrue(view.contains("Custom properties: {Confidential=yes}"), view);
        assertFalse(view.contains("Docx title") || view.contains("apollo"), view);
    }
}
