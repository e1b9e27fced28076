package migs.filereader;

/**
 * Reader abstraction that BatchFileMaker returns. In BatchFileCSV, getLine returns null at end of
 * file, on a read error and after close, so callers read until null, and a read error sets the
 * status.
 */
public abstract class BatchFile {

    /**
     * getLine [abstract]
     *
     * This method returns the next line in the batch
     *
    *@return String              The next line in the batch
     */
    public abstract String getLine();

    /**
     * getBatch [abstract]
     *
     * This method returns the state of the batch file
     *
     *@return boolean             The state of the batch file
     */
    public abstract boolean getBatch();

    /**
     * getStatus [abstract]
     *
     * This method returns the status of the batch file
     *
    *@return String              The status of the batch file
     */
    public abstract String getStatus();

     /**
      * getLineNumber [abstract]
      *
      * This method returns the line number of the current readline
      *
      *@return int                 The line number
      */
    public abstract int getLineNumber();

    /**
     * close [abstract]
     *
     * This method closes the batch file
     */
    public abstract void close();
}
