/*
 * Tests of the start-up helpers, each run against real files. One test loads the named property
 * sets and checks each status text. The others take a lock twice, write and reload state
 * properties, and open batch files from a fresh temporary folder. The status strings asserted here
 * are the exact texts the helpers must keep producing.
 */
package migs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import migs.filereader.BatchFile;
import migs.filereader.BatchFileMaker;

/** The checks that the main window's start and its runs rest on. */
public class StartUpRulesTest {

    /**
     * JUnit creates a new empty directory before each test and deletes it afterwards, so lock and
     * state files never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void propertiesLoaderChecksEchoAndRoot() {
        PropertiesLoader config = new PropertiesLoader("BATCHLOADER");
        assertTrue(config.getLoaded());
        assertEquals("BATCHLOADER.properties load SUCCESS.", config.getStatus());
        assertTrue(config.getAllProperties().contains("BATCHLOADER_DOFORMAT=BATCHLINESTANDARD\n"));

        // Each name stands for one property set that the test expects, and each should fail one
        // check: MISSING is absent, NOECHO lacks its echo entry, NOROOT lacks a root, and BADROOT
        // names a bad root.
        assertEquals("MISSING.properties load FAILED - File not found.", new PropertiesLoader("MISSING").getStatus());
        assertEquals("NOECHO.properties load FAILED - Check NOECHO_ECHO.", new PropertiesLoader("NOECHO").getStatus());
        assertTrue(new PropertiesLoader("NOROOT").getStatus().startsWith("NOROOT_ROOT has not been specified"));
        PropertiesLoader badRoot = new PropertiesLoader("BADROOT");
        assertFalse(badRoot.getLoaded());
        assertTrue(badRoot.getStatus().startsWith("Bad BADROOT_ROOT specified"));
        // A set whose root check fails gives null even for a key it defines, so no property of a
        // failed load can be used.
        assertNull(badRoot.getProperty("BADROOT_ECHO"));
    }

    @Test
    public void lockFileRefusesASecondLock() {
        String dir = folder.getRoot().getPath();
        LockFile first = new LockFile(dir, "BATCHLOADER");
        assertTrue(first.getLock());
        LockFile second = new LockFile(dir, "BATCHLOADER");
        // The second lock on the same directory and name is refused while the first is held.
        assertFalse(second.getLock());
        assertEquals("Another instance of this program is already running.", second.getStatus());
        first.releaseLock();
        assertTrue(new LockFile(dir, "BATCHLOADER").getLock());
        // The "none" subdirectory is never created in the fresh folder, so no lock can be taken
        // there.
        assertFalse(new LockFile(dir + "/none", "BATCHLOADER").getLock());
    }

    @Test
    public void statePropertiesAreNewReloadedOrTruncatedForTestOnly() throws Exception {
        String name = new File(folder.getRoot(), "batch.csv.state").getPath();
        StateProperties state = new StateProperties(name, false);
        assertEquals("OK,New StateProperties created.", state.getStatus());
        state.setProperty("1", "DECLINED");
        // The later value replaces the earlier one; the reload below expects APPROVED.
        state.setProperty("1", "APPROVED");
        // The key has a space and the value has backslashes and a non-ASCII letter, to prove both
        // survive a close and reload unchanged.
        state.setProperty("a key", "C:\\batch\\été");
        state.close();
        assertFalse(state.getState());

        state = new StateProperties(name, false);
        assertEquals("OK,Old StateProperties loaded.", state.getStatus());
        assertEquals("APPROVED", state.getProperty("1"));
        assertEquals("C:\\batch\\été", state.getProperty("a key"));
        state.close();

        // Passing true empties the existing file instead of reloading it, so the old key is gone
        // and the file is zero bytes long.
        state = new StateProperties(name, true);
        assertTrue(state.getState());
        assertNull(state.getProperty("1"));
        assertEquals(0, Files.size(new File(name).toPath()));
        state.close();

        // A directory path cannot hold state, so the state flag stays false.
        assertFalse(new StateProperties(folder.getRoot().getPath(), false).getState());
    }

    @Test
    public void batchFileMakerReportsWhyItMadeNoBatchFile() throws Exception {
        BatchFileMaker maker = new BatchFileMaker();
        assertNull(maker.getBatchFile("", ".csv"));
        assertEquals("ERR-BATCHLOADER,B004,No filename specified for batch file.", maker.getStatus());
        assertNull(maker.getBatchFile("a", Toolbox.getExtension("a")));
        assertEquals("ERR-BATCHLOADER,B004,No file type specified for batch file.", maker.getStatus());
        // "a.txt" does not exist, yet the status is B004 rather than B005, so the type is checked
        // before the file's existence.
        assertNull(maker.getBatchFile("a.txt", ".txt"));
        assertEquals("ERR-BATCHLOADER,B004,Unsupported batch file type.", maker.getStatus());
        assertNull(maker.getBatchFile("missing.csv", ".csv"));
        assertEquals("ERR-BATCHLOADER,B005,File not found.", maker.getStatus());

        // The upper-case ".CSV" must still be accepted, so extensions are matched without regard
        // to case.
        File file = folder.newFile("b.CSV");
        Files.write(file.toPath(), "line one\nline two\n".getBytes());
        BatchFile batch = maker.getBatchFile(file.getPath(), Toolbox.getExtension(file.getPath()));
        assertEquals("OK", maker.getStatus());
        assertEquals("line one", batch.getLine());
        assertEquals("line two", batch.getLine());
        // After two reads the line number is 2, so it counts the lines returned so far.
        assertEquals(2, batch.getLineNumber());
        assertNull(batch.getLine());
        batch.close();
        assertFalse(batch.getBatch());
        // The allowed list holds "csv" without a dot while the checked extension keeps its dot.
        assertTrue(Toolbox.checkExtensions(new String[]{"csv"}, ".CSV"));
        assertFalse(Toolbox.checkExtensions(new String[]{"csv"}, ".txt"));
    }
}
