/*
 * Checks UpdateDecision.decide by asserting both the full-install flag and the exact reason text
 * for each case. Off Windows (last argument false), only the flags and version strings matter, and
 * the temporary directory stays empty. On Windows the tests write payload.sha256 into the
 * directory and pass its SHA-256 as the expected digest. That drives decide through digest
 * comparison, manifest parsing and the search for listed files. JUnit gives each test method a
 * fresh directory, so manifests never carry over between tests.
 */
package space.ixtevex.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateDecisionTest {

    @TempDir
    Path dir;

    private static void assertDecision(boolean full, String reason, UpdateDecision.Result result) {
        // The reason doubles as the failure message, so a wrong flag also shows why decide chose
        // it.
        assertEquals(full, result.full(), result.reason());
        assertEquals(reason, result.reason());
    }

    @Test
    void versionRulesDecideOffWindows() {
        assertDecision(false, "same major.minor and the installed payload is current: 2.4.1 -> 2.4.7",
                UpdateDecision.decide(false, true, "2.4.1", "2.4.7", dir, null, false));
        // Patch 10 after patch 1 still counts as a patch update, so patch numbers are not compared
        // as text.
        assertDecision(false, "same major.minor and the installed payload is current: 2.4.1 -> 2.4.10",
                UpdateDecision.decide(false, true, "2.4.1", "2.4.10", dir, null, false));
        // A version with no patch part, "2.4", is still read as major.minor and differs from 2.5.
        assertDecision(true, "major or minor version differs: 2.4 -> 2.5.0",
                UpdateDecision.decide(false, true, "2.4", "2.5.0", dir, null, false));
        assertDecision(true, "a beta is involved: 2.4.0b1 -> 2.4.1",
                UpdateDecision.decide(false, true, "2.4.0b1", "2.4.1", dir, null, false));
        // A beta on either side forces a full install, whichever direction the versions move.
        assertDecision(true, "a beta is involved: 2.4.1 -> 2.4.0b1",
                UpdateDecision.decide(false, true, "2.4.1", "2.4.0b1", dir, null, false));
    }

    @Test
    void flagsAndUnknownVersionForceAFullInstall() {
        // The force flag wins even where the versions alone would allow an in-place update.
        assertDecision(true, "forceFullUpdate is set",
                UpdateDecision.decide(true, true, "2.4.1", "2.4.7", dir, null, false));
        assertDecision(true, "not updating an existing installation in place",
                UpdateDecision.decide(false, false, "2.4.1", "2.4.7", dir, null, false));
        assertDecision(true, "the installed version is unknown",
                UpdateDecision.decide(false, true, null, "2.4.7", dir, null, false));
        // A blank installed version is treated the same as null.
        assertDecision(true, "the installed version is unknown",
                UpdateDecision.decide(false, true, "  ", "2.4.7", dir, null, false));
    }

    /** Writes the manifest and returns its SHA-256 in upper case. */
    private String writeManifest(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Files.write(dir.resolve("payload.sha256"), bytes);
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private UpdateDecision.Result decideOnWindows(String digest) {
        // The versions are fixed to a patch update, so only the payload check can make the result
        // full.
        return UpdateDecision.decide(false, true, "2.4.1", "2.4.7", dir, digest, true);
    }

    @Test
    void payloadCheckFindsMissingFiles() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("app.exe"), "app");
        Files.writeString(dir.resolve("lib/core.dll"), "core");
        // The comment line is expected to be skipped, and both text-mode and "*" binary-mode lines
        // are parsed. The backslash path is reported with a forward slash.
        String digest = writeManifest("# payload of 2.4.1\n"
                + "aa  app.exe\n"
                + "bb *lib\\core.dll\n");
        assertDecision(false, "same major.minor and the installed payload is current: 2.4.1 -> 2.4.7",
                decideOnWindows(" " + digest + " "));

        Files.delete(dir.resolve("lib/core.dll"));
        assertDecision(true, "missing from the installation: lib/core.dll", decideOnWindows(digest));

        StringBuilder manifest = new StringBuilder();
        // None of these seven files exist, so the reason names the first five and counts the other
        // two.
        for (int i = 1; i <= 7; i++) {
            manifest.append("cc  f").append(i).append('\n');
        }
        assertDecision(true, "missing from the installation: f1, f2, f3, f4, f5 and 2 more",
                decideOnWindows(writeManifest(manifest.toString())));
    }

    @Test
    void payloadCheckWithoutAUsableManifestIsFull() throws Exception {
        // A blank digest is reported before anything in the directory is looked at.
        assertDecision(true, "this installer carries no payload digest", decideOnWindows(" "));
        // With no manifest, its absence is reported even though "00" could never match.
        assertDecision(true, "no payload.sha256 in the installation", decideOnWindows("00"));

        writeManifest("aa  app.exe\n");
        assertDecision(true, "the payload differs from the installed payload.sha256", decideOnWindows("00"));

        Path manifest = dir.resolve("payload.sha256");
        // The digest matches, so parsing is reached, and the line "aa " with no file name is
        // reported with the manifest path and the exception text.
        assertDecision(true, "could not check " + manifest
                + ": java.lang.IllegalArgumentException: not a sha256sum line: aa ",
                decideOnWindows(writeManifest("aa \n")));
    }
}
