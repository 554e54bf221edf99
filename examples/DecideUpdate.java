/*
 * Runs one update decision from the command line and prints the result, so decide's answer can be
 * checked for given inputs without running an installer.
 */
import java.nio.file.Path;

import space.ixtevex.build.UpdateDecision;

/**
 * Calls {@link UpdateDecision#decide} the way an installer does and prints the result. The seven
 * arguments are decide's own, in its order: forceFullUpdate streamlined installedVersion newVersion
 * installationDir expectedDigest windows.
 */
public final class DecideUpdate {

    /**
     * A missing argument throws ArrayIndexOutOfBoundsException, and parseBoolean reads anything
     * but "true" in any case as false.
     */
    public static void main(String[] args) {
        System.out.println(UpdateDecision.decide(Boolean.parseBoolean(args[0]), Boolean.parseBoolean(args[1]),
                args[2], args[3], Path.of(args[4]), args[5], Boolean.parseBoolean(args[6])));
    }
}
