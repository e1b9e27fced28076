package migs.filereader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

/**
 * BatchFileCSV
 *
 * This class provides a tool for accessing a CSV batch file. It sets up the
 * handling of lines in the batch file.
 *
 */
public class BatchFileCSV
    extends BatchFile {
    /**
     * LineNumberReader object
     */
    private LineNumberReader linenumberreader;

    /**
     * Status
     */
    private String status = "";

    /**
     * BatchFileCSV [Constructor]
     *
     * This constructor instantiates the CSV file as a BufferedReader
     * object with linecounting
     *
     *@param fileName The name of the batch file to be opened.
     */
    public BatchFileCSV(String fileName) {
        // On a missing file the reader stays null, so getBatch is false and getLine, getLineNumber
        // and close all take their null branches.
        try {
            linenumberreader = new LineNumberReader(new FileReader(fileName));
        }
        catch(FileNotFoundException fnfe) {
            status = "ERR-BATCHLOADER,B005,File not found.";
            return;
        }
        status = "OK";
    }

  /**
   * getLine [overridden]
   *
   * This method returns a line of delimited data from the current batch file
   *
  *@return String              A single line from the batch file
   */
    public String getLine() {
        if(linenumberreader!=null) {
            try {
                return linenumberreader.readLine();
            }
            catch(IOException ioe) {
                // A read error returns null just like end of file; the status tells the two apart.
                status = "ERR-BATCHLOADER,B005,IOException on reading of batch file.";
                return null;
            }
        }
        return null;
    }

  /**
   * getLineNumber [overridden]
   *
   * This method returns the current line number
   *
  *@return int                 The current line number
   */
    public int getLineNumber() {
        if(linenumberreader!=null) {
            // Counts lines read so far: after the third getLine it returns 3. The -1 below means
            // the file never opened or has been closed.
            return linenumberreader.getLineNumber();
        }
        return -1;
    }

  /**
   * getBatch [overridden]
   *
   * This method returns status OK in a BatchFileCSV object if the
   * BufferedReader is operating
   *
  *@return boolean             Status BatchFileCSV object if returns true
   */
    public boolean getBatch() {
        if (linenumberreader != null) return true;
        else return false;
    }

  /**
   * getStatus [overridden]
   *
   * This method returns the status of the BatchFileCSV
   *
  *@return String              The status of the BatchFileCSV
   */
    public String getStatus() {
        return status;
    }

  /**
   * close [overridden]
   *
   * This method closes the CSV file
   *
   *If an IO exception is encountered when closing the batch file, then the
   * status String is set to ERR-BATCHLOADER.
   */
    public void close() {
        if(linenumberreader==null) {
            return;
        }
        try {
            linenumberreader.close();
            status = "CLOSED";
        } catch(IOException ioe) {
            status = "ERR-BATCHLOADER,B005,IOException on closing of batch file.";
            return;
        } finally {
            // Cleared even when close fails, so no second close is tried and getBatch reports
            // false from then on.
            linenumberreader = null;
        }
    }
}
