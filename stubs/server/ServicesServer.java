// Stand-in for the game-services server (a game's server, not rebuilt here): a plain HTTP server on
// 127.0.0.1 that tests and the example start. It echoes receipts (BankCheckReceipt), hands out the
// campaign its caller gave it (iuas_check_campaign, iuas_test_campaign) and acknowledges any other action.
package server;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServicesServer {
    private final HttpServer http;
    /** Each request as "action body", in the order received. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private volatile JSONObject campaign;
    private volatile String campaignType;
    private volatile String receiptError;

    public ServicesServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** type: "banner" or "roller". */
    public void setCampaign(JSONObject campaign, String type) {
        this.campaign = campaign;
        this.campaignType = type;
    }

    /** Makes the server refuse receipts with this error text. */
    public void refuseReceipts(String errorText) {
        receiptError = errorText;
    }

    private void answer(HttpExchange exchange) throws IOException {
        Uri uri = Uri.parse(exchange.getRequestURI().toString());
        String action = uri.getQueryParameter("action");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(action + " " + body);
        JSONObject answer = new JSONObject();
        try {
            answer.put("action", action);
            if ("BankCheckReceipt".equals(action)) {
                answer.put("sq", uri.getQueryParameter("sq"));
                if (receiptError != null)
                    answer.put("errorText", receiptError);
                else
                    answer.put("response", new JSONObject(body));
            } else if (("iuas_check_campaign".equals(action) || "iuas_test_campaign".equals(action)) && campaign != null) {
                answer.put("response", campaign).put("response_type", campaignType);
            }
        } catch (JSONException e) {
            answer = new JSONObject(Collections.singletonMap("errorText", "bad request: " + e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
