/*
 * STAND-IN for the gateway vendor's Payment Client library, which no registry serves.
 * Only what migs.util.PaymentClientCheck uses; see README.md.
 */
package PaymentClient;

/** The Payment Client: answers an echo with "echo:" followed by the text. */
public class PaymentClientImpl {
    public PaymentClientImpl() {
    }

    public String echo(String text) throws PaymentClientException {
        if (text == null) {
            throw new PaymentClientException("No text to echo.");
        }
        return "echo:" + text;
    }
}
