package migs.util;

public class Toolbox {
  /**
   * getExtension
   *
   *This method returns the extension of a given filename.
   * It uses the last '.' to split the filename and its extension
   *
   *@param  String  s           The filename
   *@return String              The extension of the filename (including the
   *                              '.') or "" if there is no extension.
   */
    public static String getExtension(String s) {
        // "data.tar.gz" gives ".gz" and "README" gives "". Null or empty also gives "".
        if(s==null || s.equals("")) {
            return "";
        }
        int lastindex = s.lastIndexOf(".");
        if(lastindex<0) {
            return "";
        } else {
            return s.substring(lastindex, s.length());
        }
    }

    /**
     * checkExtensions
     *
     *This method checks an extension against a list of extensions, with or
     * without a leading '.', ignoring case.
     *
     *@param  list  String[]         The allowed extensions
     *@param  ext   String           The extension to check
     *@return boolean              Whether or not it was found in the extensions
     *                             array.
     */
      public static boolean checkExtensions(String[] list, String ext) {
          // Only the list side gets a dot added: ext ".csv" matches list entry "csv", but ext
          // "csv" does not match ".csv". Neither argument may be null.
          for (int i = 0; i < list.length; i++) {
            if (ext.equalsIgnoreCase(list[i]) || ext.equalsIgnoreCase("." + list[i])) {
                return true;
            }
          }
          return false;
      }

    /**
     * mod10check
     *
     *Mod 10 check
     *
     * This method checks that the Luhn check is satisfied.
     *
     * This sums each digit in the creditcard starting from the right. Adding
     * each digit to a cumulative total. As each digit is
     * processed its character is converted to an integer.
     *
     *Afer each digit processing, the digit is multiplied by 1 then by 2,
     *so for each 'pair' of digits the numeric value
     * of each will be multiplied by one and then two, starting from the
     * rightmost digit.
     *
     *When the resulted of the multiplication of the digit is over 9, then 9 is
     * subtracted from the result.
     *@param pan The creditcard nunber
     *@return true if the cc number passes the check
     */
    public static boolean mod10check(String pan) {
      int total = 0;
      int multiplier = 1;

      // Example "79927398713": the doubled digits 1,8,3,2,9 give 2,7,6,4,9 = 28, and the others
      // sum to 42. The total is 70, so it passes. An empty string totals 0 and passes.
      for(int i = pan.length()-1; i >= 0; i--) {
        int digit = Character.digit(pan.charAt(i), 10);
        int weight = multiplier;
        multiplier = (multiplier == 1) ? 2 : 1;
        digit = digit * weight;
        // For a doubled digit from 10 to 18, (d % 10) + 1 equals d - 9, so 16 gives 7.
        total += (digit >= 10) ? ((digit % 10) + 1) : digit;
      }
      return total % 10 == 0;
    }

    /**
     * cardMasking
     * This method returns a masked version of the string using the given
     * masking format. Strings shorter than 13 characters are fully masked.
     *
     *@param format Masking format
     *@param tomask String to be masked.
     *@return The masked string.
     */
    public static final String cardMasking(String format, String tomask) {
      if(tomask==null || tomask.equals("")) {
        return "";
      } else if(tomask.length()>=13) {
        // Shorter values are fully masked whatever the format, even "NONE". A 12-character value
        // gives 12 asterisks.
        return cardMasking13plus(format, tomask);
      } else {
        return repeatMask(tomask.length());
      }
    }

  /**
   * cardMasking13plus
   *@param format Masking format
   *@param tomask String to be masked.
   *@return The masked string.
   */
  private static String cardMasking13plus(String format, String tomask) {
    if(tomask==null || tomask.equals("")) {
      return "";
    }
    int tomasklen = tomask.length();
    if(tomasklen<13) {
      return tomask;
    }
    // For a 16-character value, "6.4" keeps the first 6 and last 4 around 6 asterisks, "6.3" keeps
    // 6 and 3 around 7, and "0.4" gives 12 asterisks then the last 4. A null or other format masks
    // all.
    if(format!=null && format.equals("6.4")) {
      String maskPre = tomask.substring(0,6);
      String maskMid = repeatMask(tomasklen-10);
      String maskSuf = tomask.substring(tomasklen-4, tomasklen);
      return maskPre+maskMid+maskSuf;
    } else if(format!=null && format.equals("6.3")) {
      String maskPre = tomask.substring(0,6);
      String maskMid = repeatMask(tomasklen-9);
      String maskSuf = tomask.substring(tomasklen-3, tomasklen);
      return maskPre+maskMid+maskSuf;
    } else if(format!=null && format.equals("0.4")) {
      String maskPre = "";
      String maskMid = repeatMask(tomasklen-4);
      String maskSuf = tomask.substring(tomasklen-4, tomasklen);
      return maskPre+maskMid+maskSuf;
    } else if(format!=null && format.equals("NONE")) {
      return tomask;
    } else { // Not 6.4, 6.3, 0.4, NULL or NONE
      return repeatMask(tomasklen);
    }
  }

  public static String allMasking(String tomask) {
    if(tomask==null || tomask.equals("")) {
      return "";
    }
    return repeatMask(tomask.length());
  }


  /**
   * repeatMask
   * Repeats the masking character 'times' times.
   * @param times Times to repeat the masking character.
   * @return The mask string, or "" if times is not positive.
   */
  public static String repeatMask(int times) {
    String s = "";
    if(times<=0) {
        return "";
    }
    for(int i=0; i<times; i++) {
      s = s + MASKINGCHARACTER;
    }
    return s;
  }

  private static String MASKINGCHARACTER = "*";
}
