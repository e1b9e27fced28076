package migs.batchloader;

import java.util.Properties;

import javax.swing.SwingUtilities;

import migs.batchline.CSVTransaction;

/**
 * This class displays the progress of a single batch line.
 *
 **/
public class LoadPanel extends javax.swing.JPanel {
    
    /** Creates new form LoadPanel
     * @param panelLabel to display on the panel
     */
    public LoadPanel(String panelLabel) {
        // Must run before the label text is set. A null or empty label keeps the default "Thread".
        initComponents();
        if (panelLabel!=null && ! panelLabel.equals("") )
            jLabel.setText(panelLabel);
        // READY is required before the order/receipt cycle can begin.
        currentState = STATE_READY;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();
        jTextField_Status = new javax.swing.JTextField();
        jTextField_Detail = new javax.swing.JTextField();

        // Fixed widths 80+70+90+386 = 626 plus five 5-pixel gaps = 651, which fits the 750
        // preferred width on one row.
        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));

        setMaximumSize(new java.awt.Dimension(32767, 21));
        setMinimumSize(new java.awt.Dimension(750, 21));
        setPreferredSize(new java.awt.Dimension(750, 21));
        jLabel.setFont(new java.awt.Font("Lucida Sans", java.awt.Font.BOLD, 12));
        jLabel.setText("Thread");
        jLabel.setMaximumSize(new java.awt.Dimension(80, 21));
        jLabel.setMinimumSize(new java.awt.Dimension(80, 21));
        jLabel.setPreferredSize(new java.awt.Dimension(80, 21));
        add(jLabel);

        jProgressBar.setPreferredSize(new java.awt.Dimension(70, 21));
        jProgressBar.setMinimumSize(new java.awt.Dimension(70, 21));
        jProgressBar.setMaximumSize(new java.awt.Dimension(70, 21));
        add(jProgressBar);

        jTextField_Status.setEditable(false);
        jTextField_Status.setFont(new java.awt.Font("Lucida Sans", java.awt.Font.PLAIN, 12));
        jTextField_Status.setText("READY");
        jTextField_Status.setBackground(new java.awt.Color(230, 230, 230));
        jTextField_Status.setPreferredSize(new java.awt.Dimension(90, 21));
        jTextField_Status.setMaximumSize(new java.awt.Dimension(90, 21));
        jTextField_Status.setMinimumSize(new java.awt.Dimension(90, 21));
        add(jTextField_Status);

        jTextField_Detail.setEditable(false);
        jTextField_Detail.setFont(new java.awt.Font("Lucida Sans", java.awt.Font.PLAIN, 12));
        jTextField_Detail.setBackground(new java.awt.Color(230, 230, 230));
        jTextField_Detail.setPreferredSize(new java.awt.Dimension(386, 21));
        jTextField_Detail.setMaximumSize(new java.awt.Dimension(386, 21));
        jTextField_Detail.setMinimumSize(new java.awt.Dimension(386, 21));
        add(jTextField_Detail);

    }//GEN-END:initComponents
    
    /** Test the Component. */
    public void testComponents(){ testComponents(null); }
    
    /** Test the Componenet with optional String. */
    public void testComponents(String doString) {
        //reset states.
        currentState = STATE_PROCESSING;

        //initialize variables
        if (doString!=null) {
            doComponentsUpdate(10,"TEST",doString);
            DOSTRING = doString;
        }
        else {
            doComponentsUpdate(10,"TEST","Testing this thread with random sleep value.");
            DOSTRING = "Testing this thread with random sleep value.";
        }

        // Clears the previous result so nothing stale shows before the test finishes.
        for (int i = 0; i < DRSTRING.length; i++)
            DRSTRING[i] = "";

        //initiate event
        worker = new SwingWorker() {
            public Object construct() {return doTestComponents();}

            public void finished() {
                // The final bar value is 90, not 100. Status comes from construct's return and
                // detail from the first result element.
                doComponentsUpdate(90,get().toString(), (DRSTRING.length>0?DRSTRING[0]:""));
                currentState = STATE_DONE;
            }
        };
        worker.start();
    }
    
    // test components running routine
    Object doTestComponents() {
        String returnString = "";
        try {
            // 90 steps, each sleeping 0 to 99 ms, about 4.5 s on average. The interrupt check ends
            // the run early with an INTERRUPTED result.
            for (int i = 0; i < 90; i++) {
                doComponentsUpdate(i, null, null);
                if (Thread.interrupted()) 
                    throw new InterruptedException();
                Thread.sleep((int) (Math.random() * 100));
            }
            // Same three-element shape as a CSVTransaction result, status first.
            DRSTRING = new String[] {"TESTED," + DOSTRING, "", ""};
            returnString="TESTED";
        } catch (InterruptedException ie) {
            DRSTRING = new String[] {"INTERRUPTED," + DOSTRING, "", ""};
            returnString="INTERRUPTED";
        }
        return returnString;
    }
    
    // runnable to update the gui components progress bars, etc.
    void doComponentsUpdate(int value, String status, String detail) {
        // Copied into finals so the anonymous Runnable can capture them.
        final int val = value;
        final String stat = status;
        final String detl = detail;
        Runnable doSetProgressBarValue = new Runnable() {
            public void run() {
                // Out-of-range values leave the bar unchanged, and null status or detail leaves
                // its field unchanged. A call with (i, null, null) therefore moves only the bar.
                if (val >= 0 && val <= 100)
                    jProgressBar.setValue(val);
                if (stat != null)
                    jTextField_Status.setText(stat);
                if (detl != null)
                    jTextField_Detail.setText(detl);
            }
        };
        // Queued onto the event dispatch thread so worker threads never touch Swing components
        // directly. Updates apply in call order.
        SwingUtilities.invokeLater(doSetProgressBarValue);
    }
    
    //Run the LoadPanel
    public void order(String doString, boolean testOnly, Properties options) {
        //Setup the GUI for processing
        currentState = STATE_PROCESSING;
        // Placeholder holding the input until the worker replaces it with the processor's result.
        DRSTRING = new String[] {doString,"",""};
        LOADPANELDETAIL = "";
        //options
        if (options!=null)
            LOADPANELDETAIL = options.getProperty("LOADPANELDETAIL", "");
        doComponentsUpdate(10,"PROCESSING",(LOADPANELDETAIL.length()>0?LOADPANELDETAIL:""));
        // Kept in fields because doOrder reads them from the worker.
        DOSTRING = doString;
        DOTESTONLY = testOnly;
        DOOPTIONS = options;
        //Fire the worker thread starter
        worker = new SwingWorker() {
            public Object construct() {return doOrder();}
            public void finished() {
                doComponentsUpdate(90,get().toString(),LOADPANELDETAIL);
                currentState = STATE_DONE;
            }
        };
        worker.start();
    }
    
    //Running Order
    Object doOrder() {
        String returnString = "";
        try {
            /** The Order Action Object */
            DRSTRING = (new CSVTransaction()).process(DOSTRING, DOTESTONLY, DOOPTIONS);
            if (DRSTRING.length>0 && DRSTRING[0]!=null) {
                int fIndex = DRSTRING[0].indexOf(",");
                // Appends the text before the second comma, e.g. "A,B,C" gives "A,B". With fewer
                // than two commas, sIndex is -1 and the detail is unchanged.
                int sIndex = DRSTRING[0].indexOf(",",fIndex+1);
                if ( sIndex > 0)
                    LOADPANELDETAIL = LOADPANELDETAIL + " = " + DRSTRING[0].substring(0,sIndex);
            }
            returnString="DONE";
        } catch (Exception ie) {
            // The cause follows the line, so the row and the panel tell what went wrong.
            DRSTRING = new String[] {"INTERRUPTED," + DOSTRING + "," + ie, "", ""};
            LOADPANELDETAIL = LOADPANELDETAIL + " = INTERRUPED " + ie;
            returnString="INTERRUPTED";
        }
        return returnString;
    }
    
    //Current processing state of the LoadPanel
    public int getState() { return currentState; }
    
    //retrieve the Processing string passed in to the process().
    public String getDOSTRING() { return DOSTRING; }
    
    //Collect the last gathered response into its String[].
    public String[] receipt() {
        // Returns null until the worker has finished, so callers poll getState first.
        if (currentState != STATE_DONE)
            return null;
        /** Copy the DRSTRING into the returned array */
        String[] returnString = new String[DRSTRING.length];
        for (int i = 0; i < DRSTRING.length; i++)
            returnString[i] = DRSTRING[i];
        //cleanup
        DOSTRING = "";
        LOADPANELDETAIL = "";
        DRSTRING = new String[] {"","",""};
        DOTESTONLY = true;
        DOOPTIONS = null;
        doComponentsUpdate(0,"READY","");
        // Set last, so READY is seen only after every field and the display have been reset for
        // the next order.
        currentState = STATE_READY;
        return returnString;
    }
    
    // String variables used to collect input and output to process.
    private String DOSTRING = "", LOADPANELDETAIL = "";
    private volatile String [] DRSTRING = {"","",""};
    private boolean DOTESTONLY = true;
    private Properties DOOPTIONS;
    // The SwingWorker Thread
    private SwingWorker worker;
    //Current State: 1=Ready, 2=Processing, 3=Done, -1=Interrupted
    // volatile, as a batch thread polls it while the worker and the event thread set it.
    private volatile int currentState = 0;
    //Constants
    public final int STATE_READY = 1;
    public final int STATE_PROCESSING = 2;
    public final int STATE_DONE = 3;
    public final int STATE_INTERRUPTED = -1;

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JTextField jTextField_Detail;
    private javax.swing.JTextField jTextField_Status;
    // End of variables declaration//GEN-END:variables
    
}
