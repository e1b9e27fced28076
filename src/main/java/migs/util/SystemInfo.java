/*
 * Formats the JVM's system properties as one "name=value" line each, and main prints that text.
 */
package migs.util;

import java.util.Enumeration;
import java.util.Properties;

public class SystemInfo {
  public static String getSystemInfoString() {
    String allProperties = new String();
    Properties p = System.getProperties();
    Enumeration enumb = p.propertyNames();

    // Lines follow the properties' enumeration order, which is not sorted.
    while(enumb.hasMoreElements()) {
        String s = (String)enumb.nextElement();
        allProperties = allProperties + s + "=" + System.getProperty(s) + "\n";
    }
    return allProperties;
  }

  public static Properties getSystemInfoProperties() {
      return System.getProperties();
  }

    /**
     * Standalone Test.
     * @param args Command Line Arguments.
     */
    public static void main(String[] args) {
        String s = getSystemInfoString();
        if(s!=null) {
            System.out.println(s);
        }
    }

}
