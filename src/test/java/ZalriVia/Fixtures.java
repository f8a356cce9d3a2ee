package ZalriVia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test data under src/test/resources/crypto (made with openssl and gpg), and runs of those tools as oracles.
 */
final class Fixtures {

    private Fixtures() {
    }

    static byte[] resource(String name) throws IOException {
        // Names resolve from the classpath root, so a file must sit under /crypto on the test
        // classpath.
        try (InputStream in = Fixtures.class.getResourceAsStream("/crypto/" + name)) {
            if (in == null) {
                throw new IOException("missing test resource " + name);
            }
            return in.readAllBytes();
        }
    }

    static byte[] hex(String s) {
        // Spaces are dropped so grouped hex such as "0a 1b" parses. An odd digit count drops the
        // last digit: "abc" gives the single byte 0xab.
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Tells whether the command runs and exits with 0. */
    static boolean available(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output is drained before waitFor so a process that writes a lot cannot stall on a
            // full pipe.
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the command in dir and returns its output (stdout and stderr); fails unless it exits with 0. */
    static String run(File dir, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // GNUPGHOME points gpg at dir, so each run keeps its keyring in its own directory.
        builder.environment().put("GNUPGHOME", dir.getAbsolutePath());
        Process p = builder.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new AssertionError(String.join(" ", command) + " failed:\n" + out);
        }
        return out;
    }
}
