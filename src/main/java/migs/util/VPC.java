package migs.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * VPC
 *
 * The client for the payment server. Each command is one HTTP POST of form
 * fields to the option VPC_URL; the server answers with key=value lines,
 * which are read as the DigitalReceipt fields.
 */
public class VPC {
    private String url;
    /** Fields added for the next command; cleared once it has been sent. */
    private Map<String, String> fields = new LinkedHashMap<String, String>();
    /** The answer to the last command, or null when it brought none. */
    private Properties result;
    /** The failure text of the last command, or null. */
    private String error;

  /**
   * VPC [Constructor]
   *
   *@param options  the options; VPC_URL is the payment server's address
   */
    public VPC(Properties options) {
        if(options != null) {
            url = options.getProperty("VPC_URL");
        }
    }

  /**
   * echo
   *
   * The payment server has no echo command, so the client answers itself.
   *
   *@return String              "echo:" followed by the text
   */
    public String echo(String text) {
        return "echo:" + text;
    }

    public void addDigitalOrderField(String name, String value) {
        fields.put(name, value);
    }

    public void addAdminCommandField(String name, String value) {
        fields.put(name, value);
    }

  /**
   * sendMOTODigitalOrder
   *
   * Sends a card purchase with the digital order fields added before.
   *
   *@return boolean             true when the server answered with HTTP 200
   */
    public boolean sendMOTODigitalOrder(String orderInfo, String merchantId, String amount, String locale, String returnURL) {
        fields.put("OrderInfo", orderInfo);
        fields.put("MerchantId", merchantId);
        fields.put("Amount", amount);
        fields.put("Locale", locale);
        fields.put("ReturnURL", returnURL);
        return send("pay");
    }

    public boolean doAdminCapture(String merchantId, String transactionNo, String amount, String user, String password) {
        return sendAdmin("capture", merchantId, transactionNo, amount, user, password);
    }

    public boolean doAdminRefund(String merchantId, String transactionNo, String amount, String user, String password) {
        return sendAdmin("refund", merchantId, transactionNo, amount, user, password);
    }

    private boolean sendAdmin(String command, String merchantId, String transactionNo, String amount, String user, String password) {
        fields.put("MerchantId", merchantId);
        fields.put("TransactionNo", transactionNo);
        fields.put("Amount", amount);
        fields.put("User", user);
        fields.put("Password", password);
        return send(command);
    }

  /**
   * nextResult
   *
   *@return boolean             true when the last command brought an answer
   */
    public boolean nextResult() {
        return result != null;
    }

  /**
   * getResultField
   *
   *@param  String  name        "DigitalReceipt.X" for the answer's X, or
   *                              "PaymentClient.Error" for the failure's text
   *@return String              The value, or null when absent
   */
    public String getResultField(String name) {
        if(name.equals("PaymentClient.Error")) {
            return error;
        }
        if(result == null || !name.startsWith("DigitalReceipt.")) {
            return null;
        }
        return result.getProperty(name.substring("DigitalReceipt.".length()));
    }

    private boolean send(String command) {
        result = null;
        error = null;
        fields.put("Command", command);
        StringBuffer body = new StringBuffer();
        for(Map.Entry<String, String> field : fields.entrySet()) {
            if(body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8));
            body.append('=');
            body.append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        fields.clear();
        if(url == null || url.equals("")) {
            error = "No VPC_URL specified.";
            return false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK) {
                error = "Payment server " + url + " answered HTTP " + status + ".";
                connection.disconnect();
                return false;
            }
            InputStream in = connection.getInputStream();
            Properties answer = new Properties();
            answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            in.close();
            result = answer;
            return true;
        }
        catch(IOException ioe) {
            error = "Payment server " + url + " failed: " + ioe;
            return false;
        }
    }
}
