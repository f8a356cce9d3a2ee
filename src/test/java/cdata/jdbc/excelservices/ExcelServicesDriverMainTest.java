package cdata.jdbc.excelservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the command line as `java -jar` does, in a process of its own (main calls System.exit). */
class ExcelServicesDriverMainTest {

    private int exitCode;

    private String run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), ExcelServicesDriverMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        return output;
    }

    @Test
    void versionPrintsTheBanner() throws Exception {
        String out = run("", "-version");
        assertEquals(0, exitCode);
        assertTrue(out.contains("Excel Services 2015 (Build: 15.0.5816.0)"), out);
    }

    @Test
    void nodeIdIsThisMachines() throws Exception {
        String first = run("", "-nodeid").trim();
        assertEquals(0, exitCode);
        assertTrue(first.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), first);
        assertEquals(first, run("", "--nodeid").trim());
    }

    @Test
    void licenseInstallerRefusesEmptyAndWrongKeys() throws Exception {
        String out = run("Ann\nann@example.org\n\n", "-license");
        assertEquals(255, exitCode);
        assertTrue(out.contains("Product key: ") && out.contains("Error: No product key was given."), out);
        out = run("Ann\nann@example.org\nABCD-1234\n", "-license");
        assertEquals(255, exitCode);
        assertTrue(out.contains("Error: The product key ABCD-1234 is not valid."), out);
    }

    @Test
    void noOptionStartsTheDaemonWhichTheLicenseCheckRefuses() throws Exception {
        String out = run("", "-connection", "URL=http://127.0.0.1/");
        assertEquals(255, exitCode);
        assertTrue(out.contains("Error: No license for"), out);
    }

    @Test
    void optionErrorsAreReported() throws Exception {
        String out = run("", "-bogus");
        assertEquals(255, exitCode);
        assertTrue(out.contains("Error: Unrecognized option: -bogus"), out);
        out = run("", "-connection");
        assertEquals(255, exitCode);
        assertTrue(out.contains("Error: Missing argument for option: connection"), out);
    }
}
