package migs.filereader;

/**
 * Holds only the outcome of the last getBatchFile call. Each call overwrites both batchfile and
 * status, including with null on failure.
 */
public class BatchFileMaker {
    private BatchFile batchfile;
    private String status;

  /**
   * getBatchFile
   *
   *When this method is called with a batch file name and batch file type, it
   * will make the appropriate BatchFile object.
   *
   *It will report the instance from the BatchFile interface so that the
   * getLine() can be called to retrieve the lines of data in the batch file.
   *
   *If there is an error during the making of the batch file, then the status
   * String will report the error and a null object will be returned.
   *
   *@param  String  fileName    The name of the batch file to be opened
   *@param  String  fileType    The type of the batch file to be opened
   *
   *@return BatchFile           The BatchFile object pertaining to the fileName
   *                              and fileType specified.
   */
    public BatchFile getBatchFile(String fileName, String fileType) {
        if(fileName==null || fileName.equals("")) {
            status = "ERR-BATCHLOADER,B004,No filename specified for batch file.";
            batchfile = null;
            return null;
        }
        if(fileType==null || fileType.equals("")) {
            status = "ERR-BATCHLOADER,B004,No file type specified for batch file.";
            batchfile = null;
            return null;
        }
        // The type match ignores case and accepts a leading dot, so "CSV", "csv" and ".csv" all
        // select the CSV reader.
        if(fileType.toLowerCase().equals("csv") || fileType.toLowerCase().equals(".csv")) {
          batchfile = new BatchFileCSV(fileName);
          if(batchfile.getBatch()==false) {
              // Passes on the reader's own error text, for example the B005 file-not-found status.
              status = batchfile.getStatus();
              batchfile = null;
              return null;
          }
          status = "OK";
          return batchfile;
        }
        else {
            status = "ERR-BATCHLOADER,B004,Unsupported batch file type.";
            batchfile = null;
            return null;
        }
    }

  /**
   * getStatus
   *
   *This method returns the status of the last getBatchFile call
   *
   *@return String              Status
   */
    public String getStatus() {
        return status;
    }

  /**
   * getBatch
   *
   *This method returns true if a batch file was made by the last
   * getBatchFile call
   *@return boolean             Status
   */
    public boolean getBatch() {
        if(batchfile!=null) return true; else return false;
    }
}
