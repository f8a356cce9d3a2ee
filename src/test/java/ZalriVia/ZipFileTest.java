/*
 * Writes three files into a temporary folder before each test, builds archives from them with the
 * zip or 7-Zip command-line tools, and checks ZipFile against the originals. Coverage spans each
 * compression method and encryption, Zip64 archives opened from a path, bytes or a stream, error
 * codes for damaged data or unsupported methods, and deleting or replacing entries. Each test that
 * rewrites an archive ends by running unzip or 7-Zip's test command on it, so the output must stay
 * valid for other readers. A missing tool skips the test through Assumptions instead of failing
 * it.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The zip jobs on archives that Debian's zip and 7zip make at test time: reading every method and
 * encryption, and deleting and replacing entries so that unzip and 7-Zip still test the archive good.
 */
class ZipFileTest {

    /** Leaves each error's process flag as ZipFile sets it: fatal errors throw, others go on. */
    private static final ArchiveListener LISTENER = (message, code, id, file, process) -> { };

    @TempDir
    Path dir;

    /**
     * Insertion order is the order the files are passed to the tools, which the tests rely on:
     * entry 0 is a.txt, 1 is d/b.bin and 2 is c.txt.
     */
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    @BeforeEach
    void makeFiles() throws IOException {
        // A fixed seed gives the same data every run; the random noise barely compresses, while
        // the repeated line and the ten-symbol text compress well.
        Random random = new Random(5);
        byte[] noise = new byte[3000];
        random.nextBytes(noise);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20000; i++) {
            text.append("abcdefgh \n".charAt(random.nextInt(10)));
        }
        files.put("a.txt", "hello zip world\n".repeat(500).getBytes(StandardCharsets.UTF_8));
        files.put("d/b.bin", noise);
        files.put("c.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("d"));
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            Files.write(dir.resolve(e.getKey()), e.getValue());
        }
    }

    /**
     * True only when the command starts and exits 0; its output is drained so the process cannot
     * block on a full pipe.
     */
    private static boolean available(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** 7-Zip's command (7zz in Debian's 7zip, or 7z); the test is skipped when neither runs. */
    private static String sevenZip() {
        String tool = available("7zz", "i") ? "7zz" : available("7z", "i") ? "7z" : null;
        Assumptions.assumeTrue(tool != null, "7zip is not installed");
        return tool;
    }

    /** Runs a command in the temporary folder (zip and unzip skip the test when absent); its output. */
    private String run(String... command) throws Exception {
        if (command[0].equals("zip") || command[0].equals("unzip")) {
            Assumptions.assumeTrue(available(command[0], "-v"), command[0] + " is not installed");
        }
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing standard input keeps a tool that reads from it from waiting forever.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test with the command line and its output.
        assertEquals(0, p.waitFor(), String.join(" ", command) + ":\n" + out);
        return out;
    }

    /** Makes name from the three files with a zip or 7-Zip command line ("7z" stands for 7-Zip's tool). */
    private File archive(String name, String command) throws Exception {
        // For 7-Zip the add command and ZIP type follow the tool's name, so "7z -mm=BZip2" becomes
        // "7zz a -tzip -mm=BZip2 m.zip a.txt d/b.bin c.txt" when 7zz is installed.
        List<String> args = new ArrayList<>(List.of(command.split(" ")));
        if (args.get(0).equals("7z")) {
            args.set(0, sevenZip());
            args.add(1, "a");
            args.add(2, "-tzip");
        }
        args.add(name);
        args.addAll(files.keySet());
        run(args.toArray(new String[0]));
        return dir.resolve(name).toFile();
    }

    private static byte[] read(ZipFile zip, int i) throws IOException {
        try (InputStream in = zip.getInputStream(i)) {
            return in.readAllBytes();
        }
    }

    /** Every entry's name and data, read through getInputStream (which checks the CRC). */
    private static Map<String, byte[]> extract(ZipFile zip) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (int i = 0; i < zip.entryCount; i++) {
            out.put(zip.getEntry(i).getName(), read(zip, i));
        }
        return out;
    }

    private void assertFiles(Map<String, byte[]> expected, ZipFile zip) throws IOException {
        Map<String, byte[]> got = extract(zip);
        // Names are compared first, so a missing or extra entry fails before any data comparison.
        assertEquals(expected.keySet(), got.keySet());
        for (String name : expected.keySet()) {
            assertArrayEquals(expected.get(name), got.get(name), name);
        }
    }

    @ParameterizedTest
    @CsvSource({ "zip -0, 0", "zip -9, 8", "zip -Z bzip2, 12", "7z -mm=Deflate64, 9", "7z -mm=BZip2, 12" })
    void readsEachCompressionMethod(String command, int method) throws Exception {
        ZipFile zip = new ZipFile(archive("m.zip", command).getPath(), "", LISTENER, false);
        assertEquals(method, zip.getEntry(0).getCompressionMethod());
        assertFiles(files, zip);
        zip.close();
    }

    @Test
    void opensZip64FromFileBytesAndStream() throws Exception {
        // -fz makes zip write Zip64 records even though the files are small.
        File f = archive("z64.zip", "zip -q -fz");
        byte[] bytes = Files.readAllBytes(f.toPath());
        ZipFile fromFile = new ZipFile(f.getPath(), "", LISTENER, false);
        assertTrue(fromFile.isZip64);
        assertFiles(files, fromFile);
        fromFile.close();
        // The same bytes must also open from memory and from a stream.
        assertFiles(files, new ZipFile(bytes, "", LISTENER, false));
        assertFiles(files, new ZipFile(new ByteArrayInputStream(bytes), "", LISTENER, false));
    }

    /** Only the entries are Zip64 (their offsets in Zip64 records), under a plain end record, as Java's and Go's writers leave it. */
    @Test
    void deletesFromAnArchiveWithoutAZip64EndRecord() throws Exception {
        File f = archive("e64.zip", "zip -q -fz");
        run("sh", "-c", "echo c | zip -q -z e64.zip"); // rewritten: real sizes, 8-byte Zip64 records, no Zip64 end record
        byte[] b = Files.readAllBytes(f.toPath());
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // The end record takes at least 22 bytes, so the search for its signature starts there and
        // walks back over the archive comment.
        int end = b.length - 22;
        while (bb.getInt(end) != 0x06054b50) {
            end--;
        }
        // Walks the three central directory headers from the offset stored at end+16; each has 46
        // fixed bytes followed by name, extra field and comment, whose lengths sit at +28, +30 and
        // +32.
        for (int c = bb.getInt(end + 16), n = 0; n < 3; n++) {
            int extra = c + 46 + bb.getShort(c + 28), x = extra;
            // Extra blocks are a 2-byte ID and a 2-byte size followed by data; the loop stops at
            // the Zip64 block, ID 1.
            while (bb.getShort(x) != 1) {
                x += 4 + bb.getShort(x + 2);
            }
            // The header's 4-byte local offset at +42 goes into the block's first 8-byte field and
            // is then set to all ones, the ZIP marker for reading the Zip64 value instead.
            bb.putLong(x + 4, bb.getInt(c + 42)).putInt(c + 42, -1); // the offset moves into the Zip64 record
            c = extra + bb.getShort(c + 30) + bb.getShort(c + 32);
        }
        Files.write(f.toPath(), b);
        ZipFile zip = new ZipFile(f.getPath(), "", LISTENER, false);
        assertTrue(zip.isZip64);
        // Flags are indexed by entry, so only d/b.bin is deleted.
        zip.deleteEntries(new boolean[] { false, true, false }, null);
        files.remove("d/b.bin");
        assertFiles(files, zip);
        zip.close();
        run("unzip", "-t", "e64.zip");
    }

    @ParameterizedTest
    @CsvSource({ "zip -q -P secret", "7z -psecret -mem=ZipCrypto", "7z -psecret -mem=AES128", "7z -psecret -mem=AES256" })
    void decryptsWithThePassword(String command) throws Exception {
        String path = archive("e.zip", command).getPath();
        ZipFile zip = new ZipFile(path, "", LISTENER, false);
        // Before a password is set, opening an encrypted entry fails with code 105.
        assertEquals(105, assertThrows(ZipException.class, () -> zip.getInputStream(0)).getCode());
        zip.setPassword("secret".getBytes(StandardCharsets.US_ASCII));
        assertFiles(files, zip);
        // A wrong password fails the check byte(s) of the header, or else the CRC or the AES authentication code.
        zip.setPassword("wrong".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IOException.class, () -> extract(zip));
    }

    @Test
    void reportsCorruptDataAndUnsupportedMethods() throws Exception {
        File stored = archive("s.zip", "zip -q -0");
        byte[] bytes = Files.readAllBytes(stored.toPath());
        int dataStart = 30 + (bytes[26] & 0xff) + (bytes[28] & 0xff);   // after the first local header's name and extra
        // One flipped bit inside a.txt's stored data leaves the archive readable but breaks that
        // entry's CRC, while c.txt still reads intact.
        bytes[dataStart + 100] ^= 1;
        ZipFile zip = new ZipFile(bytes, "", LISTENER, false);
        ZipException e = assertThrows(ZipException.class, () -> read(zip, 0));
        assertTrue(e.getMessage().contains("CRC"), e.getMessage());
        assertArrayEquals(files.get("c.txt"), read(zip, 2));

        ZipFile lzma = new ZipFile(archive("l.zip", "7z -mm=LZMA").getPath(), "", LISTENER, false);
        // LZMA is refused with 199 when the entry is opened, not when the archive is.
        assertEquals(199, assertThrows(ZipException.class, () -> lzma.getInputStream(0)).getCode());

        // Bytes with no ZIP structure are refused at open with code 101.
        assertEquals(101, assertThrows(ZipException.class,
                () -> new ZipFile(files.get("a.txt"), "", LISTENER, false)).getCode());
    }

    @Test
    void deletesEntriesAndTheArchiveStillTests() throws Exception {
        File f = archive("del.zip", "zip -q -fz");
        // The archive comment must survive the deletion, as the unzip -z listing at the end
        // checks.
        run("sh", "-c", "echo archive comment | zip -q -z del.zip");
        ZipFile zip = new ZipFile(f.getPath(), "", LISTENER, false);
        zip.deleteEntries(new boolean[] { false, true, false }, null);
        files.remove("d/b.bin");
        assertFiles(files, zip);
        zip.close();
        run("unzip", "-t", "del.zip");
        run(sevenZip(), "t", "del.zip");
        assertTrue(run("unzip", "-z", "del.zip").contains("archive comment"));
    }

    /** Past about 4 GB of data to write, new entries carry their sizes in Zip64 records. */
    @ParameterizedTest
    @ValueSource(longs = { 0, 5_000_000_000L })
    void replacesEntriesAndTheArchiveStillTests(long totalSize) throws Exception {
        File f = archive("rep.zip", "zip -q");
        // zip -c reads one comment line per file from the pipe, so entry 0 gets "one".
        run("sh", "-c", "printf 'one\\ntwo\\nthree\\n' | zip -q -c rep.zip a.txt d/b.bin c.txt");
        ZipFile zip = new ZipFile(f.getPath(), "", LISTENER, false);

        // Takes the place of d/b.bin under a new name, encrypted with pw and with a new comment.
        FileBase locked = new TextResource("b.txt", "a new text, encrypted\n".repeat(40));
        locked.setPassword("pw");
        locked.setComment("a longer new comment");
        // Same bytes as the existing c.txt, read from a stream and written with method 12, bzip2.
        FileBase bzip2 = new TextResource("c.txt", new ByteArrayInputStream(files.get("c.txt")));
        bzip2.setMethod(12);
        Vector<FileBase> replacements = new Vector<>(List.of(new TextResource("a.txt"), locked, bzip2));
        ZipProgress progress = new ZipProgress();
        progress.entries = replacements;
        progress.totalSize = totalSize;
        // Flags mark entries 1 and 2 for replacement, while entry 0 keeps its data and comment, as
        // the checks below show.
        zip.rewriteArchive(new boolean[] { false, true, true }, replacements, progress);

        zip.setPassword("pw".getBytes(StandardCharsets.US_ASCII));
        Map<String, byte[]> expected = new LinkedHashMap<>();
        expected.put("a.txt", files.get("a.txt"));
        expected.put("b.txt", "a new text, encrypted\n".repeat(40).getBytes(StandardCharsets.UTF_8));
        expected.put("c.txt", files.get("c.txt"));
        assertFiles(expected, zip);
        assertEquals(12, zip.getEntry(2).getMethod());
        // With totalSize past 4 GB the replaced entry is marked as needing version 45, the ZIP
        // version for Zip64; with 0 it is not.
        assertEquals(totalSize > 0, zip.getEntry(1).getVersionNeeded() == 45);
        assertEquals("one", zip.getEntry(0).getComment());
        assertEquals("a longer new comment", zip.getEntry(1).getComment());
        zip.close();
        run("unzip", "-t", "-P", "pw", "rep.zip");
        // The kept entry keeps the system it was made on (the listing's "unx"), apart from the version needed.
        assertTrue(run("unzip", "-Z", "rep.zip").lines().anyMatch(l -> l.contains(" unx ") && l.endsWith("a.txt")));
        // 7-Zip must also test the rewritten archive good with the password.
        run(sevenZip(), "t", "-ppw", "rep.zip");
    }
}
