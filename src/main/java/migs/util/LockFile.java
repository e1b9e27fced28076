package migs.util;

import java.io.File;
import java.io.IOException;

/**
 * Single-instance guard based on a marker file in a given directory.
 */
public class LockFile {
    private static final String DEFAULT_PREFIX = "DEFAULT";
    private static final String DEFAULT_SUFFIX = ".lock";

    private File g_lockFile;
    private String g_status;
    private String g_prefix;

  /**
   *
   *
   * Creates a new "*.lock" file named after "in_prefix" (or "DEFAULT") in the
   * designated directory. If the lock file already exists, then getLock()
   * will return false.
   *
   *@param   in_dir      Designates the directory in which the ".lock" file will
   * be created
   *
   *@param   in_prefix   Designates the name of the ".lock" file
   */
    public LockFile(String in_dir, String in_prefix) {
        if(in_prefix==null || in_prefix.equals("")) {
            in_prefix = DEFAULT_PREFIX;
        }

        g_lockFile = null;
        g_status = "";
        g_prefix = in_prefix.trim();

        File lockDir = null;
        lockDir = new File(in_dir);
        if(!lockDir.isDirectory()) {
          lockDir = null;
          g_lockFile = null;
          g_status = in_dir + " is not a valid directory. Please create this directory.";
          return;
        } else {
            lockDir = null;
            g_lockFile = new File(in_dir + File.separator + in_prefix + DEFAULT_SUFFIX);
            try {
              // createNewFile checks and creates in one step, so only one process can get true for
              // the same path.
              if(g_lockFile.createNewFile()) {
                  // The file is removed at normal JVM exit. If the process is killed the file
                  // stays, and later runs report another instance until it is deleted.
                  g_lockFile.deleteOnExit();
                  g_status = in_prefix + DEFAULT_SUFFIX + " lock SUCCESS.";
              } else {
                  // getLock reads a null g_lockFile as failure, so every failing path clears it.
                  g_lockFile = null;
                  g_status = "Another instance of this program is already running.";
              }
            }
            catch (IOException ioe) {
                g_lockFile = null;
                g_status = "A lock could not be obtained.";
            }
        }
    }

  /**
   *
   *
   * Returns the status of the previousy allocated lock.
   *
   *@return    "true" only if the lock has been obtained.
   */
    public boolean getLock() {
        if(g_lockFile != null) {
            return true;
        }
        return false;
    }

  /**
   *
   *
   * Returns a short status report detailing any errors during creation of the
   * LockFile object.
   *
   *@return    status information
   */
    public String getStatus() {
        return g_status;
    }

  /**
   *
   *
   * Returns the prefix used in the construction of the LockFile object.
   *
   *@return    the prefix
   */
    public String getPrefix() {
        return g_prefix;
    }

    /**
     * Release the lock.
     */
    public void releaseLock() {
        if(g_lockFile != null && g_lockFile.exists()) {
            g_lockFile.delete();
            g_lockFile = null;
        }
    }
}
