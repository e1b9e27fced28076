/*
 * A text document that caps total length and can uppercase or require int-parsable input; any
 * insert that fails a check is dropped whole and silently.
 */
package migs.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimiter
    extends PlainDocument {
	private int limit;
	private boolean toUpperCase = false;
    private boolean numericOnly = false;

	public JTextFieldLimiter(int limit) {
		this.limit = limit;
	}

	public JTextFieldLimiter(int limit, boolean toUpper) {
		this.limit = limit;
		toUpperCase = toUpper;
	}

  public JTextFieldLimiter(int limit, boolean toUpper, boolean numOnly) {
    this.limit = limit;
    toUpperCase = toUpper;
    numericOnly = numOnly;
  }

	public void insertString(int offset, String str, AttributeSet attr)
	    throws BadLocationException {
		if(str==null) {
			return;
		}
		// With limit 5 and "abc" present, inserting "de" fits exactly, but "def" is dropped
		// entirely rather than cut to fit.
		if((getLength() + str.length()) <= limit) {
			if(toUpperCase) {
				str = str.toUpperCase();
			}
			try {
                if(numericOnly) {
                    //Rejects the insert by throwing if the text is not numeric
                    Integer.parseInt(str);
                }

				super.insertString(offset, str, attr);
			}
            catch (NumberFormatException nfe) {
                return;
            }
		}
	}
}
