/*
 * Turns one comma-separated batch record into one result for a card payment (MOTO purchase),
 * refund or capture. process splits the record into fields and picks one of three processors by
 * the first field. Each processor validates its fields, looks up what it needs in the options, and
 * then either stops at validation or sends the request through VPC. It then reads the digital
 * receipt fields and builds the result line. Every path returns a three-element array: a CSV
 * result line whose first column is the status (ERR-RECORD, ERR-BATCHLOADER, ERR-PC, VALIDATED,
 * APPROVED or DECLINED), then an amount string, then the transaction type letter.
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
 * CSVBatchLine(Custom1) transaction-specific and customer-specific branch.
 *
 *  Input records:
 *  <transaction type>,<merchant ID>,<reference>,<card number>,<expiry date>,<amount>,<order info> - MOTO payment (C or PRCH)
 *  <transaction type>,<merchant ID>,<reference>,<transaction no>,<amount> - Refund (R or RFND)
 *  <transaction type>,<merchant ID>,<reference>,<transaction no>,<amount> - Capture (T or CAPT)
 */
public class CSVBatchLineCustom1 {
	/**
	 * Entry point for one record; returns a blank-line error, a type error, or whatever the chosen
	 * processor returns, so the result array always has exactly three elements.
	 */
	public String[] process(String doString, boolean testOnly, Properties options) {
		// Tokenize the input string record into fields 
		// Empty fields between commas become ""
		StringTokenizer st = new StringTokenizer(doString, COMMA, true);
		// The tokenizer returns commas as tokens too, so this count covers both fields and
		// delimiters; "C,M" gives 3, which is at least the number of fields and sizes the array
		// below.
		int count = st.countTokens();
		// check for blank record i.e. record has no tokens at all
		if (count <= 0) {
			// An empty record gives zero tokens and ends here with empty amount and type slots.
			return new String[] { "ERR-RECORD,R000: Blank line", "", ""};
		}
		String[] tokens = new String[count]; // could be more slots than the actual fields; clean up later
		int i = 0;
		// lastToken starts as a comma so that a leading comma yields an empty first field: ",M"
		// gives tokens[0]="" and tokens[1]="M".
		String lastToken = COMMA;
		while (st.hasMoreTokens()) {
			String curToken = st.nextToken();
			// Two commas in a row mean an empty field between them; for "C,,X" this stores "" at
			// index 1, and "X" then goes to index 2.
			if (curToken.equals(COMMA) && lastToken.equals(COMMA)) {
				tokens[i] = "";
				i++;
			} else if (!curToken.equals(COMMA)) {
				tokens[i] = curToken;
				i++;
				lastToken = curToken;
			} else {
				// A comma that follows a real field only moves the state on; no slot is filled,
				// which is how each field takes one slot and not two.
				lastToken = curToken;
			}
		} 
		// set null fields to blank (ie "")
		for (int j = 0; j < tokens.length; j++) {
			// Slots the loop never reached stay null and become "" here; "C,,X" leaves index 3
			// padded, and a trailing comma's empty field exists only through this padding. The
			// processors can therefore read any index below tokens.length without a null check.
			if (tokens[j] == null) {
				tokens[j] = "";
			}
		}
		// Detect which transaction type this is and hand over to the matching processor
		//  type = C or PRCH, MOTO Payment
		//  type = R or RFND, Refund, amount is required
		//  type = T or CAPT, Capture
		// Validate Transaction Type (in field 0).
		if (tokens[0]==null||tokens[0].trim().length()==0) { // token is null or blank
			// After padding, a blank first field is "" or whitespace only; the whole raw record is
			// echoed after the message.
			return new String[] { "ERR-RECORD,R010: Transaction type is missing" + COMMA + doString, "", ""};
		} else if (tokens[0].equalsIgnoreCase("C") || tokens[0].equalsIgnoreCase("PRCH")) { // type = C, MOTO Payment
			// Type matching ignores case but not surrounding spaces, so " C" falls through to the
			// unknown-type error below.
			return processMOTO(tokens, testOnly, options);
		} else if (tokens[0].equalsIgnoreCase("R") || tokens[0].equalsIgnoreCase("RFND")) { // type = R, Refund
			return processREFUND(tokens, testOnly, options);
		} else if (tokens[0].equalsIgnoreCase("T") || tokens[0].equalsIgnoreCase("CAPT")) { // type = T or CAPT
			// Processed as Capture Transaction
			return processCAPTURE(tokens, testOnly, options);
		} else { // Record type not transaction type
			// Unknown types also echo the raw record and leave amount and type empty, the same
			// shape as the missing-type error.
			return new String[] { "ERR-RECORD,R010: Unknown Transaction Type" + COMMA + doString, "", ""};
		}
	}
	
