/*
 * Checks CSVTransaction.process row by row, calling it as LoadPanel would, with a line, a test
 * only flag and options built by options(). Test only calls validate and mask the line without
 * sending it. Live calls go to a PaymentServer on a free port through VPC_URL and check the
 * APPROVED, DECLINED and ERR-PC rows. The error tables go through assertRows, which compares only
 * the start of each row, so the code and message are fixed while the echoed line may follow.
 * Further tests pin the format switch, the blank expiry rule and the card masks.
 */
package migs.batchline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import paymentserver.PaymentServer;

/** Lines through CSVTransaction.process, as LoadPanel hands them on. */
public class CSVTransactionTest {

    /**
     * A card number that passes the mod 10 check; the same digits ending in 2 fail it, as the
     * error tables show.
     */
    static final String CARD = "4111111111111111";

    /**
     * Base options for one format: card numbers are masked to the first 6 and last 4 digits,
     * expiry is required, and only merchant M1 has an AMA user and password, so M2 and M3 lines
     * reach the AMA errors.
     */
    static Properties options(String format) {
        Properties options = new Properties();
        options.setProperty("BATCHLOADER_DOFORMAT", format);
        options.setProperty("BATCHLOADER_CCMASK", "6.4");
        options.setProperty("RECURPAY_CARDEXP", "mandatory");
        options.setProperty("PC_AMAUSER_M1", "user");
        options.setProperty("PC_AMAPASS_M1", "pass");
        return options;
    }

    static String[] process(String line, boolean testOnly, Properties options) {
        return new CSVTransaction().process(line, testOnly, options);
    }

    @Test
    public void testOnlyStandardLineIsValidatedAndMasked() {
        String[] row = process("C,M1,ref1," + CARD + ",2912,123,1500,Order 1", true, options("BATCHLINESTANDARD"));
        // A VALIDATED row is status, message, then the line's own fields with the card masked and
        // the security code turned into one star per digit; row[1] and row[2] hold the amount and
        // the type.
        assertEquals("VALIDATED,Validation passed,C,M1,ref1,411111******1111,2912,***,1500,Order 1", row[0]);
        assertEquals("1500", row[1]);
        assertEquals("C", row[2]);
    }

    @Test
    public void testOnlyCustom1LineIsValidated() {
        // Format names match regardless of case; this format has no security code field, and the
        // short admin line comes back followed by three empty fields.
        String[] row = process("PRCH,M1,ref1," + CARD + ",2912,1500,Order 1", true, options("batchlinecustom1"));
        assertEquals("VALIDATED,Validation passed,PRCH,M1,ref1,411111******1111,2912,1500,Order 1", row[0]);
        row = process("T,M1,ref1,1001,500", true, options("BATCHLINECUSTOM1"));
        assertEquals("VALIDATED,Validation passed,T,M1,ref1,1001,500,,,", row[0]);
    }

