package space.ixtevex.build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Decides whether the Installer takes the fast, update-in-place path or does a
 * full install, and if full, why.
 *
 * <p>The fast path is taken only when the installed and the new version share the same
 * {@code major.minor}, neither of them is a beta (a third dot-separated component that is
 * not purely numeric), and, on Windows, the installed payload still matches the expected
 * payload digest with every file its manifest lists present; see {@link #payloadDifference}.
 * Everything else is a full install.
 */
public final class UpdateDecision {

    /** Outcome of the update decision. */
    public record Result(boolean full, String reason) {

        static Result full(String reason) {
            return new Result(true, reason);
        }
    }

    private UpdateDecision() {
    }

    public static Result decide(boolean forceFullUpdate, boolean streamlined,
            String installedVersion, String newVersion, Path installationDir, String expectedDigest,
            boolean windows) {
        // Forced updates win over every other check, and the version checks run only for in-place
        // updates.
        if (forceFullUpdate) {
            return Result.full("forceFullUpdate is set");
        }
        if (!streamlined) {
            return Result.full("not updating an existing installation in place");
        }
        if (installedVersion == null || installedVersion.isBlank()) {
            return Result.full("the installed version is unknown");
        }
        String[] installed = installedVersion.trim().split("\\.");
        // newVersion must not be null; only installedVersion is checked for null or blank. Both
        // are trimmed, and split drops trailing empty parts, so "2.4." reads as two components.
        String[] incoming = newVersion.trim().split("\\.");
        // Major and minor must match; the third component is only checked for a beta marker.
        for (int i = 0; i < 2; i++) {
            // Components are compared as text, not numbers. "2.4.1" to "2.4.7" passes this check,
            // but "2.04" to "2.4" and "2.4" to "2.5.0" both lead to a full install.
            if (i >= installed.length || i >= incoming.length || !installed[i].equalsIgnoreCase(incoming[i])) {
                return Result.full("major or minor version differs: " + installedVersion + " -> " + newVersion);
            }
        }
        if (isBeta(installed) || isBeta(incoming)) {
            return Result.full("a beta is involved: " + installedVersion + " -> " + newVersion);
        }
        // Off Windows the payload is never inspected, so the version rules alone decide.
        if (windows) {
            String difference = payloadDifference(installationDir, expectedDigest);
            if (difference != null) {
                return Result.full(difference);
            }
        }
        return new Result(false,
                "same major.minor and the installed payload is current: " + installedVersion + " -> " + newVersion);
    }

    private static boolean isBeta(String[] version) {
        // A version with only two components is never a beta, and components after the third are
        // ignored. "2.4.0b1" is a beta, while "2.4.10" is not.
        return version.length > 2 && !version[2].matches("\\d+");
    }

    /**
     * Compares the expected payload digest with what is actually in the installation
     * folder, returning null when they agree or a plain-language reason to do a full install
     * after all.
     *
     * <p>The digest is compared against the SHA-256 of the installed {@code payload.sha256}
     * manifest, and every file that manifest lists must still exist in the installation.
     * A missing or unreadable manifest, or no expected digest at all, also yields a reason.
     */
    static String payloadDifference(Path installationDir, String newDigest) {
        if (newDigest == null || newDigest.isBlank()) {
            return "this installer carries no payload digest";
        }
        Path manifest = installationDir.resolve(MANIFEST_NAME);
        try {
            if (!Files.isRegularFile(manifest)) {
                return "no " + MANIFEST_NAME + " in the installation";
            }
            byte[] existing = Files.readAllBytes(manifest);
            // The expected digest is trimmed and matched regardless of case against the lowercase
            // hex from sha256.
            if (!sha256(existing).equalsIgnoreCase(newDigest.trim())) {
                return "the payload differs from the installed " + MANIFEST_NAME;
            }
            // A matching digest says nothing about whether the listed files are still there,
            // so every file the manifest names must exist in the installation.
            List<String> missing = new ArrayList<>();
            for (String listed : listedPaths(new String(existing, StandardCharsets.UTF_8))) {
                if (!Files.exists(installationDir.resolve(listed))) {
                    missing.add(listed);
                }
            }
            if (missing.isEmpty()) {
                return null;
            }
            // Name the first few rather than every one.
            String sample = String.join(", ", missing.subList(0, Math.min(missing.size(), MAX_NAMED_MISSING)));
            // With 7 missing files, five are named followed by "and 2 more". With 3 missing, this
            // is -2 and no suffix is added.
            int more = missing.size() - MAX_NAMED_MISSING;
            return "missing from the installation: " + sample + (more > 0 ? " and " + more + " more" : "");
        } catch (IOException | RuntimeException unreadable) {
            return "could not check " + manifest + ": " + unreadable;
        }
    }

    /** How many missing files to name in the reason before summarizing the rest. */
    static final int MAX_NAMED_MISSING = 5;

    /**
     * The relative paths a {@code sha256sum} manifest names, one per nonblank line that is
     * not a {@code #} comment. The path starts two characters after the first space, and
     * backslashes in it are turned into forward slashes; a line without that layout throws
     * {@link IllegalArgumentException}.
     */
    static List<String> listedPaths(String manifestText) {
        List<String> paths = new ArrayList<>();
        for (String line : manifestText.split("\\R")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf(' ');
            // In sha256sum lines the character after the first space is the text or binary marker
            // ' ' or '*', so the path starts one character later. A line ending right after the
            // space is rejected.
            if (separator < 0 || separator + 2 > line.length()) {
                throw new IllegalArgumentException("not a sha256sum line: " + line);
            }
            paths.add(line.substring(separator + 2).replace('\\', '/'));
        }
        return paths;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every JDK is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** Name of the payload manifest in the installation folder. */
    public static final String MANIFEST_NAME = "payload.sha256";
}
