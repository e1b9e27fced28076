/*
 * Runs the Batch Loader window, which sends each line of a chosen batch file through four
 * LoadPanels and records their answers. startBatch opens the batch plus a state file and a results
 * file named after it, then a 100 ms Swing timer calls doTimer. doTimer writes each finished
 * panel's row to the results file, stores its leading status in the state file under the line
 * number, and hands ready panels the next line. On a live run nextLine skips lines already
 * APPROVED or DECLINED, so a rerun sends only the rest. main takes a lock first, and exiting
 * releases it.
 */
package migs.batchloader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import migs.filereader.BatchFile;
import migs.filereader.BatchFileMaker;
import migs.util.FileViewer;
import migs.util.JTextFieldLimiter;
import migs.util.LockFile;
import migs.util.PaymentClientCheck;
import migs.util.PropertiesLoader;
import migs.util.StateProperties;
import migs.util.SystemInfo;
import migs.util.Toolbox;

/**
 * The Batch Loader main window: it hands the lines of a batch file to its
 * LoadPanels and writes each panel's result row to the results file.
 *
 **/
public class BatchLoader extends javax.swing.JFrame {

    /** Creates the main window
     * @param config the loaded configuration
     * @param lockFile the lock held while the program runs
     */
    public BatchLoader(PropertiesLoader config, LockFile lockFile) {
        // The lock is kept so that exitForm can release it; every line's options are later built
        // on top of the options loaded here.
        this.lockFile = lockFile;
        try {
            // A StringReader over the configuration text lets Properties.load parse it like a
            // file, so every configured property reaches the LoadPanels through doTimer.
            options.load(new StringReader(config.getAllProperties()));
        } catch (IOException ioe) {
            // a StringReader does not fail
        }
        // Starting folder of the Browse dialog; main also takes the lock in this folder.
        root = config.getProperty("BATCHLOADER_ROOT");
        initComponents();
        // The status line starts with the configuration's own status, followed by whether
        // PaymentClientCheck passed.
        jTextField_Status.setText(config.getStatus() + " Payment Client check "
                + (new PaymentClientCheck().getChecked() ? "OK." : "FAILED."));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        javax.swing.JPanel jPanel_File = new javax.swing.JPanel();
        javax.swing.JPanel jPanel_Threads = new javax.swing.JPanel();
        javax.swing.JPanel jPanel_Bottom = new javax.swing.JPanel();
        javax.swing.JPanel jPanel_Buttons = new javax.swing.JPanel();
        jTextField_File = new javax.swing.JTextField(40);
        jButton_Browse = new javax.swing.JButton("Browse...");
        jCheckBox_TestOnly = new javax.swing.JCheckBox("Test only", true);
        jButton_Start = new javax.swing.JButton("Start");
        jTextField_Status = new javax.swing.JTextField();
        jButton_View = new javax.swing.JButton("View Results");
        jButton_Test = new javax.swing.JButton("Test Panels");
        jButton_About = new javax.swing.JButton("About");
        jButton_Exit = new javax.swing.JButton("Exit");

        setTitle("Batch Loader");
        // Closing the window goes through exitForm, as the Exit button does, so the lock is
        // released before the JVM stops.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm();
            }
        });
        getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

        jTextField_File.setDocument(new JTextFieldLimiter(255));
        jPanel_File.add(new javax.swing.JLabel("Batch file"));
        jPanel_File.add(jTextField_File);
        jPanel_File.add(jButton_Browse);
        jPanel_File.add(jCheckBox_TestOnly);
        jPanel_File.add(jButton_Start);
        getContentPane().add(jPanel_File, java.awt.BorderLayout.NORTH);

        jPanel_Threads.setLayout(new javax.swing.BoxLayout(jPanel_Threads, javax.swing.BoxLayout.Y_AXIS));
        // Four panels, one per slot of lineNumbers; the index given here is how doTimer matches a
        // panel with the line it was handed.
        for (int i = 0; i < loadPanels.length; i++) {
            loadPanels[i] = new LoadPanel("Thread " + (i + 1));
            jPanel_Threads.add(loadPanels[i]);
        }
        getContentPane().add(jPanel_Threads, java.awt.BorderLayout.CENTER);

        jTextField_Status.setEditable(false);
        jTextField_Status.setBackground(new java.awt.Color(230, 230, 230));
        jPanel_Buttons.add(jButton_View);
        jPanel_Buttons.add(jButton_Test);
        jPanel_Buttons.add(jButton_About);
        jPanel_Buttons.add(jButton_Exit);
        jPanel_Bottom.setLayout(new java.awt.BorderLayout());
        jPanel_Bottom.add(jTextField_Status, java.awt.BorderLayout.NORTH);
        jPanel_Bottom.add(jPanel_Buttons, java.awt.BorderLayout.SOUTH);
        getContentPane().add(jPanel_Bottom, java.awt.BorderLayout.SOUTH);

        // One listener serves all six buttons; buttonActionPerformed tells them apart by source
        // object.
        java.awt.event.ActionListener buttons = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonActionPerformed(evt.getSource());
            }
        };
        jButton_Browse.addActionListener(buttons);
        jButton_Start.addActionListener(buttons);
        jButton_View.addActionListener(buttons);
        jButton_Test.addActionListener(buttons);
        jButton_About.addActionListener(buttons);
        jButton_Exit.addActionListener(buttons);
        pack();
    }

    private void buttonActionPerformed(Object button) {
        // Read once for every button: Start uses it as the batch path, and View Results opens that
        // path plus .results, so View shows a run's rows only while the field still names its
        // file.
        String name = jTextField_File.getText().trim();
        if (button == jButton_Browse) {
            javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(root);
            chooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
                public boolean accept(File f) {
                    // Directories stay listed so the user can move between folders; other files
                    // pass only when Toolbox matches their extension against csv.
                    return f.isDirectory() || Toolbox.checkExtensions(new String[]{"csv"}, Toolbox.getExtension(f.getName()));
                }
                public String getDescription() { return "CSV batch files (*.csv)"; }
            });
            if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
                jTextField_File.setText(chooser.getSelectedFile().getPath());
        } else if (button == jButton_Start) {
            startBatch(name);
        } else if (button == jButton_View) {
            new FileViewer(name + ".results").setVisible(true);
        } else if (button == jButton_Test) {
            // Test Panels runs each panel's self test and reuses the batch timer: with no batch
            // open, doTimer collects and discards the rows, waits for every panel to be ready
            // again, then re-enables the buttons.
            for (int i = 0; i < loadPanels.length; i++)
                loadPanels[i].testComponents();
            startTimer();
        } else if (button == jButton_About) {
            new LoadAbout(this, true, "Batch Loader - loads batch files of card payments into the payment server.\n\n"
                    + SystemInfo.getSystemInfoString()).setVisible(true);
        } else if (button == jButton_Exit) {
            exitForm();
        }
    }

    // Open the batch, state and results files and start handing out the lines.
    private void startBatch(String name) {
        // A null batch means the file could not be used; the maker's status, such as an
        // ERR-BATCHLOADER code, goes to the status line and nothing else is opened.
        BatchFileMaker maker = new BatchFileMaker();
        BatchFile batch = maker.getBatchFile(name, Toolbox.getExtension(name));
        if (batch == null) {
            jTextField_Status.setText(maker.getStatus());
            return;
        }
        testOnly = jCheckBox_TestOnly.isSelected();
        // The state file sits beside the batch as name.state; if it cannot be had, the batch
        // already opened is closed before returning.
        StateProperties stateFile = new StateProperties(name + ".state", testOnly);
        if (!stateFile.getState()) {
            batch.close();
            jTextField_Status.setText(stateFile.getStatus());
            return;
        }
        try {
            // A test only run starts the results afresh; a live run adds to them.
            results = new PrintWriter(new FileWriter(name + ".results", !testOnly), true);
        } catch (IOException ioe) {
            // Both opened files are closed before giving up, and batchFile stays null, so the
            // timer is never started.
            batch.close();
            stateFile.close();
            jTextField_Status.setText("ERR-BATCHLOADER,Could not open results file \"" + name + ".results\"");
            return;
        }
        // The fields are set only after all three files are open; doTimer treats a non-null
        // batchFile as a run in progress, so a failed start leaves the window idle.
        batchFile = batch;
        state = stateFile;
        // Reset for each run; the counters feed the summary, e.g. a rerun of three lines with two
        // already answered reads 1 lines sent, 2 skipped.
        endOfBatch = false;
        linesSent = 0;
        linesSkipped = 0;
        jTextField_Status.setText((testOnly ? "Testing " : "Sending ") + name);
        startTimer();
    }

    private void startTimer() {
        // Start and Test stay disabled until doTimer finds the work done, so a second run or self
        // test cannot overlap this one on the same panels.
        jButton_Start.setEnabled(false);
        jButton_Test.setEnabled(false);
        // A Swing timer fires on the event thread, so doTimer can touch the panels, fields and
        // files without locking.
        timer = new javax.swing.Timer(100, new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doTimer();
            }
        });
        timer.start();
    }

    // Runs on the event thread: collect the DONE panels, hand lines to the READY ones.
    private void doTimer() {
        boolean allReady = true;
        for (int i = 0; i < loadPanels.length; i++) {
            LoadPanel panel = loadPanels[i];
            // receipt() hands back the finished row and puts the panel back to READY, so the check
            // below can give it a new line in this same tick.
            if (panel.getState() == panel.STATE_DONE) {
                String result = panel.receipt()[0];
                if (batchFile != null) {
                    results.println(result);
                    int comma = result.indexOf(",");
                    state.setProperty(String.valueOf(lineNumbers[i]), comma < 0 ? result : result.substring(0, comma));
                }
            }
            // Lines are handed out only while a batch is open and unread; during a panel self test
            // batchFile is null, so the panels are only drained.
            if (panel.getState() == panel.STATE_READY && batchFile != null && !endOfBatch) {
                String line = nextLine();
                if (line == null) {
                    // endOfBatch stops further reads, but the timer keeps running until the panels
                    // still working have been collected.
                    endOfBatch = true;
                } else {
                    // Remembered per panel so that the row the panel returns later is filed under
                    // the right line, even though panels finish out of order.
                    lineNumbers[i] = batchFile.getLineNumber();
                    // Using the shared options as defaults leaves them untouched; only
                    // LOADPANELDETAIL, the line label, differs from one order to the next.
                    Properties lineOptions = new Properties(options);
                    lineOptions.setProperty("LOADPANELDETAIL", "Line " + lineNumbers[i]);
                    panel.order(line, testOnly, lineOptions);
                }
            }
            if (panel.getState() != panel.STATE_READY)
                allReady = false;
        }
        // Finish only when no panel holds work and nothing is left to hand out; stopping earlier
        // would lose rows still inside the panels.
        if (allReady && (batchFile == null || endOfBatch)) {
            timer.stop();
            if (batchFile != null) {
                // A read error ends the batch early; report it rather than the batch as done.
                String readStatus = batchFile.getStatus();
                batchFile.close();
                state.close();
                results.close();
                // Clearing batchFile marks the window idle for the next Start or Test Panels.
                batchFile = null;
                // A read status starting with ERR replaces the summary; otherwise the counts are
                // shown, e.g. 2 lines sent, 0 skipped for a first test run of two lines.
                jTextField_Status.setText(readStatus.startsWith("ERR") ? readStatus : "Batch done: " + linesSent
                        + " lines sent, " + linesSkipped + " skipped as already answered.");
            }
            jButton_Start.setEnabled(true);
            jButton_Test.setEnabled(true);
        }
    }

    // The next line to send; a live run skips what the payment server already answered.
    private String nextLine() {
        String line;
        // Loops so that a run of answered lines is passed over in one call; null means the batch
        // is read out.
        while ((line = batchFile.getLine()) != null) {
            // The line number is taken from the batch after getLine, the same number doTimer uses
            // as the state key.
            String answered = state.getProperty(String.valueOf(batchFile.getLineNumber()));
            // Only APPROVED and DECLINED count as answered, so ERR rows are sent again; a test
            // only run never skips, so its VALIDATED entries never hold back a live run.
            if (!testOnly && ("APPROVED".equals(answered) || "DECLINED".equals(answered))) {
                linesSkipped++;
                continue;
            }
            linesSent++;
            return line;
        }
        return null;
    }

    private void exitForm() {
        // The lock is released before exit so that the next start can take it.
        lockFile.releaseLock();
        System.exit(0);
    }

    /**
     * Start the Batch Loader.
     * @param args Command Line Arguments (none).
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Runs on the event thread because it builds Swing windows; a configuration that
                // fails to load ends the program with status 1 before any window appears.
                PropertiesLoader config = new PropertiesLoader("BATCHLOADER");
                if (!config.getLoaded()) {
                    JOptionPane.showMessageDialog(null, config.getStatus(), "Batch Loader", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
                // The lock is taken in the BATCHLOADER_ROOT folder; if getLock fails, the program
                // ends with status 1.
                LockFile lockFile = new LockFile(config.getProperty("BATCHLOADER_ROOT"), "BATCHLOADER");
                if (!lockFile.getLock()) {
                    JOptionPane.showMessageDialog(null, lockFile.getStatus(), "Batch Loader", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
                new BatchLoader(config, lockFile).setVisible(true);
            }
        });
    }

    // The options handed to each line
    Properties options = new Properties();
    private String root;
    private LockFile lockFile;
    // The run in progress
    private BatchFile batchFile;
    private StateProperties state;
    /**
     * Opened with auto flush, so each row reaches the file as doTimer writes it.
     */
    private PrintWriter results;
    /**
     * testOnly is read from the check box at each Start; it also decides whether the results file
     * is appended to or started afresh.
     */
    private boolean testOnly = true, endOfBatch = false;
    private int linesSent = 0, linesSkipped = 0;
    private javax.swing.Timer timer;
    // The panels, and the batch line number each was last given
    private LoadPanel[] loadPanels = new LoadPanel[4];
    /**
     * Runs parallel to loadPanels: entry i is the batch line number last given to panel i.
     */
    private int[] lineNumbers = new int[loadPanels.length];

    private javax.swing.JTextField jTextField_File;
    private javax.swing.JButton jButton_Browse;
    private javax.swing.JCheckBox jCheckBox_TestOnly;
    private javax.swing.JButton jButton_Start;
    private javax.swing.JTextField jTextField_Status;
    private javax.swing.JButton jButton_View;
    private javax.swing.JButton jButton_Test;
    private javax.swing.JButton jButton_About;
    private javax.swing.JButton jButton_Exit;
}