    @Test
    public void liveLinesAreAnsweredByThePaymentServer() throws Exception {
        // Port 0 lets the server take any free port, which is then read back from its address.
        HttpServer server = PaymentServer.start(0);
        try {
            Properties options = options("BATCHLINESTANDARD");
            options.setProperty("VPC_URL", "http://localhost:" + server.getAddress().getPort() + "/");

            String approved = process("C,M1,ref1," + CARD + ",2912,123,1500,Order 1", false, options)[0];
            // An approved purchase row carries the masked line followed by the server's receipt
            // fields, 19 fields in all when split with limit -1, so trailing empty fields count.
            assertTrue(approved, approved.startsWith("APPROVED,0;Transaction Successful,C,M1,ref1,411111******1111,2912,***,1500,Order 1,0,Transaction Successful,1500,"));
            String[] receipt = approved.split(",", -1);
            assertEquals(19, receipt.length);
            assertEquals("00", receipt[14]);
            assertTrue(receipt[13].length() > 0 && receipt[15].length() > 0 && receipt[16].length() == 8);
            assertEquals("VC", receipt[18]);
            // The receipt's transaction number feeds the capture (T) and refund (R) lines that
            // follow, so these steps must run in this order.
            String transactionNo = receipt[17];

            assertTrue(process("T,M1,ref1," + transactionNo + ",1000", false, options)[0].startsWith("APPROVED,0;"));
            assertTrue(process("R,M1,ref1," + transactionNo + ",1500", false, options)[0].startsWith("APPROVED,0;"));
            // A further capture of 501 on the same transaction comes back DECLINED with code 2,
            // and a card with expiry 2001 comes back DECLINED with code 4.
            assertTrue(process("CAPT,M1,ref1," + transactionNo + ",501", false, options)[0].startsWith("DECLINED,2;Bank Declined Transaction"));
            assertTrue(process("C,M1,ref2," + CARD + ",2001,123,900,Order 2", false, options)[0].startsWith("DECLINED,4;Expired Card"));
            String unknown = process("RFND,M1,ref3,99999,100", false, options)[0];
            // A transaction number the server never approved gives ERR-PC rather than DECLINED.
            assertTrue(unknown, unknown.startsWith("ERR-PC,7;Payment Server System Error;No approved pay 99999"));

            // The same options are switched to the custom format with expiry optional, so a blank
            // expiry passes even on a live purchase.
            options.setProperty("BATCHLOADER_DOFORMAT", "BATCHLINECUSTOM1");
            options.setProperty("RECURPAY_CARDEXP", "optional");
            String custom = process("C,M1,ref4,5123456789012346,,700,Order 4", false, options)[0];
            assertTrue(custom, custom.startsWith("APPROVED,0;Transaction Successful,C,M1,ref4,512345******2346,,700,Order 4,0,"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPaymentServerThatIsNotRunningGivesErrPc() throws Exception {
        Properties options = options("BATCHLINESTANDARD");
        // A port that was free a moment ago and is then closed has no listener, so the POST fails
        // and the row reports ERR-PC with the name of the failing call.
        ServerSocket socket = new ServerSocket(0);
        options.setProperty("VPC_URL", "http://localhost:" + socket.getLocalPort() + "/");
        socket.close();
        String row = process("C,M1,ref1," + CARD + ",2912,123,1500,Order 1", false, options)[0];
        assertTrue(row, row.startsWith("ERR-PC,sendMOTODigitalOrder() failed;"));
        // Without VPC_URL, VPC gives up before connecting; the capture line reports the admin
        // call's name with that message.
        options.remove("VPC_URL");
        row = process("T,M1,ref1,1001,500", false, options)[0];
        assertTrue(row, row.startsWith("ERR-PC,doAdminCapture() failed;No VPC_URL specified."));
    }

    /** Each line with the start of the row it must give, for both formats. */
    static void assertRows(Properties options, String[][] cases) {
        for (int i = 0; i < cases.length; i++) {
            String row = process(cases[i][0], true, options)[0];
            assertTrue(cases[i][0] + " gave " + row, row.startsWith(cases[i][1]));
        }
    }

    /**
     * Errors both formats share. A 17 character merchant id and a 41 character MerchTxnRef are
     * refused; a blank, 0 or non-numeric TransactionNo fails; and an Amount that is blank,
     * negative or written as 5.00 fails.
     */
    static final String[][] COMMON_ERRORS = {
        {"", "ERR-RECORD,R000: Blank line"},
        {" ,M1", "ERR-RECORD,R010: Transaction type is missing"},
        {"X,M1", "ERR-RECORD,R010: Unknown Transaction Type"},
        {"C,,ref", "ERR-RECORD,R011: Invalid Merchant ID"},
        {"C,M1234567890123456", "ERR-RECORD,R011: Invalid Merchant ID"},
        {"T,M1,12345678901234567890123456789012345678901", "ERR-RECORD,R012: MerchTxnRef is too long"},
        {"R,,ref,1001,500", "ERR-RECORD,R011: Invalid Merchant ID"},
        {"T,M1,ref,,500", "ERR-RECORD,R018: Invalid TransactionNo"},
        {"T,M1,ref,0,500", "ERR-RECORD,R018: TransactionNo entered invalid"},
        {"R,M1,ref,1x,500", "ERR-RECORD,R018: TransactionNo entered is not a number"},
        {"T,M1,ref,1001,", "ERR-RECORD,R016: Invalid Amount"},
        {"R,M1,ref,1001,-5", "ERR-RECORD,R016: Amount entered invalid"},
        {"T,M1,ref,1001,5.00", "ERR-RECORD,R016: Amount entered is not a number"},
        {"T,M2,ref,1001,500", "ERR-BATCHLOADER,L000: No AMA username specified"},
        {"R,M3,ref,1001,500", "ERR-BATCHLOADER,L000: No AMA password specified"},
    };

    @Test
    public void standardLineErrors() {
        Properties options = options("BATCHLINESTANDARD");
        // M3 gets a username but no password, so its common case reaches the password error.
        options.setProperty("PC_AMAUSER_M3", "user");
        assertRows(options, COMMON_ERRORS);
        // Standard format card rules: 12 digits is too few, a letter or a failed mod 10 check is
        // refused, expiry 291, 29x2 and 2913 are refused, the security code must be digits but may
        // be blank, and OrderInfo may be neither empty nor 35 characters long.
        assertRows(options, new String[][] {
            {"C,M1,ref,411111111111,2912,123,100,O", "ERR-RECORD,R013: Wrong number of digits in card number"},
            {"C,M1,ref,41111111111111x1,2912,123,100,O", "ERR-RECORD,R013: Card number contains invalid characters"},
            {"C,M1,ref,4111111111111112,2912,123,100,O", "ERR-RECORD,R013: Card number failed mod 10 check"},
            {"C,M1,ref," + CARD + ",291,123,100,O", "ERR-RECORD,R014: Invalid expiry date"},
            {"C,M1,ref," + CARD + ",29x2,123,100,O", "ERR-RECORD,R014: Expiry date contains invalid characters"},
            {"C,M1,ref," + CARD + ",2913,123,100,O", "ERR-RECORD,R014: Invalid expiry date"},
            {"C,M1,ref," + CARD + ",2912,12a,100,O", "ERR-RECORD,R015: Card security code contains invalid characters"},
            {"C,M1,ref," + CARD + ",2912,123,0,O", "ERR-RECORD,R016: Amount entered invalid"},
            {"C,M1,ref," + CARD + ",2912,123,100,", "ERR-RECORD,R017: Invalid OrderInfo"},
            {"C,M1,ref," + CARD + ",2912,123,100,12345678901234567890123456789012345", "ERR-RECORD,R017: Invalid OrderInfo"},
            {"C,M1,ref," + CARD + ",2912,,100,O", "VALIDATED"},
        });
    }

    @Test
    public void custom1LineErrors() {
        Properties options = options("BATCHLINECUSTOM1");
        options.setProperty("PC_AMAUSER_M3", "user");
        assertRows(options, COMMON_ERRORS);
        // The same card and expiry rules without a security code field, so the amount sits in the
        // sixth field and abc there fails as not a number.
        assertRows(options, new String[][] {
            {"C,M1,ref,411111111111,2912,100,O", "ERR-RECORD,R013: Wrong number of digits in card number"},
            {"C,M1,ref,41111111111111x1,2912,100,O", "ERR-RECORD,R013: Card number contains invalid characters"},
            {"C,M1,ref,4111111111111112,2912,100,O", "ERR-RECORD,R013: Card number failed mod 10 check"},
            {"C,M1,ref," + CARD + ",291,100,O", "ERR-RECORD,R014: Invalid expiry date"},
            {"C,M1,ref," + CARD + ",29x2,100,O", "ERR-RECORD,R014: Expiry date contains invalid characters"},
            {"C,M1,ref," + CARD + ",2913,100,O", "ERR-RECORD,R014: Invalid expiry date"},
            {"C,M1,ref," + CARD + ",2912,abc,O", "ERR-RECORD,R016: Amount entered is not a number"},
            {"C,M1,ref," + CARD + ",2912,100,", "ERR-RECORD,R017: Invalid OrderInfo"},
        });
    }

    @Test
    public void anUnknownFormatIsRefused() {
        // An unrecognised format, or no options at all, gives L001 followed by the line as it was
        // given.
        assertEquals("ERR-BATCHLOADER,L001: Invalid BATCHLOADER_DOFORMAT,T,M1", process("T,M1", true, options("OTHER"))[0]);
        assertEquals("ERR-BATCHLOADER,L001: Invalid BATCHLOADER_DOFORMAT,T,M1", process("T,M1", true, null)[0]);
    }

    @Test
    public void aBlankExpiryNeedsRecurpayCardexpOptional() {
        String[] formats = {"BATCHLINESTANDARD", "BATCHLINECUSTOM1"};
        String[] lines = {"C,M1,ref," + CARD + ",,123,100,O", "C,M1,ref," + CARD + ",,100,O"};
        for (int i = 0; i < formats.length; i++) {
            Properties options = options(formats[i]);
            assertTrue(process(lines[i], true, options)[0].startsWith("ERR-RECORD,R014: Invalid expiry date"));
            options.remove("RECURPAY_CARDEXP");
            assertTrue(process(lines[i], true, options)[0].startsWith("ERR-RECORD,R014: Invalid expiry date"));
            options.setProperty("RECURPAY_CARDEXP", "optional");
            assertTrue(process(lines[i], true, options)[0].startsWith("VALIDATED"));
            assertTrue(process(lines[i].replace(",,", ",2913,"), true, options)[0].startsWith("ERR-RECORD,R014"));
        }
    }

    @Test
    public void cardNumbersAreMaskedByBatchloaderCcmask() {
        // 6.4 keeps the first six and last four digits, 6.3 the first six and last three, and 0.4
        // the last four; NONE leaves the number as it is, and an unrecognised value masks every
        // digit. The four digit security code becomes four stars in each case.
        String[][] masks = {
            {"6.4", "411111******1111"}, {"6.3", "411111*******111"}, {"0.4", "************1111"},
            {"NONE", CARD}, {"other", "****************"},
        };
        for (int i = 0; i < masks.length; i++) {
            Properties options = options("BATCHLINESTANDARD");
            options.setProperty("BATCHLOADER_CCMASK", masks[i][0]);
            assertEquals("VALIDATED,Validation passed,C,M1,ref," + masks[i][1] + ",2912,****,100,O",
                    process("C,M1,ref," + CARD + ",2912,1234,100,O", true, options)[0]);
        }
        // With BATCHLOADER_CCMASK removed the card is fully masked, and error rows carry the
        // masked card too.
        Properties options = options("BATCHLINECUSTOM1");
        options.remove("BATCHLOADER_CCMASK");
        assertEquals("ERR-RECORD,R016: Amount entered invalid,C,M1,ref,****************,2912,0,O",
                process("C,M1,ref," + CARD + ",2912,0,O", true, options)[0]);
    }
}
