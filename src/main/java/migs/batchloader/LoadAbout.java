/*
 * Shows a dialog with a read-only, word-wrapped text area holding the text the caller passes in,
 * under a heading label with a Copy to Clipboard button and a Close button. The constructor builds
 * the components first and only then fills the text area, so the text area exists before setText
 * is called. The copy handler works on the text area's own contents. The Close button and the
 * window's close box both end in the same hide-then-dispose steps.
 */
package migs.batchloader;

/**
 * Dialog showing the Batch Loader product information.
 *
 **/
public class LoadAbout extends javax.swing.JDialog {
    
    /** Creates new form LoadAbout */
    public LoadAbout(java.awt.Frame parent, boolean modal, String aboutData) {
        super(parent, modal);
        initComponents();
        // A null or empty aboutData leaves the area blank. Moving the caret back to 0 after
        // setText makes the scroll pane open at the first line rather than wherever the caret
        // ended up.
        if (aboutData!=null && ! aboutData.equals("") ){
            jTextArea_About.setText(aboutData);
            jTextArea_About.setCaretPosition( 0 );
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPaneAbout = new javax.swing.JScrollPane();
        jTextArea_About = new javax.swing.JTextArea();
        jPanel_About_Top = new javax.swing.JPanel();
        jLabel_About = new javax.swing.JLabel();
        jButton_About_Copy = new javax.swing.JButton();
        jButton_About_Close = new javax.swing.JButton();

        getContentPane().setLayout(new java.awt.BorderLayout(5, 5));

        setTitle("About");
        setResizable(false);
        setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        // Routes the title-bar close box to closeDialog, so it disposes the dialog just like the
        // Close button does.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        // The 13-pixel size does not limit the area, because BorderLayout.CENTER hands the scroll
        // pane all space left after the NORTH panel.
        jScrollPaneAbout.setPreferredSize(new java.awt.Dimension(0, 13));
        jScrollPaneAbout.setMinimumSize(new java.awt.Dimension(0, 13));
        jScrollPaneAbout.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 12));
        // With line wrap on, long lines break at word boundaries inside the fixed 500-pixel width
        // instead of needing a horizontal scroll bar.
        jTextArea_About.setWrapStyleWord(true);
        jTextArea_About.setLineWrap(true);
        jTextArea_About.setEditable(false);
        jTextArea_About.setFont(new java.awt.Font("Courier New", java.awt.Font.BOLD, 12));
        jTextArea_About.setBackground(new java.awt.Color(204, 204, 204));
        jTextArea_About.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jScrollPaneAbout.setViewportView(jTextArea_About);

        getContentPane().add(jScrollPaneAbout, java.awt.BorderLayout.CENTER);

        // The 500-pixel label fills a whole FlowLayout row, so the two buttons wrap to a second
        // row. The 64-pixel height fits both rows: 20 + 27 plus three 5-pixel gaps is 62.
        jPanel_About_Top.setPreferredSize(new java.awt.Dimension(400, 64));
        jPanel_About_Top.setMinimumSize(new java.awt.Dimension(400, 64));
        jLabel_About.setText("Batch Loader Product Information");
        jLabel_About.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel_About.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
        jLabel_About.setPreferredSize(new java.awt.Dimension(500, 20));
        jLabel_About.setMinimumSize(new java.awt.Dimension(500, 20));
        jLabel_About.setMaximumSize(new java.awt.Dimension(500, 20));
        jPanel_About_Top.add(jLabel_About);

        jButton_About_Copy.setText("Copy to Clipboard");
        jButton_About_Copy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_About_CopyActionPerformed(evt);
            }
        });

        jPanel_About_Top.add(jButton_About_Copy);

        jButton_About_Close.setText("Close");
        jButton_About_Close.setPreferredSize(new java.awt.Dimension(133, 27));
        jButton_About_Close.setMaximumSize(new java.awt.Dimension(133, 27));
        jButton_About_Close.setMinimumSize(new java.awt.Dimension(133, 27));
        jButton_About_Close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_About_CloseActionPerformed(evt);
            }
        });

        jPanel_About_Top.add(jButton_About_Close);

        getContentPane().add(jPanel_About_Top, java.awt.BorderLayout.NORTH);

        // Centres the fixed 500x400 dialog on the screen. For a 1920x1080 screen that gives x =
        // (1920-500)/2 = 710 and y = (1080-400)/2 = 340.
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width-500)/2, (screenSize.height-400)/2, 500, 400);
    }//GEN-END:initComponents

    private void jButton_About_CloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_About_CloseActionPerformed
        setVisible(false);
        dispose();
    }//GEN-LAST:event_jButton_About_CloseActionPerformed

    private void jButton_About_CopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_About_CopyActionPerformed
        // copy() only transfers the current selection, so everything is selected first. Resetting
        // the caret afterwards clears the highlight and scrolls back to the top.
        jTextArea_About.selectAll();
        jTextArea_About.copy();
        jTextArea_About.setCaretPosition( 0 );
    }//GEN-LAST:event_jButton_About_CopyActionPerformed
    
    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_closeDialog
        setVisible(false);
        dispose();
    }//GEN-LAST:event_closeDialog
            
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton jButton_About_Close;
    private javax.swing.JButton jButton_About_Copy;
    private javax.swing.JLabel jLabel_About;
    private javax.swing.JPanel jPanel_About_Top;
    private javax.swing.JScrollPane jScrollPaneAbout;
    /**
     * This is the only component whose content changes after construction: the constructor fills
     * it and the copy handler reads from it.
     */
    private javax.swing.JTextArea jTextArea_About;
    // End of variables declaration//GEN-END:variables
    
}
