/*
 * Drives the real Batch Loader window end to end: startWindow starts a PaymentServer on a free
 * port, runs BatchLoader.main, waits for the window and points its options at the server. Tests
 * then fill the file field and check box, press buttons through click, and poll with waitFor until
 * the status line or a window shows the outcome, reading the results and state files beside the
 * batch. One window is shared by all tests, so each run clears the status line before starting.
 * The last test drives a LoadPanel on its own.
 */
package migs.batchloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import migs.util.FileViewer;
import paymentserver.PaymentServer;

/** The main window as main() starts it, driven through its buttons. */
public class BatchLoaderTest {

    /**
     * Shared by all tests; BatchLoader.main has to load its configuration and take its lock, or it
     * exits before the window appears.
     */
    static BatchLoader frame;
    static HttpServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startWindow() throws Exception {
        server = PaymentServer.start(0);
        BatchLoader.main(new String[0]);
        frame = window(BatchLoader.class);
        // Set once the window exists, so live orders go to this test server; each line's options
        // read it through the defaults built in doTimer.
        frame.options.setProperty("VPC_URL", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Polls on the event thread until the answer is not null. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        AtomicReference<T> answer = new AtomicReference<T>();
        // Up to 300 polls 100 ms apart, about 30 seconds; the check runs on the event thread so it
        // reads Swing state where Swing changes it, and a check that throws ends the wait with an
        // exception.
        for (int i = 0; i < 300 && answer.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    answer.set(check.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        assertNotNull("timed out", answer.get());
        return answer.get();
    }

    /** Waits for a visible window of the type. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isVisible())
                    return type.cast(window);
            return null;
        });
    }

    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Searches depth first in the order components were added, which run relies on to find the
        // file field first and the status field last.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(all((Container) component, type));
        }
        return found;
    }

    static void click(Container container, String text) throws Exception {
        for (AbstractButton button : all(container, AbstractButton.class))
            if (button.getText().equals(text)) {
                // invokeLater returns at once, so the test thread is not held by whatever the
                // click opens, such as a dialog, and can go on to poll for it.
                SwingUtilities.invokeLater(button::doClick);
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /** Runs the batch file, returns the status line once the run is over. */
    static String run(String name, boolean testOnly) throws Exception {
        // The file field is the first text field and the status field the last; clearing the
        // status keeps an earlier run's Batch done from ending the wait at once.
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = all(frame.getContentPane(), JTextField.class);
            fields.get(0).setText(name);
            fields.get(fields.size() - 1).setText("");
            all(frame.getContentPane(), javax.swing.JCheckBox.class).get(0).setSelected(testOnly);
        });
        click(frame.getContentPane(), "Start");
        return waitFor(() -> {
            List<JTextField> fields = all(frame.getContentPane(), JTextField.class);
            String status = fields.get(fields.size() - 1).getText();
            // A status starting with ERR ends the wait as well, which the missing file test relies
            // on.
            return status.startsWith("Batch done") || status.startsWith("ERR") ? status : null;
        });
    }

    File batch(String... lines) throws Exception {
        // newFile refuses a name that already exists, so each test makes at most one batch; the
        // lines are joined without a trailing newline.
        File file = folder.newFile("batch.csv");
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file;
    }

    static List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(name).toPath());
    }

    static final String PURCHASE = "C,TESTMERCHANT,ref,4111111111111111,2912,123,1500,Order";

    @Test
    public void aTestOnlyRunWritesValidatedAndErrRecordRows() throws Exception {
        // The second card fails mod 10; panels may finish in either order, so rows are checked by
        // content rather than position.
        String name = batch(PURCHASE, "C,TESTMERCHANT,ref,4111111111111112,2912,123,1500,Order").getPath();
        assertEquals("Batch done: 2 lines sent, 0 skipped as already answered.", run(name, true));
        List<String> rows = lines(name + ".results");
        assertEquals(2, rows.size());
        assertTrue(rows.contains("VALIDATED,Validation passed,C,TESTMERCHANT,ref,411111******1111,2912,***,1500,Order"));
        assertTrue(rows.get(0).startsWith("ERR-RECORD,R013") || rows.get(1).startsWith("ERR-RECORD,R013"));
        assertEquals("1=VALIDATED", lines(name + ".state").get(0));
    }

    @Test
    public void aSecondLiveRunSkipsTheAnsweredLines() throws Exception {
        String name = batch(PURCHASE, "C,TESTMERCHANT,ref2,5123456789012346,2001,123,900,Expired", "C,,ref").getPath();
        assertEquals("Batch done: 3 lines sent, 0 skipped as already answered.", run(name, false));
        List<String> rows = lines(name + ".results");
        assertEquals(3, rows.size());
        assertTrue(String.join("\n", rows).contains("APPROVED,0;Transaction Successful,C,TESTMERCHANT,ref,411111******1111,"));
        assertTrue(String.join("\n", rows).contains("DECLINED,4;Expired Card"));

        assertEquals("Batch done: 1 lines sent, 2 skipped as already answered.", run(name, false));
        rows = lines(name + ".results");
        assertEquals(4, rows.size());
        assertTrue(rows.get(3).startsWith("ERR-RECORD,R011"));
    }

    @Test
    public void aMissingBatchFileIsReportedAndNotRun() throws Exception {
        String name = new File(folder.getRoot(), "missing.csv").getPath();
        // Nothing is opened when the batch is refused, so no results or state file appears; a .txt
        // file is refused as unsupported.
        assertEquals("ERR-BATCHLOADER,B005,File not found.", run(name, true));
        assertTrue(!new File(name + ".results").exists() && !new File(name + ".state").exists());
        assertEquals("ERR-BATCHLOADER,B004,Unsupported batch file type.", run(folder.newFile("batch.txt").getPath(), true));
    }

    @Test
    public void aboutAndResultsViewerShowTheirText() throws Exception {
        click(frame.getContentPane(), "About");
        LoadAbout about = window(LoadAbout.class);
        String text = all(about.getContentPane(), JTextComponent.class).get(0).getText();
        assertTrue(text.startsWith("Batch Loader") && text.contains("java.version="));
        click(about.getContentPane(), "Close");
        // Waits for the dialog to close before the test goes on to the results viewer.
        waitFor(() -> about.isVisible() ? null : Boolean.TRUE);

        String name = batch(PURCHASE).getPath();
        run(name, true);
        click(frame.getContentPane(), "View Results");
        FileViewer viewer = window(FileViewer.class);
        // View Results opens the path in the file field plus .results, so the run must come first.
        assertEquals(name + ".results", viewer.getTitle());
        assertTrue(all(viewer.getContentPane(), JTextComponent.class).get(0).getText().startsWith("VALIDATED,Validation passed"));
    }

    @Test
    public void testPanelsRunsEveryPanelAndClearsIt() throws Exception {
        click(frame.getContentPane(), "Test Panels");
        // Some panel shows TEST during its self test; then every panel must return to READY, which
        // is when doTimer re-enables the buttons.
        waitFor(() -> {
            for (JTextField field : all(frame.getContentPane(), JTextField.class))
                if (field.getText().equals("TEST"))
                    return Boolean.TRUE;
            return null;
        });
        waitFor(() -> {
            for (LoadPanel panel : all(frame.getContentPane(), LoadPanel.class))
                if (panel.getState() != panel.STATE_READY)
                    return null;
            return Boolean.TRUE;
        });
    }

    @Test
    public void aLoadPanelOrderIsCollectedOnceByReceipt() throws Exception {
        // A panel used outside the window: receipt is null before an order, returns the row once
        // the panel is DONE, and resets the panel to READY.
        LoadPanel panel = new LoadPanel("T");
        Properties options = new Properties();
        options.setProperty("BATCHLOADER_DOFORMAT", "BATCHLINESTANDARD");
        assertNull(panel.receipt());
        panel.order("X,M1", true, options);
        waitFor(() -> panel.getState() == panel.STATE_DONE ? Boolean.TRUE : null);
        assertEquals("ERR-RECORD,R010: Unknown Transaction Type,X,M1", panel.receipt()[0]);
        assertEquals(panel.STATE_READY, panel.getState());
        assertNull(panel.receipt());
    }
}
