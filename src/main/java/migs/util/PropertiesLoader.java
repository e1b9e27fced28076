package migs.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads "<prefix>.properties" and requires two keys in it. getLoaded is true only when every check
 * passed, because each failure sets g_properties to null.
 */
public class PropertiesLoader {
    private static final String DEFAULT_PREFIX = "DEFAULT";
    private static final String DEFAULT_SUFFIX = ".properties";

    private Properties g_properties;
    private String g_status;
    private String g_prefix;

  /**
   *
   *
   * Initialised the contents of this property object using the contents of
   * "DEFAULT.properties" file in the directory that this class is run from
   */
    public PropertiesLoader() {
        this(DEFAULT_PREFIX);
    }

  /**
   *
   *
   * Initialised the contents of this property object using the contents of the
   * "in_prefix.properties" file in the directory that this class is run from.
   * It loads informaiton from this configuration file and sets some
   *  initialisation states. The status of this class will return true if
   * the configuration file has been loaded and is in a valid state.
   *
   *@param   in_prefix   Designates the particular ".properties" file to load
   */
    public PropertiesLoader(String in_prefix) {
        if(in_prefix==null || in_prefix.equals("")) {
            in_prefix = DEFAULT_PREFIX;
        }

        g_properties = new Properties();
        g_status = "";
        g_prefix = in_prefix.trim();

        String open_file = g_prefix + DEFAULT_SUFFIX;

        //Get System class loader
        ClassLoader tmp_CL = null;
        try {
            tmp_CL = ClassLoader.getSystemClassLoader();
            if(tmp_CL == null) {
                g_status = open_file + " load FAILED - getSystemClassLoader.";
                    g_properties = null;
                    return;
            } // if
        } catch (SecurityException se) {
            g_status = open_file + " load FAILED - SecurityException.";
            g_properties = null;
            return;
        } // catch / try

        //Get resource
        URL tmp_URL = tmp_CL.getResource(open_file);
        if(tmp_URL == null) {
            g_status = open_file + " load FAILED - File not found.";
            g_properties = null;
            return;
        } // if

        try {
            InputStream tmp_IS = tmp_URL.openStream();
            g_properties.load(tmp_IS);
            tmp_IS.close();
        } // try
        catch(IOException ioe) {
            g_status = open_file + " load FAILED - File read error.";
            g_properties = null;
            return;
        } // catch / try

        // Confirms the right file was read: for prefix DEFAULT the file must contain
        // DEFAULT_ECHO=DEFAULT_ECHO.
        if(getProperty(g_prefix + "_ECHO")==null || !getProperty(g_prefix + "_ECHO").equals(g_prefix + "_ECHO")) {
            g_status = open_file + " load FAILED - Check " + g_prefix + "_ECHO.";
                g_properties = null;
                return;
        } // if

        if (getProperty(g_prefix + "_ROOT") == null || getProperty(g_prefix + "_ROOT").equals("")) {
          g_status = g_prefix + "_ROOT has not been specified in the configuration file " + open_file + ". Please ensure that it points to the " + g_prefix + " installation directory.";
          g_properties = null;
          return;
        }

        File checkDir = null;
        // _ROOT must name an existing directory. Its value is trimmed before the check.
        checkDir = new File(getProperty(g_prefix + "_ROOT").trim());
        if(!checkDir.isDirectory()) {
          g_status = "Bad " + g_prefix + "_ROOT specified in the configuration file " + open_file + ". Please ensure that it points to the " + g_prefix + " installation directory.";
          g_properties = null;
          checkDir = null;
          return;
        } else {
            checkDir = null;
            g_status = open_file + " load SUCCESS.";
        }
    }

  /**
   *
   *
   * This method returns the value of a property in a 'String' object. The
   * property search key is specified in a String.
   *
   *@return   The value of the property.
   */
    public String getProperty(String in_string) {
        // Every key returns null after a failed load. Values are trimmed, so trailing spaces in
        // the file are dropped.
        if(g_properties == null) {
            return null;
        }
        String out_string = g_properties.getProperty(in_string);
        if(out_string != null) {
            out_string = out_string.trim();
        }
        return out_string;
    }


    /**
     * Only valid after a successful load. When getLoaded is false, g_properties is null and this
     * throws NullPointerException. The output is one trimmed key=value per line.
     */
    public String getAllProperties() {
        String allProperties = new String();
        Enumeration enumb = g_properties.propertyNames();

        while(enumb.hasMoreElements()) {
            String s = (String)enumb.nextElement();
            allProperties = allProperties + s + "=" + this.getProperty(s) + "\n";
        }
        return allProperties;
    }

    /**
     *
     *
     * Returns the status of the configuration file.
     *
     *@return    "true" only if the configuration file has loaded correctly.
     */
    public boolean getLoaded() {
        if(g_properties != null) {
            return true;
        }
        return false;
    }

    /**
     *
     *
     * Returns a short status report detailing any errors during creation and
     * loading of the PropertiesLoader object.
     *
     *@return    status information
     */
    public String getStatus() {
        return g_status;
    }

    /**
     *
     *
     * Returns the prefix used in the construction of the PropertiesLoader
     * object.
     *
     *@return    the prefix
     */
    public String getPrefix() {
        return g_prefix;
    }
}
