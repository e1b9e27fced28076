/*
 * STAND-IN for the gateway vendor's Payment Client library, which no registry serves.
 * Only what migs.util.PaymentClientCheck uses; see README.md.
 */
package PaymentClient;

/** The checked exception of the Payment Client. */
public class PaymentClientException extends Exception {
    public PaymentClientException(String message) {
        super(message);
    }
}