	/**
	 * Validates a capture record (type, merchant ID, optional reference, transaction number,
	 * amount) and checks the merchant's admin credentials. When testOnly is false, it sends
	 * doAdminCapture and maps the receipt to APPROVED, DECLINED or ERR-PC; the amount slot always
	 * returns the input amount.
	 */
	private String[] processCAPTURE(String[] tokens, boolean testOnly, Properties options) {
		// Field declarations
		// Fields taken from doString
		String DO_TRANSTYPE = "";
		String DO_MERCHANTID = "";
		String DO_MERCHTXNREF = "";
		String DO_TRANSACTIONNO = "";
		// The numeric forms below are used only to check that the text parses as a positive
		// number; the request itself is sent with the original strings.
		long DO_TRANSACTIONNONUM = 0;
		String DO_AMOUNT = "";
		int DO_AMOUNTNUM = 0;
		// Fields not taken from doString
		String PC_AMAUSER = "";
		String PC_AMAPASS = "";
		// The purpose of following if statements is that if any fields are missing we will assign ""
		if (tokens.length>0) {
			// Indexes past the end of tokens keep their "" defaults, and any fields after the
			// fifth are ignored for a capture.
			DO_TRANSTYPE = tokens[0];
		}
		if (tokens.length>1) {
			DO_MERCHANTID = tokens[1];
		}
		if (tokens.length>2) {
			DO_MERCHTXNREF = tokens[2];
		}
		if (tokens.length>3) {
			DO_TRANSACTIONNO = tokens[3];
		}
		if (tokens.length>4) {
			DO_AMOUNT = tokens[4];
		}
		// trim tokens
		if (DO_TRANSTYPE != null) DO_TRANSTYPE = DO_TRANSTYPE.trim();
		if (DO_MERCHANTID != null) DO_MERCHANTID = DO_MERCHANTID.trim();
		if (DO_MERCHTXNREF != null) DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
		if (DO_TRANSACTIONNO != null) DO_TRANSACTIONNO = DO_TRANSACTIONNO.trim();
		if (DO_AMOUNT != null) DO_AMOUNT = DO_AMOUNT.trim();

		// Echo of the input fields in the result line, with three trailing commas so that
		// "T,M1,R,55,1000" becomes "T,M1,R,55,1000,,,", eight columns.
		String DO_ORIGINALS = ""+DO_TRANSTYPE+COMMA+DO_MERCHANTID+COMMA+DO_MERCHTXNREF+COMMA+DO_TRANSACTIONNO+COMMA+DO_AMOUNT+COMMA+COMMA+COMMA+"";
		
		// Validation of this input record
		// output is result line; amount from input line; transaction type
		if (DO_TRANSTYPE==null||DO_TRANSTYPE.trim().length()==0) { // token is null or blank
			return new String[] { "ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
		} else if (DO_TRANSTYPE.equalsIgnoreCase("T") || DO_TRANSTYPE.equalsIgnoreCase("CAPT")) {
			// Merchant ID must be 1 to 16 characters after trimming.
			if (DO_MERCHANTID.length()==0||DO_MERCHANTID.length()>16) { // check for blank or too long
				return new String[] { "ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else if (DO_MERCHTXNREF.length()>40) { // check for Payment Client limit of 40, no need to check for null since tokenized
				return new String[] { "ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else if (DO_TRANSACTIONNO==null||DO_TRANSACTIONNO.trim().length()==0||DO_TRANSACTIONNO.length()>19) { // check for blank or too long
				return new String[] { "ERR-RECORD,R018: Invalid TransactionNo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else { // Check for valid transaction no
				// Reached only when the transaction number has 1 to 19 characters; it must then
				// also parse as a positive long.
				try {
					// Nineteen digits can still exceed Long.MAX_VALUE (9223372036854775807);
					// "9999999999999999999" throws here and is reported as not a number.
					DO_TRANSACTIONNONUM = Long.parseLong(DO_TRANSACTIONNO);
					if (DO_TRANSACTIONNONUM<=0) {
						return new String[] { "ERR-RECORD,R018: TransactionNo entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					} 
				} catch (NumberFormatException nfe) {
					return new String[] { "ERR-RECORD,R018: TransactionNo entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
				}
			} 
			// Check for valid amount
			if (DO_AMOUNT==null || DO_AMOUNT.equals("")) { // amount must be entered
				return new String[] { "ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else {
				try {
					// Amount is a whole number parsed as an int, so "10.00" and anything above
					// 2147483647 fail as not a number, while "0" or "-5" fail as invalid.
					DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
					if (DO_AMOUNTNUM<=0) {
						return new String[] { "ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
				} catch (NumberFormatException nfe) {
					return new String[] { "ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
				}
			}			
			// data okay, mainline
			// retrieve PC values from properties 
			PC_AMAUSER = options.getProperty("PC_AMAUSER_"+DO_MERCHANTID);
			// Credentials come from options keyed by merchant ID; for merchant "M1" the keys are
			// "PC_AMAUSER_M1" and "PC_AMAPASS_M1". A missing or empty value is reported as
			// ERR-BATCHLOADER.
			PC_AMAPASS = options.getProperty("PC_AMAPASS_"+DO_MERCHANTID);
			if (PC_AMAUSER == null || PC_AMAUSER.equals("")) {
				return new String[] { "ERR-BATCHLOADER,L000: No AMA username specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else if (PC_AMAPASS == null || PC_AMAPASS.equals("")) {
				return new String[] { "ERR-BATCHLOADER,L000: No AMA password specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
			} else {
				// Test mode stops after the credential lookup, so a validation-only run still
				// reports merchants whose credentials are not configured, and no request is sent.
				if (testOnly) {
					return new String[] { "VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
				}
				try {
					// A fresh VPC is built from options for every record, and the echo round trip
					// must return exactly "echo:Test" before any capture is attempted.
					VPC payclient = new VPC(options);
					String echoTest = payclient.echo("Test");
					if (!echoTest.equals("echo:Test")) {
						return new String[] { "ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
					if ((DO_MERCHTXNREF != null) && (!DO_MERCHTXNREF.equals(""))) {
						// The reference is attached only when non-blank; it must be added before
						// doAdminCapture so that it travels with that command.
						payclient.addAdminCommandField("MerchTxnRef",DO_MERCHTXNREF);
					}
					// Get the transaction start time in millisec
					long txnStartTimeMS = System.currentTimeMillis();
					// The start time is taken just before the capture call so that the two-second
					// pacing below covers the request and the receipt reads.
					if (!payclient.doAdminCapture(DO_MERCHANTID, DO_TRANSACTIONNO, DO_AMOUNT, PC_AMAUSER, PC_AMAPASS)) {
						// On failure, only the first line of the client's error is kept, with
						// commas turned into spaces so that the result line keeps its column
						// layout.
						String PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,doAdminCapture() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
					// get other fields from PC
					if (!payclient.nextResult()) {
						// A capture that reported success but has no result to advance to is still
						// an error; receipt fields are read only after nextResult succeeds.
						String PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
					String DR_QSIResponseCode = "";
					// Without a response code neither APPROVED nor DECLINED can be decided, so a
					// missing or empty code is an error.
					DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");
					if (DR_QSIResponseCode==null||DR_QSIResponseCode.length()==0) {
						return new String[] { "ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
					String DR_QSIResponseCodeDesc = "";
					// The description is looked up from the first character of the code; an exact
					// "7" is then treated as a system error rather than a decline, and the
					// receipt's ERROR text is attached.
					DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);
					if (DR_QSIResponseCode.equals("7")) {
						String PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
					}
					// get other fields from PC				
					String DR_ReceiptNo = "";
					String DR_AcqResponseCode = "";
					String DR_AuthorizeId = "";
					String DR_BatchNo = "";
					String DR_TransactionNo = "";
					// optional fields
					DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
					// The remaining receipt fields are optional; null becomes "" so that string
					// concatenation never writes the word null into the result.
					if (DR_ReceiptNo==null) DR_ReceiptNo = "";
					DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
					if (DR_AcqResponseCode==null) DR_AcqResponseCode = "";
					DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
					// AuthorizeId may also come back as the literal text "null" in any case, which
					// is blanked too.
					if (DR_AuthorizeId==null||DR_AuthorizeId.equalsIgnoreCase("null")) DR_AuthorizeId = "";
					DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
					if (DR_BatchNo==null) DR_BatchNo = "";
					DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
					if (DR_TransactionNo==null) DR_TransactionNo = "";
					// Nine receipt columns matching the MOTO layout, with empty columns where the
					// purchase amount and card type sit there, plus a trailing comma.
					String DR_FIELDS = ""+DR_QSIResponseCode+COMMA+DR_QSIResponseCodeDesc+COMMA+COMMA+
						DR_ReceiptNo+COMMA+DR_AcqResponseCode+COMMA+
						DR_AuthorizeId+COMMA+DR_BatchNo+COMMA+DR_TransactionNo+COMMA+"";

					// sleep until two seconds have past
					long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
					// Each transaction takes at least two seconds: if 700 ms have passed since the
					// start time, it sleeps 1300 ms. An interrupt only ends the wait early.
					if (txnTimeMS < 2000) {
						try{Thread.sleep(2000-txnTimeMS);}catch(InterruptedException ie){}
					}
					// Only the exact code "0" is approved; any other code except "7" is reported
					// as DECLINED with its description.
					if (DR_QSIResponseCode.equals("0")) {
						return new String[] { "APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "T"};
					} else {
						return new String[] { "DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "T"};
					}
				} catch (RuntimeException pce)  {
					// A runtime exception from VPC is printed to standard error and turned into an
					// ERR-PC line from the first line of its text.
					pce.printStackTrace();
					return new String[] { "ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "T"};
				}
			}
		} else {
			// Reached only if this method is handed a record whose type is not T or CAPT; amount
			// and type are left empty.
			return new String[] { "ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
		}
	}

	/**
	 * Same steps, checks, credential lookup, pacing and result layout as processCAPTURE, for R or
	 * RFND records, with doAdminRefund as the request and "R" as the type slot.
	 */
	private String[] processREFUND(String[] tokens, boolean testOnly, Properties options) {
		// Field declarations
		// Fields taken from doString
		String DO_TRANSTYPE = "";
		String DO_MERCHANTID = "";
		String DO_MERCHTXNREF = "";
		String DO_TRANSACTIONNO = "";
		long DO_TRANSACTIONNONUM = 0;
		String DO_AMOUNT = "";
		int DO_AMOUNTNUM = 0;
		// Fields not taken from doString
		String PC_AMAUSER = "";
		String PC_AMAPASS = "";
		// The purpose of following if statements is that if any fields are missing we will assign ""
		if (tokens.length>0) {
			DO_TRANSTYPE = tokens[0];
		}
		if (tokens.length>1) {
			DO_MERCHANTID = tokens[1];
		}
		if (tokens.length>2) {
			DO_MERCHTXNREF = tokens[2];
		}
		if (tokens.length>3) {
			DO_TRANSACTIONNO = tokens[3];
		}
		if (tokens.length>4) {
			DO_AMOUNT = tokens[4];
		}
		// trim tokens
		if (DO_TRANSTYPE != null) DO_TRANSTYPE = DO_TRANSTYPE.trim();
		if (DO_MERCHANTID != null) DO_MERCHANTID = DO_MERCHANTID.trim();
		if (DO_MERCHTXNREF != null) DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
		if (DO_TRANSACTIONNO != null) DO_TRANSACTIONNO = DO_TRANSACTIONNO.trim();
		if (DO_AMOUNT != null) DO_AMOUNT = DO_AMOUNT.trim();
		
		// Build up transaction record fields string
		String DO_ORIGINALS = ""+DO_TRANSTYPE+COMMA+DO_MERCHANTID+COMMA+DO_MERCHTXNREF+COMMA+DO_TRANSACTIONNO+COMMA+DO_AMOUNT+COMMA+COMMA+COMMA+"";
		
		// Validation of this input record
		// output is result line; amount from input line; transaction type
		if (DO_TRANSTYPE==null||DO_TRANSTYPE.trim().length()==0) { // token is null or blank
			return new String[] { "ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
		} else if (DO_TRANSTYPE.equalsIgnoreCase("R") || DO_TRANSTYPE.equalsIgnoreCase("RFND")) {
			// Blank and over-long merchant IDs are rejected with the same 16-character limit as
			// captures.
			if (DO_MERCHANTID.equals("") || DO_MERCHANTID.length()>16) { // check for blank or too long
				return new String[] { "ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else if ((DO_MERCHTXNREF.length()>40)) { // check for Payment Client limit of 40
				return new String[] { "ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else if (DO_TRANSACTIONNO==null||DO_TRANSACTIONNO.trim().length()==0||DO_TRANSACTIONNO.length()>19) { // check for blank or too long
				return new String[] { "ERR-RECORD,R018: Invalid TransactionNo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else { // Check for valid transaction no
				try {
					// As in capture, a 19-digit number above Long.MAX_VALUE lands in the
					// not-a-number branch.
					DO_TRANSACTIONNONUM = Long.parseLong(DO_TRANSACTIONNO);
					if (DO_TRANSACTIONNONUM<=0) {
						return new String[] { "ERR-RECORD,R018: TransactionNo entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					} 
				} catch (NumberFormatException nfe) {
					return new String[] { "ERR-RECORD,R018: TransactionNo entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
				}
			} 
			// Check for valid amount
			if (DO_AMOUNT==null || DO_AMOUNT.equals("")) { // amount must be entered
				return new String[] { "ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else {
				try {
					// A refund amount must be given and must be a positive int; the input amount,
					// not a receipt value, is returned in the amount slot.
					DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
					if (DO_AMOUNTNUM<=0) {
						return new String[] { "ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
				} catch (NumberFormatException nfe) {
					return new String[] { "ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
				}
			}			
			// data okay, mainline
			// retrieve PC values from properties 
			PC_AMAUSER = options.getProperty("PC_AMAUSER_"+DO_MERCHANTID);
			// Refunds use the same per-merchant keys as captures, "PC_AMAUSER_" or "PC_AMAPASS_"
			// followed by the trimmed merchant ID.
			PC_AMAPASS = options.getProperty("PC_AMAPASS_"+DO_MERCHANTID);
			if (PC_AMAUSER == null || PC_AMAUSER.equals("")) {
				return new String[] { "ERR-BATCHLOADER,L000: No AMA username specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else if (PC_AMAPASS == null || PC_AMAPASS.equals("")) {
				return new String[] { "ERR-BATCHLOADER,L000: No AMA password specified for this merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
			} else {
				// Validation-only mode returns after the credential checks and never builds a VPC.
				if (testOnly) {
					return new String[] { "VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
				}
				try {
					VPC payclient = new VPC(options);
					String echoTest = payclient.echo("Test");
					if (!echoTest.equals("echo:Test")) {
						return new String[] { "ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
					if ((DO_MERCHTXNREF != null) && (!DO_MERCHTXNREF.equals(""))) {
						payclient.addAdminCommandField("MerchTxnRef",DO_MERCHTXNREF);
					}
					// Get the transaction start time in millisec
					long txnStartTimeMS = System.currentTimeMillis();
					// The reference field, if any, was added just before this call; the timer
					// starts right before it.
					if (!payclient.doAdminRefund(DO_MERCHANTID, DO_TRANSACTIONNO, DO_AMOUNT, PC_AMAUSER, PC_AMAPASS)) {
						String PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,doAdminRefund() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
					// get other fields from PC
					if (!payclient.nextResult()) {
						String PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
					String DR_QSIResponseCode = "";
					DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");
					if (DR_QSIResponseCode==null||DR_QSIResponseCode.length()==0) {
						return new String[] { "ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
					String DR_QSIResponseCodeDesc = "";
					DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);
					// Code "7" again becomes ERR-PC with the receipt's ERROR text, before the
					// optional fields are read.
					if (DR_QSIResponseCode.equals("7")) {
						String PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
					}
					// get other fields from PC				
					String DR_ReceiptNo = "";
					String DR_AcqResponseCode = "";
					String DR_AuthorizeId = "";
					String DR_BatchNo = "";
					String DR_TransactionNo = "";
					// optional fields
					DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
					if (DR_ReceiptNo==null) DR_ReceiptNo = "";
					DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
					if (DR_AcqResponseCode==null) DR_AcqResponseCode = "";
					DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
					if (DR_AuthorizeId==null||DR_AuthorizeId.equalsIgnoreCase("null")) DR_AuthorizeId = "";
					DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
					if (DR_BatchNo==null) DR_BatchNo = "";
					DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
					if (DR_TransactionNo==null) DR_TransactionNo = "";
					String DR_FIELDS="";
					// Nine receipt columns, with an empty third column where MOTO results carry
					// the purchase amount and a trailing comma where they carry the card type.
					DR_FIELDS = ""+DR_QSIResponseCode+COMMA+DR_QSIResponseCodeDesc+COMMA+COMMA+
									DR_ReceiptNo+COMMA+DR_AcqResponseCode+COMMA+
									DR_AuthorizeId+COMMA+DR_BatchNo+COMMA+DR_TransactionNo+COMMA+"";

					// sleep until two seconds have past
					long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
					// The same two-second minimum per refund as for captures.
					if (txnTimeMS < 2000) {
						try{Thread.sleep(2000-txnTimeMS);}catch(InterruptedException ie){}
					}
					
					// Exact "0" means APPROVED; every other code reaching here means DECLINED.
					if (DR_QSIResponseCode.equals("0")) {
						return new String[] { "APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "R"};
					} else {
						return new String[] { "DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DO_AMOUNT, "R"};
					}
				} catch (RuntimeException pce)  {
					pce.printStackTrace();
					return new String[] { "ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "R"};
				}
			}			
		} else {
			// Returned only for a record whose type is not R or RFND.
			return new String[] { "ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
		}
	}
	
	/**
	 * Validates a card payment record (type, merchant ID, optional reference, card number, expiry,
	 * amount, order info) and, unless testOnly, sends it with sendMOTODigitalOrder. Unlike refunds
	 * and captures, it needs no per-merchant credentials, and on APPROVED or DECLINED it returns
	 * the receipt's purchase amount rather than the input amount.
	 */
	private String[] processMOTO(String[] tokens, boolean testOnly, Properties options) {
		// Field declarations
		// Fields taken from doString
		String DO_TRANSTYPE = "";
		String DO_MERCHANTID = "";
		String DO_MERCHTXNREF = "";
		String DO_CARDNUM = "";
		String DO_CARDNUMMASKED = "";
		String DO_CARDEXP = "";
		String DO_AMOUNT = "";
		int DO_AMOUNTNUM = 0;
		String DO_ORDERINFO = "";
		String PC_RESULT = "";
		// The purpose of following if statements is that if any fields are missing we will assign ""
		if (tokens.length>0) {
			DO_TRANSTYPE = tokens[0];
		}
		if (tokens.length>1) {
			DO_MERCHANTID = tokens[1];
		}
		if (tokens.length>2) {
			DO_MERCHTXNREF = tokens[2];
		}
		if (tokens.length>3) {
			DO_CARDNUM = tokens[3];
		}
		if (tokens.length>4) {
			DO_CARDEXP = tokens[4];
		}
		if (tokens.length>5) {
			DO_AMOUNT = tokens[5];
		}
		if (tokens.length>6) {
			DO_ORDERINFO = tokens[6];
		}
		// trim tokens
		if (DO_TRANSTYPE != null) DO_TRANSTYPE = DO_TRANSTYPE.trim();
		if (DO_MERCHANTID != null) DO_MERCHANTID = DO_MERCHANTID.trim();
		if (DO_MERCHTXNREF != null) DO_MERCHTXNREF = DO_MERCHTXNREF.trim();
		if (DO_CARDNUM != null) DO_CARDNUM = DO_CARDNUM.trim();
		if (DO_CARDEXP != null) DO_CARDEXP = DO_CARDEXP.trim();
		if (DO_AMOUNT != null) DO_AMOUNT = DO_AMOUNT.trim();
		if (DO_ORDERINFO != null) DO_ORDERINFO = DO_ORDERINFO.trim();
		// Mask card number
		// Write masked card number to transaction record
		String CCMASK = options.getProperty("BATCHLOADER_CCMASK");
		// The result line echoes the value from Toolbox.cardMasking under the BATCHLOADER_CCMASK
		// option, not the raw card number; masking runs before validation, so error lines carry it
		// too.
		DO_CARDNUMMASKED = Toolbox.cardMasking(CCMASK, DO_CARDNUM);
		
		// Build up transaction record fields string
		String DO_ORIGINALS = ""+DO_TRANSTYPE+COMMA+DO_MERCHANTID+COMMA+DO_MERCHTXNREF+COMMA+DO_CARDNUMMASKED+COMMA+DO_CARDEXP+COMMA+DO_AMOUNT+COMMA+DO_ORDERINFO;
		
		// Validation of this input record
		// output is result line; amount; transaction type
		if (DO_TRANSTYPE==null||DO_TRANSTYPE.trim().length()==0) { // token is null or blank
			return new String[] { "ERR-RECORD,R010: Transaction type is missing" + COMMA + DO_ORIGINALS, "", ""};
		} else if (DO_TRANSTYPE.equalsIgnoreCase("C") || DO_TRANSTYPE.equalsIgnoreCase("PRCH")) {	
			if (DO_MERCHANTID.equals("") || DO_MERCHANTID.length()>16) { // check for blank or too long
				// Merchant ID must be 1 to 16 characters, the same limit as for refunds and
				// captures.
				return new String[] { "ERR-RECORD,R011: Invalid Merchant ID" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			} else if (DO_MERCHTXNREF.length()>40) { // check for Payment Client limit of 40, no need to check for null since tokenized
				return new String[] { "ERR-RECORD,R012: MerchTxnRef is too long" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			} else if ((DO_CARDNUM.length()<13) || (DO_CARDNUM.length()>19)) { // check if DO_CARDNUM is between 13 and 19 char long
				// Length is checked before the digit loop, so "4111" fails here and
				// "41111111111111x1" fails on its characters below.
				return new String[] { "ERR-RECORD,R013: Wrong number of digits in card number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			} else { // check for digits in card number					
				// Every character must be a digit; spaces or dashes inside the number are
				// rejected, although outer spaces were trimmed.
				for (int i=0;i<DO_CARDNUM.length();i++) {				
					char c = DO_CARDNUM.charAt(i);
					if (!Character.isDigit(c)) {
						return new String[] { "ERR-RECORD,R013: Card number contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
				}
				// Only a digit-only number of valid length reaches the mod 10 check.
				if (!Toolbox.mod10check(DO_CARDNUM)) {
					return new String[] { "ERR-RECORD,R013: Card number failed mod 10 check" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
				} else {					
					//   if option is mandatory (RECURPAY_CARDEXP not optional) or 
					//   if option is optional (RECURPAY_CARDEXP=optional) and there is a CardExp in csv row then validate it
					//
					if ((DO_CARDEXP.length()!=0) || (!"optional".equals(options.getProperty("RECURPAY_CARDEXP")))) {
						// check for well formed expiry date in the input (conventional CC)
						if (DO_CARDEXP.length()!=4) {
							// Reached when the expiry is present, or required because
							// RECURPAY_CARDEXP is not "optional", and is not exactly four
							// characters; a blank expiry in mandatory mode ends here.
							return new String[] { "ERR-RECORD,R014: Invalid expiry date" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
						} else {
							for (int i=0;i<DO_CARDEXP.length();i++) {
								char c = DO_CARDEXP.charAt(i);
								if (!Character.isDigit(c)) {
									return new String[] { "ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
								}
							}
							// The expiry is YYMM: "2712" gives year "27" and month 12. A month
							// outside 1 to 12 is rejected.
							String expYYs = DO_CARDEXP.substring(0,2);
							try {
								// This parse only confirms that the year part is numeric; the year
								// value is not range-checked.
								Integer.parseInt(expYYs);
							} catch (NumberFormatException nfe) {
								return new String[] { "ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
							}
							String expMMs = DO_CARDEXP.substring(2,4);
							try {
								// "2713" passes the digit checks but fails here with month 13;
								// "2700" fails with month 0.
								int expMMi = Integer.parseInt(expMMs);
								if (expMMi < 1 || expMMi > 12) {
									return new String[] { "ERR-RECORD,R014: Invalid expiry date" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
								}
							} catch (NumberFormatException nfe) {
								return new String[] { "ERR-RECORD,R014: Expiry date contains invalid characters" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
							}
						}
					}
				} 
			}
			// Check for valid amount
			if (DO_AMOUNT==null || DO_AMOUNT.equals("")) { // amount must be entered
				return new String[] { "ERR-RECORD,R016: Invalid Amount" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			} else {
				try {
					// The amount must be a positive whole number that fits an int, as for refunds
					// and captures.
					DO_AMOUNTNUM = Integer.parseInt(DO_AMOUNT);
					if (DO_AMOUNTNUM<=0) {
						return new String[] { "ERR-RECORD,R016: Amount entered invalid" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
				} catch (NumberFormatException nfe) {
					return new String[] { "ERR-RECORD,R016: Amount entered is not a number" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
				}
			}			
			// check OrderInfo: must be present and at most 34 characters
			if ((DO_ORDERINFO.equals("")) || (DO_ORDERINFO.length()>34)) {
				// OrderInfo must be given and at most 34 characters long; it is passed as the
				// first argument of the order call.
				return new String[] { "ERR-RECORD,R017: Invalid OrderInfo" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			}
			// Validation-only mode returns after all field checks, before any VPC is built.
			if (testOnly) {
				return new String[] { "VALIDATED,Validation passed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			}
			// data okay, mainline
			try {
					VPC payclient = new VPC(options);
					String echoTest = payclient.echo("Test");
					if (!echoTest.equals("echo:Test")) {
						return new String[] { "ERR-PC,echo:Test failed" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
					// adding DO fields for conventional CC transaction
					payclient.addDigitalOrderField("CardNum",DO_CARDNUM);
					// The full card number goes into the order field, while the result line keeps
					// the masked form; the expiry is added only when present, which happens under
					// the optional setting.
					if ((DO_CARDEXP != null) && (!DO_CARDEXP.equals(""))) {
						payclient.addDigitalOrderField("CardExp",DO_CARDEXP);
					}
					// Add Merchant Transaction Reference (MerchTxnRef) field
					if ((DO_MERCHTXNREF != null) && (!DO_MERCHTXNREF.equals(""))) { 
						payclient.addDigitalOrderField("MerchTxnRef",DO_MERCHTXNREF);
					}
					// Get the transaction start time in millisec
					long txnStartTimeMS = System.currentTimeMillis();
					// Order info, merchant ID and amount go as the first three arguments, followed
					// by the constants "en" and an empty string; a false return is reported with
					// the client's first error line.
					if (!payclient.sendMOTODigitalOrder(DO_ORDERINFO,DO_MERCHANTID,DO_AMOUNT,"en","")) {
						PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,sendMOTODigitalOrder() failed;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
					// get other fields from PC
					if (!payclient.nextResult()) {
						PC_RESULT = payclient.getResultField("PaymentClient.Error");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC,No results for DigitalReceipt;" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
					String DR_QSIResponseCode = "";
					DR_QSIResponseCode = payclient.getResultField("DigitalReceipt.QSIResponseCode");
					if (DR_QSIResponseCode==null||DR_QSIResponseCode.length()==0) {
						return new String[] { "ERR-PC,No result for DigitalReceipt.QSIResponseCode" + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
					String DR_QSIResponseCodeDesc = "";
					DR_QSIResponseCodeDesc = getQSIResponseDesc(DR_QSIResponseCode);
					if (DR_QSIResponseCode.equals("7")) {
						PC_RESULT = payclient.getResultField("DigitalReceipt.ERROR");
						if ((PC_RESULT != null) && (PC_RESULT.length() != 0)) {
							PC_RESULT = getOneFilteredLine(PC_RESULT);
						} else {
							PC_RESULT = "";
						}
						return new String[] { "ERR-PC," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + ";" + PC_RESULT + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
					}
					// get other fields from PC				
					String DR_PurchaseAmountInteger = "";
					String DR_ReceiptNo = "";
					String DR_AcqResponseCode = "";
					String DR_AuthorizeId = "";
					String DR_BatchNo = "";
					String DR_TransactionNo = "";
					String DR_CardType = "";
					// The purchase amount comes from the receipt and becomes the amount slot of
					// APPROVED and DECLINED results; it is "" when the receipt lacks it.
					DR_PurchaseAmountInteger = payclient.getResultField("DigitalReceipt.PurchaseAmountInteger");
					if (DR_PurchaseAmountInteger==null) DR_PurchaseAmountInteger = "";
					DR_ReceiptNo = payclient.getResultField("DigitalReceipt.ReceiptNo");
					if (DR_ReceiptNo==null) DR_ReceiptNo = "";
					DR_AcqResponseCode = payclient.getResultField("DigitalReceipt.AcqResponseCode");
					if (DR_AcqResponseCode==null) DR_AcqResponseCode = "";
					DR_AuthorizeId = payclient.getResultField("DigitalReceipt.AuthorizeId");
					if (DR_AuthorizeId==null||DR_AuthorizeId.equalsIgnoreCase("null")) DR_AuthorizeId = "";
					DR_BatchNo = payclient.getResultField("DigitalReceipt.BatchNo");
					if (DR_BatchNo==null) DR_BatchNo = "";
					DR_TransactionNo = payclient.getResultField("DigitalReceipt.TransactionNo");
					if (DR_TransactionNo==null) DR_TransactionNo = "";
					DR_CardType = payclient.getResultField("DigitalReceipt.CardType");
					if (DR_CardType==null) DR_CardType = "";
					// Nine receipt columns: code, description, purchase amount, receipt number,
					// acquirer code, authorisation ID, batch number, transaction number and card
					// type.
					String DR_FIELDS = "" +
						DR_QSIResponseCode + COMMA + DR_QSIResponseCodeDesc + COMMA + 
						DR_PurchaseAmountInteger + COMMA + DR_ReceiptNo + COMMA + DR_AcqResponseCode + COMMA + 
						DR_AuthorizeId + COMMA + DR_BatchNo + COMMA + DR_TransactionNo + COMMA + 
						DR_CardType;
					
					// sleep until two seconds have past
					long txnTimeMS = System.currentTimeMillis() - txnStartTimeMS;
					// Each card payment also takes at least two seconds, counted from just before
					// sendMOTODigitalOrder.
					if (txnTimeMS < 2000) {
						try{Thread.sleep(2000-txnTimeMS);}catch(InterruptedException ie){}
					}
					if (DR_QSIResponseCode.equals("0")) {
						// Only these two returns use the receipt amount; every error path in this
						// method returns the input amount.
						return new String[] { "APPROVED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DR_PurchaseAmountInteger, "C"};
					} else {
						return new String[] { "DECLINED," + DR_QSIResponseCode + ";" + DR_QSIResponseCodeDesc + COMMA + DO_ORIGINALS + COMMA + DR_FIELDS, DR_PurchaseAmountInteger, "C"};
					}
			} catch (RuntimeException pce)  {
				pce.printStackTrace();
				// Runtime failures in the client report the input amount, since no receipt amount
				// is available.
				return new String[] { "ERR-PC," + getOneFilteredLine(pce.toString()) + COMMA + DO_ORIGINALS, DO_AMOUNT, "C"};
			}
		} else {
			return new String[] { "ERR-RECORD,R010: Unsupported Transaction Type" + COMMA + DO_ORIGINALS, "", ""};
		}
	}

	/**
	 * Reduces a multi-line message to its first line so that it fits inside one result line.
	 */
	private String getOneFilteredLine(String s) {
		BufferedReader br = new BufferedReader(new StringReader(s));
		String retline;
		try {
			// get first line only
			retline = br.readLine();
		} catch (IOException ioe) {
			// A read from an in-memory string is not expected to fail; this fixed text stands in
			// if it does.
			retline = "PaymentClientError please check PC.log";
		}
		// remove comma
		retline = retline.replace(',',' ');
		return retline;
	}

	/**
	 * Maps a response code to a fixed description using only its first character, so "2" and "2X"
	 * both give the bank-declined text; callers have already rejected an empty code, which
	 * charAt(0) could not handle.
	 */
	private String getQSIResponseDesc(String s) {
		String result = "";
		// Letter codes are matched by exact case, so a lowercase "a" gets the default description.
		char c = s.charAt(0);
		switch (c) {
		case '0': result = "Transaction Successful"; break;
		case '1': result = "Unknown Error"; break;
		case '2': result = "Bank Declined Transaction"; break;
		case '3': result = "No Reply from Bank"; break;
		case '4': result = "Expired Card"; break;
		case '5': result = "Insufficient Funds"; break;
		case '6': result = "Error Communicating with Bank"; break;
		case '7': result = "Payment Server System Error"; break;
		case '8': result = "Transaction Type Not Supported"; break;
		case '9': result = "Bank declined transaction (Do not contact Bank)"; break;
		case 'A': result = "Transaction Aborted"; break;
		case 'C': result = "Transaction Cancelled"; break;
		case 'D': result = "Deferred transaction has been received and is awaiting processing"; break;
		case 'F': result = "Authentication - authorisation failed"; break;
		case 'I': result = "Card Security Code verification failed"; break;
		case 'L': result = "Shopping Transaction Locked (Please try the transaction again later)"; break;
		case 'N': result = "Cardholder is not enrolled in authentication"; break;
		case 'P': result = "Transaction has been received by the Payment Adaptor and is being processed"; break;
		case 'R': result = "Transaction was not processed - Reached limit of retry attempts allowed"; break;
		case 'T': result = "Address Verification Failed"; break;
		case 'U': result = "Card Security Code Failed"; break;
		case 'V': result = "Address Verification and Card Security Code Failed"; break;
		case '?': result = "Transaction status is unknown"; break;
		// Any character outside the listed codes gets this default description instead of an
		// error.
		default:
			result = "Unable to be determined";
			break;
		}
		return result;
	}

	/**
	 * Serves both as the tokenizer delimiter in process and as the column separator in every
	 * result line the processors build.
	 */
	private String COMMA = ",";
}
