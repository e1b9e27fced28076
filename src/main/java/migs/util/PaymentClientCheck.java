package migs.util;

import PaymentClient.PaymentClientException;
import PaymentClient.PaymentClientImpl;

/**
 * PaymentClientCheck
 *
 * This class performes some basic checks on the PaymentClient class.
 *
 */
public class PaymentClientCheck {
    /**
     * Static, so every instance reports the result of the most recently constructed check.
     */
    private static boolean CHECKED = false;

  /**
   * PaymentClientCheck
   *
   *This constructor checks the PaymentClient class.
   */
    public PaymentClientCheck() {
        PaymentClientImpl pcinit;
        try {
            pcinit = new PaymentClientImpl();
            // Any PaymentClientException from creating the client or from the echo call counts as
            // a failed check.
            pcinit.echo("Test");
        }
        catch (PaymentClientException pce) {
            pcinit = null;
            CHECKED = false;
            return;
        }
        pcinit = null;
        CHECKED = true;
    }

  /**
   * getChecked
   *
   * This method returns the checked state
   *
   *@return  boolean  Checked state
   */
    public boolean getChecked() {
        return CHECKED;
    }
}
