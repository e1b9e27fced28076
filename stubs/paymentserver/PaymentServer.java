/*
 * STAND-IN for the payment server that migs.util.VPC talks to, which can't be had here; see README.md.
 * A small local HTTP server: it answers pay, capture and refund commands (form fields posted by VPC)
 * with key=value lines computed from each request, and keeps what it approved in memory while it runs.
 *
 *   java -cp target/classes paymentserver.PaymentServer [port]     (default port 8180)
 */
package paymentserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PaymentServer {

    /** An approved pay, with what was captured and refunded against it. */
    private static class Payment {
        String merchantId;
        long amount, captured, refunded;
    }

    private final Map<String, Payment> payments = new HashMap<String, Payment>();
    private long lastTransactionNo = 1000;
    private long lastAuthorizeId = 100000;

    /** Starts a server on 127.0.0.1 at the port given (0 for any free port). */
    public static HttpServer start(int port) throws IOException {
        final PaymentServer paymentServer = new PaymentServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> paymentServer.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("Payment server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                request.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, String> field : answer(request).entrySet()) {
            answer.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized Map<String, String> answer(Map<String, String> request) {
        String command = request.getOrDefault("Command", "");
        if (command.equals("pay")) {
            return pay(request);
        }
        if (command.equals("capture") || command.equals("refund")) {
            return admin(command, request);
        }
        return error("Unknown Command " + command);
    }

    private Map<String, String> pay(Map<String, String> request) {
        String cardNum = request.getOrDefault("CardNum", "");
        String amount = request.getOrDefault("Amount", "");
        Map<String, String> answer;
        if (cardNum.isEmpty()) {
            answer = error("No CardNum given");
        } else if (wholeAmount(amount) <= 0) {
            answer = error("Amount " + amount + " is not a positive whole number");
        } else if (request.getOrDefault("CardExp", "9999").compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
            answer = response("4", "54");
        } else {
            answer = response("0", "00");
            answer.put("AuthorizeId", String.valueOf(++lastAuthorizeId));
        }
        receipt(answer);
        answer.put("CardType", cardNum.startsWith("4") ? "VC" : cardNum.startsWith("5") ? "MC"
                : cardNum.startsWith("3") ? "AE" : "XX");
        answer.put("PurchaseAmountInteger", amount);
        if (answer.get("QSIResponseCode").equals("0")) {
            Payment payment = new Payment();
            payment.merchantId = request.get("MerchantId");
            payment.amount = wholeAmount(amount);
            payments.put(answer.get("TransactionNo"), payment);
        }
        return answer;
    }

    private Map<String, String> admin(String command, Map<String, String> request) {
        long amount = wholeAmount(request.getOrDefault("Amount", ""));
        Payment payment = payments.get(request.getOrDefault("TransactionNo", ""));
        if (request.getOrDefault("User", "").isBlank() || request.getOrDefault("Password", "").isBlank()) {
            return error("No User or Password given for " + command);
        }
        if (payment == null || !payment.merchantId.equals(request.get("MerchantId"))) {
            return error("No approved pay " + request.get("TransactionNo") + " for merchant " + request.get("MerchantId"));
        }
        if (amount <= 0) {
            return error("Amount " + request.get("Amount") + " is not a positive whole number");
        }
        boolean capture = command.equals("capture");
        long total = (capture ? payment.captured : payment.refunded) + amount;
        if (total > payment.amount) {
            return response("2", "05");
        }
        if (capture) {
            payment.captured = total;
        } else {
            payment.refunded = total;
        }
        Map<String, String> answer = response("0", "00");
        receipt(answer);
        return answer;
    }

    private static Map<String, String> response(String code, String acqResponseCode) {
        Map<String, String> answer = new LinkedHashMap<String, String>();
        answer.put("QSIResponseCode", code);
        answer.put("AcqResponseCode", acqResponseCode);
        return answer;
    }

    private static Map<String, String> error(String text) {
        Map<String, String> answer = response("7", "");
        answer.put("ERROR", text);
        return answer;
    }

    /** Gives the answer its own TransactionNo and ReceiptNo, and today's BatchNo. */
    private void receipt(Map<String, String> answer) {
        long transactionNo = ++lastTransactionNo;
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        answer.put("TransactionNo", String.valueOf(transactionNo));
        answer.put("ReceiptNo", today.substring(2) + transactionNo);
        answer.put("BatchNo", today);
    }

    /** The amount as a whole number, or -1 when it is not one. */
    private static long wholeAmount(String amount) {
        try {
            return Long.parseLong(amount);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }
}
