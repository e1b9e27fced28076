package migs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * StateProperties
 *
 * This class keeps key/value state pairs and appends each of them to a
 * state file.
 */
public class StateProperties {
    /**
     * Each setProperty appends one key=value line, so the file is a log. On reload Properties.load
     * keeps the last line for a key, so "count=1" followed by "count=2" loads as 2.
     */
    private Properties properties;
    private String status = "";
    /**
     * Opened with autoflush. getState is true only while both this and properties are set.
     */
    private PrintWriter printwriter;

    private static final String DEFAULT_SUFFIX = ".state";

  /**
   * StateProperties [Constructor]
   *
   *This constructor either reads or creates a state file. It saves all the
   * inputs to a file.
   *
   *@param   filename  The file which will be read from or created
   *@param   testonly  If true, an existing state file is truncated instead
   *                   of loaded
   */
    public StateProperties(String filename, boolean testonly) {
        if(filename==null || filename.equals("")) {
            properties = null;
            printwriter = null;
            status = "ERR-BATCHLOADER,B003,No state file specified";
            return;
        }
        File statefile = new File(filename);
        try {
          //Check for directory.
          if(statefile.isDirectory()) {
              properties = null;
              printwriter = null;
              status = "ERR-BATCHLOADER,B003,Specified state file \"" + filename + "\" is a directory.";
              return;
          }
        }
        catch(SecurityException se) {
            properties = null;
            printwriter = null;
            status = "ERR-BATCHLOADER,B003,SecurityException 1.";
            return;
        }

        try {
          //Check for file and that it is readable and writable
          if(!statefile.isFile()) {
              if(!statefile.exists()) {
                  //It was not a directory, it was not a file and it does not
                  //exist.
                  //Set up for a new StateFile
                  try {
                      properties = new Properties();
                      // Append mode creates the file, and the first setProperty writes its first
                      // line.
                      printwriter = new PrintWriter(new FileWriter(filename, true), true);
                      status = "OK,New StateProperties created.";
                      return;
                  }
                  catch(IOException ioe) {
                      if(printwriter != null) {
                          printwriter.close();
                      }
                      properties = null;
                      status = "ERR-BATCHLOADER,B003,Could not open print writer for new file \"" + filename + "\"";
                      return;
                  }
              }
              //It was not a directory or a file, however it does exist.
              return;
          } else {
              if(!statefile.canRead()) {
                  //The file is a file, but we can't read it.
                  properties = null;
                  printwriter = null;
                  status = "ERR-BATCHLOADER,B003,Unable to read state file \"" + filename + "\".";
                  return;
              }
              if(!statefile.canWrite()) {
                  //The file is a file, but we can't write to it.
                  properties = null;
                  printwriter = null;
                  status = "ERR-BATCHLOADER,B003,Unable to write state file \"" + filename + "\".";
                  return;
              }
          }

          // testonly opens with append set to false, which empties an existing file, so earlier
          // state is discarded instead of loaded.
          if(testonly) {
              try {
                  properties = new Properties();
                  printwriter = new PrintWriter(new FileWriter(filename, false), true);
                  status = "OK,New StateProperties created.";
                  return;
              }
              catch(IOException ioe) {
                  if(printwriter != null) {
                      printwriter.close();
                  }
                  properties = null;
                  status = "ERR-BATCHLOADER,B003,Could not open print writer for new file \"" + filename + "\"";
                  return;
              }
          }
          //The file is definitely a file and is readable.
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(statefile);
            properties = new Properties();
            properties.load(fis);
          }
          catch(FileNotFoundException fnfe) {
              properties = null;
              printwriter = null;
              status = "ERR-BATCHLOADER,B003,Unable to find state file \"" + filename + "\".";
          }
          catch(IOException ioe) {
              properties = null;
              printwriter = null;
              status = "ERR-BATCHLOADER,B003,Unable to load state from file \"" + filename + "\".";
          } finally {
              try {
                  if(fis != null) {
                    fis.close();
                  }
              }
              catch(IOException ioe) {
                  properties = null;
                  printwriter = null;
                  status = "ERR-BATCHLOADER,B003,Unable to close state file \"" + filename + "\".";
                  return;
              }
              // The catch blocks above do not return. This check stops a failed load from going on
              // to open the writer and report OK.
              if(properties==null) {
                  properties = null;
                  printwriter = null;
                  status = "ERR-BATCHLOADER,B003,Unable to load state file \"" + filename + "\".";
                  return;
              }
          }

          try {
            // Appending keeps the loaded lines, so the file still holds the full history.
            printwriter = new PrintWriter(new FileWriter(filename, true), true);
            status = "OK,Old StateProperties loaded.";
            return;
          }
          catch(IOException ioe) {
              if(printwriter != null) {
                  printwriter.close();
              }
              properties = null;
              status = "ERR-BATCHLOADER,B003,Could not open print writer for existing file \"" + filename + "\"";
              return;
          }
        }
        catch(SecurityException se) {
            properties = null;
            printwriter = null;
            status = "ERR-BATCHLOADER,B003,SecurityException 2.";
            return;
        }
    }

  /**
   * getState
   *
   *When called, it will return the state of the StateProperties object
   *
   *@return boolean             state of the StateProperties object
   */
    public boolean getState() {
        if (properties != null && printwriter != null) {
            return true;
        }
        else {
            return false;
        }
    }

  /**
   * getStatus
   *
   *This method returns the status of the StateProperties
   *
   *@return String              The status of the StateProperties object
   */
    public String getStatus() {
        if(status!=null) {
            return status;
        }
        return "";
    }

  /**
   * setProperty
   *
   *This method sets key value pair and saves it to the configured state file.
   *
   *@param  String  key         The key of the property
   *@param  String  value       The value of the property
   */
    public void setProperty(String key, String value) {
        if(properties==null || printwriter==null) {
            return;
        }
        // A null or empty key is ignored without changing status.
        if(key==null || key.equals("")) {
            return;
        }
        key = key.trim();
        // Keys and values are trimmed and a null value becomes "", so setProperty("k", null)
        // writes "k=".
        if(value==null || value.equals("")) {
            value = "";
        } else {
            value = value.trim();
        }
        properties.setProperty(key, value);
        printwriter.println(escape(key, true) + "=" + escape(value, false));
        // Flushed on every call so each line is on disk even if the program stops without close.
        printwriter.flush();
    }

  /**
   * escape
   *
   *This method escapes text the way Properties.load reads it back: a backslash,
   * a line break or a character past ASCII, and in a key also a separator or
   * comment mark.
   *
   *@param  String  text        The key or value to write
   *@param  boolean key         True for a key
   *@return  String             The escaped text
   */
    private static String escape(String text, boolean key) {
        StringBuffer escaped = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\n') {
                escaped.append("\\n");
            } else if(c == '\r') {
                escaped.append("\\r");
            } else if(c > '~') {
                // load reads the file as ISO 8859-1, so other characters go as unicode escapes.
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                if(c == '\\' || (key && " \t\f=:#!".indexOf(c) >= 0)) {
                    escaped.append('\\');
                }
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

  /**
   * getProperty
   *
   *This method gets key value pair from the StateProperties object.
   *
   *@param  String  key         The key of the property
   *@return  String value       The value of the property
   */
    public String getProperty(String key) {
        if(properties==null) {
            return null;
        }
        String value = properties.getProperty(key);
        if(value!= null) {
            value = value.trim();
        }
        return value;
    }

  /**
   * close
   *
   * This method closes the state file.
   *
   *If an exception is encountered when closing the state file, then the
   * status String is set to ERR-BATCHLOADER
   */
    public void close() {
        if(printwriter==null) {
            return;
        }
        try {
            printwriter.close();
            status = "CLOSED";
        } catch(Exception e) {
            status = "ERR-BATCHLOADER,B003,Exception on closing of state file.";
            return;
        }
        finally {
            // Cleared even if close fails, so getState is false and setProperty does nothing from
            // here on.
            properties = null;
            printwriter = null;
        }
    }
}
