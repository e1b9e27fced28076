/*
 * Turns one comma-separated batch line into a payment transaction result. process splits the line
 * into fields, keeping empty fields in place, and routes them by the type code in field zero to
 * the purchase (C/PRCH), refund (R/RFND) or capture (T/CAPT) handler. Each handler trims and
 * validates its fields, and the refund and capture handlers also look up per-merchant admin
 * credentials. In test mode a handler stops with a VALIDATED result; otherwise it sends the
 * request through a new VPC client, reads the digital receipt and returns a CSV status line.
 * getOneFilteredLine and getQSIResponseDesc shape client error text and response codes for that
 * line.
 */
package migs.batchline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.StringTokenizer;

import migs.util.Toolbox;
import migs.util.VPC;

/**
 * Holds no state besides the COMMA separator, so one instance can process line after line; every
 * non-test call builds its own VPC client from the supplied options.
 */
public class CSVBatchLineStandard {

    /**
     * Returns three strings: a status line whose first column is ERR-RECORD, ERR-BATCHLOADER,
     * ERR-PC, VALIDATED, APPROVED or DECLINED, then the amount text, then the one-letter type code
     * T, R or C. Both trailing elements are empty for blank lines and for missing or unknown
     * transaction types. With testOnly true no payment request is made.
     */
    public String[] process(String doString, boolean testOnly, Properties options) {

        // tokenize the input

        StringTokenizer st = new StringTokenizer(doString, COMMA, true);
        // The count includes the comma tokens, so it is an upper bound on the number of fields:
        // "T,MID1,,123,500" gives 9 tokens but only 5 fields.
        int count = st.countTokens();

        // reject a blank line

        if (count <= 0) {
            // Only an empty string has no tokens; a line of spaces gives one token and fails later
            // as a missing transaction type.
            return new String[]{"ERR-RECORD,R000: Blank line", "", ""};
        }
        String[] tokens = new String[count];
        int i = 0;
        // Starting from a comma makes a leading comma produce an empty first field, so ",M1"
        // yields "" and then "M1".
        String lastToken = ",";
        while (st.hasMoreTokens()) {
            String curToken = st.nextToken();
            // Trace of "T,MID1,,123,500": T goes to slot 0 and MID1 to slot 1, the second of the
            // two adjacent commas puts "" in slot 2 while lastToken stays a comma, then 123 and
            // 500 fill slots 3 and 4. A comma after a field only updates lastToken, so a single
            // trailing comma adds no field.
            if (curToken.equals(",") && lastToken.equals(",")) {
                tokens[i] = ""; // add blank element as token is missing
                i++;
            } else if (curToken.equals(",")) {
                lastToken = curToken; // just save it
            } else {
                tokens[i] = curToken;
                i++;
                lastToken = curToken;
            }
        }

        // convert any null tokens to blanks

        for (int j = 0; j < tokens.length; j++) {
            // Slots beyond the last field were never written because the array was sized by the
            // token count; in the trace above slots 5 to 8 become "", so handlers see blanks
            // rather than nulls.
            if (tokens[j] == null) {
                tokens[j] = "";
            }
        }

        // check that the declared transaction type is supported

        if (tokens[0] == null || tokens[0].trim().length() == 0) {
            // Error results from this dispatcher append the raw input line rather than a rebuilt
            // copy, and leave the amount and type elements empty.
            return new String[]{"ERR-RECORD,R010: Transaction type is missing" + COMMA + doString, "", ""};
        } else if (tokens[0].equalsIgnoreCase("C") || tokens[0].equalsIgnoreCase("PRCH")) {
            return processMOTO(tokens, testOnly, options);
        } else if (tokens[0].equalsIgnoreCase("R") || tokens[0].equalsIgnoreCase("RFND")) {
            return processREFUND(tokens, testOnly, options);
        } else if (tokens[0].equalsIgnoreCase("T") || tokens[0].equalsIgnoreCase("CAPT")) {
            return processCAPTURE(tokens, testOnly, options);
        } else {
            return new String[]{"ERR-RECORD,R010: Unknown Transaction Type" + COMMA + doString, "", ""};
        }

    }

    /**
     * Process a CAPTURE transaction
     *
     * 0. Transaction type: T or CAPT
     * 1. Merchant ID
     * 2. MerchTxnRef
     * 3. TransactionNo
     * 4. Amount
     *
     * @param tokens - the parsed input line
     * @return an array of strings representing the parsed input and output processing results
     */

