/*
 * Shows a text file read-only in a scrollable window with a fixed-width font. The constructor
 * builds the frame through initComponents first and then, for a non-empty filename, copies the
 * file line by line into the text area, adds an end-of-file marker and titles the window with the
 * filename. Failures are reported as text in the area rather than thrown. The Exit menu item and
 * the window close button both only hide the frame.
 */
package migs.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * File Viewer class
 *
 * This is the main class of the file viewer.
 *
 */
public class FileViewer
    extends JFrame {
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JScrollPane jScrollPane;
    private JTextArea jTextArea;
    private JMenuBar menuBar;

    private LineNumberReader linenumberreader;

  /**
   * This is the default constructor
   */
    public FileViewer() {
        // With null the filename check returns at once, leaving an empty frame titled "Results
        // Viewer".
        this(null);
    }

    public FileViewer(String filename) {
        // Must run before any read, because the error paths and the read loop all append to
        // jTextArea.
        initComponents();
        if(filename==null || filename.equals("")) {
            return;
        }
        try {
            linenumberreader = new LineNumberReader(new FileReader(filename));
        }
        catch(FileNotFoundException fnfe) {
            // Returns before the marker and setTitle, so the window keeps its default title.
            jTextArea.append("The file \"" + filename + "\" was not found.");
            return;
        }
        try {
          String line = linenumberreader.readLine();
          // readLine drops line terminators, so each line gets "\n" back; an empty file goes
          // straight to the end marker.
          while(line != null) {
              jTextArea.append(line + "\n");
              line = linenumberreader.readLine();
          }
        }
        catch(IOException ioe) {
            // Lines read before the error stay shown, followed by this notice and then the
            // end-of-file marker.
            jTextArea.append("\n--------------------FILE READ ENDED IOE--------------------\n");
        }
        finally {
            try {
                // A close failure is ignored, since the content is already in the text area.
                linenumberreader.close();
            }
            catch(IOException ioe) {
            }
        }
        jTextArea.append("--------------------END OF FILE--------------------\n");
        this.setTitle(filename);
    }

  /**
   * This method initializes the components of the FileViewer instance
   */
    private void initComponents() {
        jScrollPane = new JScrollPane();
        jTextArea = new JTextArea();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        exitMenuItem = new JMenuItem();

        //Initialise the frame settings.
        setTitle("Results Viewer");
        // The title-bar close goes through exitForm, which hides the window the same way as the
        // Exit item.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        //Initialise the text area
        jScrollPane.setVerticalScrollBarPolicy(javax.swing.
                                               ScrollPaneConstants.
                                               VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane.setHorizontalScrollBarPolicy(javax.swing.
                                                 ScrollPaneConstants.
                                                 HORIZONTAL_SCROLLBAR_ALWAYS);
        jTextArea.setEditable(false);
        // A fixed-width face keeps columns of delimited data aligned.
        jTextArea.setFont(new java.awt.Font("Courier New", java.awt.Font.PLAIN, 12));
        jScrollPane.setViewportView(jTextArea);
        getContentPane().add(jScrollPane, java.awt.BorderLayout.CENTER);

        //Initialise the menu settings
        fileMenu.setText("File");
        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);
        setJMenuBar(menuBar);

        //Set the bounds
        setBounds(0,0,750,550);
    }

    /**
     * This method handles pressing the exit menu item
     */
    private void exitMenuItemActionPerformed(ActionEvent evt) {
        hide();
    }

    /**
     * This method handles closing the window
     */
    private void exitForm(WindowEvent evt) {
        hide();
    }
}