    private String[] processCAPTURE(String[] tokens, boolean testOnly, Properties options) {

        // ensure that we have a field for every input, even if it's blank. Also set defaults for new fields
        String DO_TRANSTYPE = "";
        // Each field starts as "" so a short token array leaves the later fields blank; the
        // handler reads slots 0 to 4 only, so any further columns are ignored.
        String DO_MERCHANTID = "";
        String DO_MERCHTXNREF = "";
        String DO_TRANSACTIONNO = "";
        // Filled only to test that the transaction number parses as a positive long; the capture
        // request itself sends the string form.
        long DO_TRANSACTIONNONUM = 0;
        String DO_AMOUNT = "";
        int DO_AMOUNTNUM = 0;
        String PC_AMAUSER = "";
        String PC_AMAPASS = "";
        // End of defaults

        if (tokens.length > 0) {
            DO_TRANSTYPE = tokens[0];
        }
        if (tokens.length > 1) {
            DO_MERCHANTID = tokens[1];
        }
        if (tokens.length > 2) {
            DO_MERCHTXNREF = tokens[2];
        }
        if (tokens.length > 3) {
            DO_TRANSACTIONNO = tokens[3];
        }
        if (tokens.length > 4) {
            DO_AMOUNT = tokens[4];
        }

        // Trimming happens after copying, so all checks and the echoed originals see values
        // without surrounding spaces.
        if (DO_TRANSTYPE != null) {
            DO_TRANSTYPE = DO_TRANSTYPE.trim();
        }
        if (DO_MERCHANTID != null) {
            DO_MERCHANTID = DO_MERCHANTID.trim();
        }
        if (DO_MERCHTXNREF != null) {
            DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
        }
        if (DO_TRANSACTIONNO != null) {
            DO_TRANSACTIONNO = DO_TRANSACTIONNO.trim();
        }
        if (DO_AMOUNT != null) {
            DO_AMOUNT = DO_AMOUNT.trim();
        }

        // Three empty columns follow the amount so the echoed input has eight columns, the same
        // count as the purchase layout; for "T,M1,R1,123,500" this is "T,M1,R1,123,500,,,".
        String DO_ORIGINALS =
                DO_TRANSTYPE + COMMA +
                        DO_MERCHANTID + COMMA +
                        DO_MERCHTXNREF + COMMA +
                        DO_TRANSACTIONNO + COMMA +
                        DO_AMOUNT + COMMA +
                        COMMA +
                        COMMA +
                        "";

        // Check that the transaction type is supported

        if (DO_TRANSTYPE == null || DO_TRANSTYPE.trim().length() == 0) {
            // Type errors leave the amount and type elements empty, while every later error
            // carries the amount text and "T".
            return new String[]{"ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
        } else if (!(DO_TRANSTYPE.equalsIgnoreCase("T") || DO_TRANSTYPE.equalsIgnoreCase("CAPT"))) {
            return new String[]{"ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
        }

        // Check that the merchant ID has been provided

        if (DO_MERCHANTID.length() == 0 || DO_MERCHANTID.length() > 16) {
            // The merchant ID must be 1 to 16 characters after trimming; it also forms the suffix
            // of the credential property names read below.
            return new String[]{"ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // MerchTxnRef is optional; only its length, at most 40 characters, is checked.
        if (DO_MERCHTXNREF.length() > 40) {
            return new String[]{"ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // Check the TransactionNo

        if (DO_TRANSACTIONNO == null || DO_TRANSACTIONNO.trim().length() == 0
                || DO_TRANSACTIONNO.length() > 19) {
            return new String[]{"ERR-RECORD,R018: Invalid TransactionNo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // The length check above allows 1 to 19 characters; parsing then splits failures: "0" or
        // "-5" give "entered invalid", while "12a" or a 19-digit value above Long.MAX_VALUE such
        // as 9999999999999999999 give "not a number".
        try {
            DO_TRANSACTIONNONUM = Long.parseLong(DO_TRANSACTIONNO);
            if (DO_TRANSACTIONNONUM <= 0) {
                return new String[]{"ERR-RECORD,R018: TransactionNo entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }
        } catch (NumberFormatException nfe) {
            return new String[]{"ERR-RECORD,R018: TransactionNo entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // Check the transaction amount

        if (DO_AMOUNT == null || DO_AMOUNT.equals("")) {
            // Only an empty amount is caught here; surrounding whitespace was already trimmed
            // away.
            return new String[]{"ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // The amount must be a positive int written as a plain integer: "12.50" and "2147483648"
        // are not numbers, "0" is invalid, "500" passes.
        try {
            DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
            if (DO_AMOUNTNUM <= 0) {
                return new String[]{"ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }
        } catch (NumberFormatException nfe) {
            return new String[]{"ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // Check the admin username & pw
        PC_AMAUSER = options.getProperty("PC_AMAUSER_" + DO_MERCHANTID);
        PC_AMAPASS = options.getProperty("PC_AMAPASS_" + DO_MERCHANTID);
        // Credentials come from properties named by the merchant ID, so merchant M1 reads
        // PC_AMAUSER_M1 and PC_AMAPASS_M1. These checks run before the testOnly return, so a
        // validation run also reports missing credentials as ERR-BATCHLOADER.
        if (PC_AMAUSER == null || PC_AMAUSER.equals("")) {
            return new String[]{"ERR-BATCHLOADER,L000: No AMA username specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }
        if (PC_AMAPASS == null || PC_AMAPASS.equals("")) {
            return new String[]{"ERR-BATCHLOADER,L000: No AMA password specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

        // Make the Payment Client call in one big try block
        try {

            // should we only validate?
            if (testOnly == true) {
                // Returning here, before the VPC is built, means a validation run never contacts
                // the payment client.
                return new String[]{"VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            // we are actually creating transactions:
            VPC payclient = new VPC(options);

            // Is the PC working OK?
            String echoTest = payclient.echo("Test");
            // The echo must come back exactly as "echo:Test" before any capture is attempted; any
            // other reply ends the line as ERR-PC.
            if (!echoTest.equals("echo:Test")) {
                return new String[]{"ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            // MerchTxnRef is added to the admin command only when present, so an empty value is
            // not sent.
            if (DO_MERCHTXNREF != null && !DO_MERCHTXNREF.equals("")) {
                payclient.addAdminCommandField("MerchTxnRef", DO_MERCHTXNREF);
            }

            // The clock starts after setup and the echo, so only the capture request and receipt
            // handling count toward the two-second minimum.
            long txnStartTimeMS = System.currentTimeMillis();
            // A false return is reported with the first line of PaymentClient.Error; this and the
            // other early returns skip the padding below.
            if (!payclient.doAdminCapture(DO_MERCHANTID, DO_TRANSACTIONNO, DO_AMOUNT, PC_AMAUSER, PC_AMAPASS)) {
                // failed
                String PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,doAdminCapture() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            // nextResult must succeed before DigitalReceipt fields are read; without a result the
            // line ends as ERR-PC.
            if (!payclient.nextResult()) {
                // failed to get response as expected
                String PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            String DR_QSIResponseCode = "";
            DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");

            // did we get a QSIResponseCode? If not, this is a failure
            if (DR_QSIResponseCode == null || DR_QSIResponseCode.length() == 0) {
                return new String[]{"ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            // Look up the meaning of a QSIResponseCode
            String DR_QSIResponseCodeDesc = "";
            // The non-empty check just above is what getQSIResponseDesc relies on, since it reads
            // the code's first character.
            DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);

            // Code 7 is reported as ERR-PC with the receipt's ERROR text rather than as DECLINED,
            // and returns before the padding.
            if (DR_QSIResponseCode.equals("7")) {
                // System error has occurred. Send helpful description to client

                String PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
            }

            String DR_ReceiptNo = "";
            String DR_AcqResponseCode = "";
            String DR_AuthorizeId = "";
            String DR_BatchNo = "";
            String DR_TransactionNo = "";

            // Absent receipt fields become "" so the output shows empty columns rather than the
            // text null.
            DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
            if (DR_ReceiptNo == null) {
                DR_ReceiptNo = "";
            }
            DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
            if (DR_AcqResponseCode == null) {
                DR_AcqResponseCode = "";
            }
            DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
            // AuthorizeId is also blanked when it holds the literal text null, in any letter case.
            if (DR_AuthorizeId == null || DR_AuthorizeId.equalsIgnoreCase("null")) {
                DR_AuthorizeId = "";
            }
            DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
            if (DR_BatchNo == null) {
                DR_BatchNo = "";
            }
            DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
            if (DR_TransactionNo == null) {
                DR_TransactionNo = "";
            }

            // Assemble the DR bits

            String DR_FIELDS =
                    DR_QSIResponseCode + COMMA +
                            DR_QSIResponseCodeDesc + COMMA +
                            COMMA +
                            DR_ReceiptNo + COMMA +
                            DR_AcqResponseCode + COMMA +
                            DR_AuthorizeId + COMMA +
                            DR_BatchNo + COMMA +
                            DR_TransactionNo + COMMA +
                            ""; // placeholder for the card type, which doesn't apply here

            // pad the transaction out to at least 2 seconds before returning

            long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
            // The receipt columns assembled above are code, description, an empty purchase-amount
            // column, receipt number, acquirer code, authorize id, batch number, transaction
            // number and an empty card type, nine in all. Padding example: if the request took 750
            // ms the thread sleeps 1250 ms; at 2000 ms or more it does not sleep.
            if (txnTimeMS < 2000) {
                try {
                    // An interrupt ends the wait early and is otherwise ignored; the result is
                    // still returned.
                    Thread.sleep(2000 - txnTimeMS);
                } catch (InterruptedException ie) {
                }
            }

            // Only the exact code "0" counts as approved; every other code except 7 becomes
            // DECLINED. Both carry the status, the eight original columns and the nine receipt
            // columns.
            if (DR_QSIResponseCode.equals("0")) {
                return new String[]{"APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "T"};
            } else {
                return new String[]{"DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "T"};
            }

        } catch (RuntimeException pce) {
            // Runtime exceptions from the client are printed to standard error and reported by the
            // first line of their text, with commas replaced so the status line keeps its column
            // count.
            pce.printStackTrace();
            return new String[]{"ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
        }

    }

    /**
     * Process a REFUND transaction
     *
     * 0. Transaction type: R or RFND
     * 1. Merchant ID
     * 2. MerchTxnRef
     * 3. TransactionNo
     * 4. Amount
     *
     * @param tokens - the parsed input line
     * @return an array of strings representing the parsed input and output processing results
     */

    private String[] processREFUND(String[] tokens, boolean testOnly, Properties options) {

        // ensure that we have a field for every input, even if it's blank. Also set defaults for new fields
        String DO_TRANSTYPE = "";
        // Field handling matches the capture path; all errors after the type check carry the
        // amount text and "R".
        String DO_MERCHANTID = "";
        String DO_MERCHTXNREF = "";
        String DO_TRANSACTIONNO = "";
        long DO_TRANSACTIONNONUM = 0;
        String DO_AMOUNT = "";
        int DO_AMOUNTNUM = 0;
        String PC_AMAUSER = "";
        String PC_AMAPASS = "";
        // End of defaults

        if (tokens.length > 0) {
            DO_TRANSTYPE = tokens[0];
        }
        if (tokens.length > 1) {
            DO_MERCHANTID = tokens[1];
        }
        if (tokens.length > 2) {
            DO_MERCHTXNREF = tokens[2];
        }
        if (tokens.length > 3) {
            DO_TRANSACTIONNO = tokens[3];
        }
        if (tokens.length > 4) {
            DO_AMOUNT = tokens[4];
        }

        if (DO_TRANSTYPE != null) {
            DO_TRANSTYPE = DO_TRANSTYPE.trim();
        }
        if (DO_MERCHANTID != null) {
            DO_MERCHANTID = DO_MERCHANTID.trim();
        }
        if (DO_MERCHTXNREF != null) {
            DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
        }
        if (DO_TRANSACTIONNO != null) {
            DO_TRANSACTIONNO = DO_TRANSACTIONNO.trim();
        }
        if (DO_AMOUNT != null) {
            DO_AMOUNT = DO_AMOUNT.trim();
        }

        // Padded to eight columns the same way as a capture, so "R,M1,,123,500" is echoed as
        // "R,M1,,123,500,,,".
        String DO_ORIGINALS =
                DO_TRANSTYPE + COMMA +
                        DO_MERCHANTID + COMMA +
                        DO_MERCHTXNREF + COMMA +
                        DO_TRANSACTIONNO + COMMA +
                        DO_AMOUNT + COMMA +
                        COMMA +
                        COMMA +
                        "";

        // Check that the transaction type is supported

        if (DO_TRANSTYPE == null || DO_TRANSTYPE.trim().length() == 0) {
            return new String[]{"ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
        } else if (!(DO_TRANSTYPE.equalsIgnoreCase("R") || DO_TRANSTYPE.equalsIgnoreCase("RFND"))) {
            return new String[]{"ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
        }

        // Check that the merchant ID has been provided

        if (DO_MERCHANTID.equals("") || DO_MERCHANTID.length() > 16) {
            return new String[]{"ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Merchant ID and MerchTxnRef limits match the capture path: 1 to 16 and at most 40
        // characters.
        if (DO_MERCHTXNREF.length() > 40) {
            return new String[]{"ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Check the TransactionNo

        if (DO_TRANSACTIONNO == null || DO_TRANSACTIONNO.trim().length() == 0
                || DO_TRANSACTIONNO.length() > 19) {
            return new String[]{"ERR-RECORD,R018: Invalid TransactionNo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // A transaction number of 1 to 19 characters must parse to a positive long, so "0" is
        // invalid and non-digits are not a number.
        try {
            DO_TRANSACTIONNONUM = Long.parseLong(DO_TRANSACTIONNO);
            if (DO_TRANSACTIONNONUM <= 0) {
                return new String[]{"ERR-RECORD,R018: TransactionNo entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }
        } catch (NumberFormatException nfe) {
            return new String[]{"ERR-RECORD,R018: TransactionNo entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Check the transaction amount

        if (DO_AMOUNT == null || DO_AMOUNT.equals("")) {
            return new String[]{"ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Amount rules match the capture path: a positive int, so "500" passes and "5.00" does
        // not.
        try {
            DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
            if (DO_AMOUNTNUM <= 0) {
                return new String[]{"ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }
        } catch (NumberFormatException nfe) {
            return new String[]{"ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Check the admin username & pw
        PC_AMAUSER = options.getProperty("PC_AMAUSER_" + DO_MERCHANTID);
        PC_AMAPASS = options.getProperty("PC_AMAPASS_" + DO_MERCHANTID);
        // Refunds also need PC_AMAUSER_ and PC_AMAPASS_ entries for the merchant ID, checked
        // before the testOnly return.
        if (PC_AMAUSER == null || PC_AMAUSER.equals("")) {
            return new String[]{"ERR-BATCHLOADER,L000: No AMA username specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }
        if (PC_AMAPASS == null || PC_AMAPASS.equals("")) {
            return new String[]{"ERR-BATCHLOADER,L000: No AMA password specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

        // Make the Payment Client call in one big try block
        try {

            // should we only validate?
            if (testOnly == true) {
                // Validation ends here without building a VPC.
                return new String[]{"VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            // we are actually creating transactions:
            VPC payclient = new VPC(options);

            // Is the PC working OK?
            String echoTest = payclient.echo("Test");
            if (!echoTest.equals("echo:Test")) {
                return new String[]{"ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            if (DO_MERCHTXNREF != null && !DO_MERCHTXNREF.equals("")) {
                payclient.addAdminCommandField("MerchTxnRef", DO_MERCHTXNREF);
            }

            // Timing starts just before the refund request, as for captures.
            long txnStartTimeMS = System.currentTimeMillis();
            // doAdminRefund takes the transaction number and amount as the original strings; the
            // parsed numbers were only used for validation.
            if (!payclient.doAdminRefund(DO_MERCHANTID, DO_TRANSACTIONNO, DO_AMOUNT, PC_AMAUSER, PC_AMAPASS)) {
                // failed
                String PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,doAdminRefund() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            if (!payclient.nextResult()) {
                // failed to get response as expected
                String PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            String DR_QSIResponseCode = "";
            DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");

            // did we get a QSIResponseCode? If not, this is a failure
            if (DR_QSIResponseCode == null || DR_QSIResponseCode.length() == 0) {
                return new String[]{"ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            // Look up the meaning of a QSIResponseCode
            String DR_QSIResponseCodeDesc = "";
            DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);

            // Code 7 is reported as ERR-PC with DigitalReceipt.ERROR and skips the padding.
            if (DR_QSIResponseCode.equals("7")) {
                // System error has occurred. Send helpful description to client

                String PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
            }

            String DR_ReceiptNo = "";
            String DR_AcqResponseCode = "";
            String DR_AuthorizeId = "";
            String DR_BatchNo = "";
            String DR_TransactionNo = "";

            DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
            if (DR_ReceiptNo == null) {
                DR_ReceiptNo = "";
            }
            DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
            if (DR_AcqResponseCode == null) {
                DR_AcqResponseCode = "";
            }
            DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
            if (DR_AuthorizeId == null || DR_AuthorizeId.equalsIgnoreCase("null")) {
                DR_AuthorizeId = "";
            }
            DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
            if (DR_BatchNo == null) {
                DR_BatchNo = "";
            }
            DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
            if (DR_TransactionNo == null) {
                DR_TransactionNo = "";
            }

            // Assemble the DR bits

            String DR_FIELDS =
                    DR_QSIResponseCode + COMMA +
                            DR_QSIResponseCodeDesc + COMMA +
                            COMMA +
                            DR_ReceiptNo + COMMA +
                            DR_AcqResponseCode + COMMA +
                            DR_AuthorizeId + COMMA +
                            DR_BatchNo + COMMA +
                            DR_TransactionNo + COMMA +
                            ""; // placeholder for the card type, which doesn't apply here

            // pad the transaction out to at least 2 seconds before returning

            long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
            // Successful receipts are held back until at least 2000 ms after the request started;
            // 300 ms elapsed means a 1700 ms sleep.
            if (txnTimeMS < 2000) {
                try {
                    Thread.sleep(2000 - txnTimeMS);
                } catch (InterruptedException ie) {
                }
            }

            // Exact code "0" gives APPROVED; any other code reaching here gives DECLINED, with the
            // amount element taken from the input.
            if (DR_QSIResponseCode.equals("0")) {
                return new String[]{"APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "R"};
            } else {
                return new String[]{"DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "R"};
            }

        } catch (RuntimeException pce) {
            // Client runtime exceptions become ERR-PC with their first line, commas replaced by
            // spaces.
            pce.printStackTrace();
            return new String[]{"ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
        }

    }

    /**
     * Process a MOTO transaction
     *
     * 0. Transaction type: C or PRCH
     * 1. Merchant ID
     * 2. MerchTxnRef
     * 3. Card Number
     * 4. Card Exp date (YYMM)
     * 5. Card Security Code
     * 6. Amount
     * 7. Order Info
     *
     * @param tokens - the parsed input line
     * @return an array of strings representing the parsed input and output processing results
     */

    private String[] processMOTO(String[] tokens, boolean testOnly, Properties options) {

        // ensure that we have a field for every input, even if it's blank
        String DO_TRANSTYPE = "";
        // Reads eight slots, type through order info; unlike the admin paths this handler needs no
        // credential properties.
        String DO_MERCHANTID = "";
        String DO_MERCHTXNREF = "";
        String DO_CARDNUM = "";
        // Masked copies are the only card number and security code placed in the echoed originals;
        // the unmasked values are passed only to the payment client.
        String DO_CARDNUMMASKED = "";
        String DO_CARDEXP = "";
        String DO_CARDCSC = "";
        String DO_CARDCSCMASKED = "";
        String DO_AMOUNT = "";
        int DO_AMOUNTNUM = 0;
        String DO_ORDERINFO = "";
        // PC_RESULT is shared by all client error paths below, each of which overwrites it.
        String PC_RESULT = "";

        if (tokens.length > 0) {
            DO_TRANSTYPE = tokens[0];
        }
        if (tokens.length > 1) {
            DO_MERCHANTID = tokens[1];
        }
        if (tokens.length > 2) {
            DO_MERCHTXNREF = tokens[2];
        }
        if (tokens.length > 3) {
            DO_CARDNUM = tokens[3];
        }
        if (tokens.length > 4) {
            DO_CARDEXP = tokens[4];
        }
        if (tokens.length > 5) {
            DO_CARDCSC = tokens[5];
        }
        if (tokens.length > 6) {
            DO_AMOUNT = tokens[6];
        }
        if (tokens.length > 7) {
            DO_ORDERINFO = tokens[7];
        }


        if (DO_TRANSTYPE != null) {
            DO_TRANSTYPE = DO_TRANSTYPE.trim();
        }
        if (DO_MERCHANTID != null) {
            DO_MERCHANTID = DO_MERCHANTID.trim();
        }
        if (DO_MERCHTXNREF != null) {
            DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
        }
        if (DO_CARDNUM != null) {
            DO_CARDNUM = DO_CARDNUM.trim();
        }
        if (DO_CARDEXP != null) {
            DO_CARDEXP = DO_CARDEXP.trim();
        }
        if (DO_CARDCSC != null) {
            DO_CARDCSC = DO_CARDCSC.trim();
        }
        if (DO_AMOUNT != null) {
            DO_AMOUNT = DO_AMOUNT.trim();
        }
        if (DO_ORDERINFO != null) {
            DO_ORDERINFO = DO_ORDERINFO.trim();
        }

        // The mask pattern comes from BATCHLOADER_CCMASK and is passed to Toolbox.cardMasking as
        // is, including when the property is absent.
        String CCMASK = options.getProperty("BATCHLOADER_CCMASK");

        // mask the card number and csc for the originals
        DO_CARDNUMMASKED = Toolbox.cardMasking(CCMASK, DO_CARDNUM);
        DO_CARDCSCMASKED = Toolbox.allMasking(DO_CARDCSC);

        // Unlike the admin paths, all eight columns are real input fields, so this layout has no
        // padding columns.
        String DO_ORIGINALS =
                DO_TRANSTYPE + COMMA +
                        DO_MERCHANTID + COMMA +
                        DO_MERCHTXNREF + COMMA +
                        DO_CARDNUMMASKED + COMMA +
                        DO_CARDEXP + COMMA +
                        DO_CARDCSCMASKED + COMMA +
                        DO_AMOUNT + COMMA +
                        DO_ORDERINFO;

        // Check that the transaction type is supported

        if (DO_TRANSTYPE == null || DO_TRANSTYPE.trim().length() == 0) {
            // Type errors leave the amount and type elements empty; later errors carry the amount
            // text and "C".
            return new String[]{"ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
        } else if (!(DO_TRANSTYPE.equalsIgnoreCase("C") || DO_TRANSTYPE.equalsIgnoreCase("PRCH"))) {
            return new String[]{"ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
        }

        // Check that the merchant ID has been provided

        if (DO_MERCHANTID.equals("") || DO_MERCHANTID.length() > 16) {
            return new String[]{"ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        if (DO_MERCHTXNREF.length() > 40) {
            return new String[]{"ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        // Check the credit card number

        if (DO_CARDNUM.length() < 13 || DO_CARDNUM.length() > 19) {
            // Card numbers must be 13 to 19 characters; a 12-digit number stops here before the
            // digit and mod 10 checks.
            return new String[]{"ERR-RECORD,R013: Wrong number of digits in card number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }
        //check for any non digit in card num
        for (int i = 0; i < DO_CARDNUM.length(); i++) {
            // Any non-digit, such as a dash or an inner space, rejects the card number.
            char c = DO_CARDNUM.charAt(i);
            if (!Character.isDigit(c)) {
                return new String[]{"ERR-RECORD,R013: Card number contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }
        }
        // check the card number
        if (!Toolbox.mod10check(DO_CARDNUM)) {
            // Toolbox.mod10check decides this check; a false result rejects the line with R013.
            return new String[]{"ERR-RECORD,R013: Card number failed mod 10 check" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        // Check the expiry date

        if (!(DO_CARDEXP.length() == 0 && "optional".equals(options.getProperty("RECURPAY_CARDEXP")))) {
            // Skipped only when the expiry is empty and RECURPAY_CARDEXP is "optional"; otherwise
            // the expiry must be exactly four digits in YYMM order.
            if (DO_CARDEXP.length() != 4) {
                return new String[]{"ERR-RECORD,R014: Invalid expiry date" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }
            //check for any non digit in expiry date
            for (int i = 0; i < DO_CARDEXP.length(); i++) {
                char c = DO_CARDEXP.charAt(i);
                if (!Character.isDigit(c)) {
                    return new String[]{"ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
                }
            }
            //we have 4 digits - do a quick test of YY and MM
            // parse the expiration date into its component parts
            String expYYs = DO_CARDEXP.substring(0, 2);
            try {
                Integer.parseInt(expYYs);
            } catch (NumberFormatException nfe) {
                return new String[]{"ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            // test the month
            String expMMs = DO_CARDEXP.substring(2, 4);
            // For "2613" the month parses to 13 and is rejected; "2600" gives month 0 and is
            // rejected too; "2612" passes.
            int expMMi = 0;
            try {
                expMMi = Integer.parseInt(expMMs);
                // Months outside 1 to 12 are rejected; the year part only has to parse.
                if (expMMi < 1 || expMMi > 12) {
                    return new String[]{"ERR-RECORD,R014: Invalid expiry date" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
                }
            } catch (NumberFormatException nfe) {
                return new String[]{"ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }
        }
        // Check the Card Security Code

        if (DO_CARDCSC != null && DO_CARDCSC.length() != 0) {
            // The security code is optional; when present it only has to parse as an int, with no
            // length check.
            try {
                Integer.parseInt(DO_CARDCSC);
            } catch (NumberFormatException nfe) {
                return new String[]{"ERR-RECORD,R015: Card security code contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }
        }

        // Check the transaction amount

        if (DO_AMOUNT == null || DO_AMOUNT.equals("")) {
            return new String[]{"ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        try {
            // The amount must be positive int text such as "1000"; decimals and values over
            // 2147483647 are not numbers.
            DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
            if (DO_AMOUNTNUM <= 0) {
                return new String[]{"ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }
        } catch (NumberFormatException nfe) {
            return new String[]{"ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        // Check the OrderInfo Reference number
        if (DO_ORDERINFO.equals("") || DO_ORDERINFO.length() > 34) {
            // OrderInfo is required, 1 to 34 characters after trimming, and is the first argument
            // of the digital order.
            return new String[]{"ERR-RECORD,R017: Invalid OrderInfo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

        // Construct the Payment Client call (Digital Order) in one big try block
        try {

            // should we only validate?
            if (testOnly == true) {
                // Validation returns here, so no VPC is built and no order is sent.
                return new String[]{"VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            // we are actually creating transactions:
            VPC payclient = new VPC(options);

            // Is the PC working OK?
            String echoTest = payclient.echo("Test");
            if (!echoTest.equals("echo:Test")) {
                return new String[]{"ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            // add the DigOrdFields
            payclient.addDigitalOrderField("CardNum", DO_CARDNUM);

            // The card number is always added; expiry, security code and MerchTxnRef are added
            // only when non-empty, which is how an optional empty expiry is left out of the order.
            if (DO_CARDEXP != null && !DO_CARDEXP.equals("")) {
                payclient.addDigitalOrderField("CardExp", DO_CARDEXP);
            }
            if (DO_CARDCSC != null && !DO_CARDCSC.equals("")) {
                payclient.addDigitalOrderField("CardSecurityCode", DO_CARDCSC);
            }
            if (DO_MERCHTXNREF != null && !DO_MERCHTXNREF.equals("")) {
                payclient.addDigitalOrderField("MerchTxnRef", DO_MERCHTXNREF);
            }

            // Timing starts just before the order is sent.
            long txnStartTimeMS = System.currentTimeMillis();
            // sendMOTODigitalOrder receives order info, merchant ID and amount text plus the fixed
            // arguments "en" and ""; a false return reports the first line of PaymentClient.Error.
            if (!payclient.sendMOTODigitalOrder(DO_ORDERINFO, DO_MERCHANTID, DO_AMOUNT, "en", "")) {
                // failed
                PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,sendMOTODigitalOrder() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            // A receipt must be available before any DigitalReceipt field is read.
            if (!payclient.nextResult()) {
                // failed to get response as expected
                PC_RESULT = payclient.getResultField("PaymentClient.Error");

                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            String DR_QSIResponseCode = "";
            DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");

            // did we get a QSIResponseCode? If not, this is a failure
            if (DR_QSIResponseCode == null || DR_QSIResponseCode.length() == 0) {
                return new String[]{"ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            // Look up the meaning of a QSIResponseCode
            String DR_QSIResponseCodeDesc = "";
            DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);

            // Code 7 becomes ERR-PC with the receipt's ERROR text, before any padding.
            if (DR_QSIResponseCode.equals("7")) {
                // System error has occurred. Send helpful description to client

                PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
                // we only want the first line and only the text
                if (PC_RESULT != null && PC_RESULT.length() != 0) {
                    PC_RESULT = getOneFilteredLine(PC_RESULT);
                } else {
                    PC_RESULT = "";
                }

                return new String[]{"ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
            }

            String DR_PurchaseAmountInteger = "";
            String DR_ReceiptNo = "";
            String DR_AcqResponseCode = "";
            String DR_AuthorizeId = "";
            String DR_BatchNo = "";
            String DR_TransactionNo = "";
            String DR_CardType = "";

            // The purchase amount from the receipt fills the third receipt column and becomes the
            // amount element of APPROVED and DECLINED results, "" if absent.
            DR_PurchaseAmountInteger = payclient.getResultField("DigitalReceipt.PurchaseAmountInteger");
            if (DR_PurchaseAmountInteger == null) {
                DR_PurchaseAmountInteger = "";
            }
            DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
            if (DR_ReceiptNo == null) {
                DR_ReceiptNo = "";
            }
            DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
            if (DR_AcqResponseCode == null) {
                DR_AcqResponseCode = "";
            }
            DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
            if (DR_AuthorizeId == null || DR_AuthorizeId.equalsIgnoreCase("null")) {
                DR_AuthorizeId = "";
            }
            DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
            if (DR_BatchNo == null) {
                DR_BatchNo = "";
            }
            DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
            if (DR_TransactionNo == null) {
                DR_TransactionNo = "";
            }
            // Card type fills the ninth receipt column, which the admin paths leave empty.
            DR_CardType = payclient.getResultField("DigitalReceipt.CardType");
            if (DR_CardType == null) {
                DR_CardType = "";
            }

            // Assemble the DR bits

            String DR_FIELDS =
                    DR_QSIResponseCode + COMMA +
                            DR_QSIResponseCodeDesc + COMMA +
                            DR_PurchaseAmountInteger + COMMA +
                            DR_ReceiptNo + COMMA +
                            DR_AcqResponseCode + COMMA +
                            DR_AuthorizeId + COMMA +
                            DR_BatchNo + COMMA +
                            DR_TransactionNo + COMMA +
                            DR_CardType;

            // pad the transaction out to at least 2 seconds before returning

            long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
            // Same two-second floor as the admin paths: 1800 ms elapsed means a 200 ms sleep.
            if (txnTimeMS < 2000) {
                try {
                    Thread.sleep(2000 - txnTimeMS);
                } catch (InterruptedException ie) {
                }
            }

            if (DR_QSIResponseCode.equals("0")) {
                // Here the second element is the receipt's purchase amount, not the input amount
                // text; it is "" when the receipt lacks it.
                return new String[]{"APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DR_PurchaseAmountInteger, "C"};
            } else {
                return new String[]{"DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DR_PurchaseAmountInteger, "C"};
            }

        } catch (RuntimeException pce) {
            pce.printStackTrace();
            // The exception path returns the input amount, since no receipt amount is known here.
            return new String[]{"ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
        }

    }

    /**
     * Returns the first line of s with every comma replaced by a space, so client text fits one
     * CSV column: "Timeout, retry" followed by a second line becomes "Timeout  retry". Callers
     * pass only non-empty text.
     */
    private String getOneFilteredLine(String s) {
        String retline = "";
        BufferedReader br = new BufferedReader(new StringReader(s));
        try {
            retline = br.readLine();
        } catch (IOException ioe) {
            // Used only if reading fails; the fixed text contains no commas, so the replacement
            // below leaves it unchanged.
            retline = "PaymentClientError please check PC.log";
        }

        // we don't want to break CSV, so replace any commas with spaces
        retline = retline.replace(',', ' ');

        return retline;
    }

    /**
     * Maps a response code to text by its first character only, case-sensitively: "2" gives "Bank
     * Declined Transaction", while "a" falls to the default. s must be non-empty, which each
     * caller ensures with its length check before calling.
     */
    private String getQSIResponseDesc(String s) {
        // Compile a description for the QSIResponse
        String result = ""; //default
        char c = s.charAt(0);
        switch (c) {
            case '0':
                result = "Transaction Successful";
                break;
            case '1':
                result = "Unknown Error";
                break;
            case '2':
                result = "Bank Declined Transaction";
                break;
            case '3':
                result = "No Reply from Bank";
                break;
            case '4':
                result = "Expired Card";
                break;
            case '5':
                result = "Insufficient Funds";
                break;
            case '6':
                result = "Error Communicating with Bank";
                break;
            case '7':
                result = "Payment Server System Error";
                break;
            case '8':
                result = "Transaction Type Not Supported";
                break;
            case '9':
                result = "Bank declined transaction (Do not contact Bank)";
                break;
            case 'A':
                result = "Transaction Aborted";
                break;
            case 'C':
                result = "Transaction Cancelled";
                break;
            case 'D':
                result = "Deferred transaction has been received and is awaiting processing";
                break;
            case 'F':
                result = "Authentication - authorisation failed";
                break;
            case 'I':
                result = "Card Security Code verification failed";
                break;
            case 'L':
                result = "Shopping Transaction Locked (Please try the transaction again later)";
                break;
            case 'N':
                result = "Cardholder is not enrolled in authentication";
                break;
            case 'P':
                result = "Transaction has been received by the Payment Adaptor and is being processed";
                break;
            case 'R':
                result = "Transaction was not processed - Reached limit of retry attempts allowed";
                break;
            case 'T':
                result = "Address Verification Failed";
                break;
            case 'U':
                result = "Card Security Code Failed";
                break;
            case 'V':
                result = "Address Verification and Card Security Code Failed";
                break;
            case '?':
                result = "Transaction status is unknown";
                break;
            // Any character not listed, including lower-case letters, gives this fallback rather
            // than an error.
            default:
                result = "Unable to be determined";
        }
        return result;
    }

    /**
     * COMMA is the default comma
     */
    private String COMMA = ",";

}
