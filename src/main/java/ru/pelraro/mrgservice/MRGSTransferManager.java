/*
 * Requests collect in a static buffer until one marked SEND_NOW arrives. Then every buffered
 * request goes, in arrival order, to a single background thread, so they are sent one at a time.
 * serverUrl must be set by MRGService.service before sending. A request whose action has no
 * registered delegate is still sent, but its outcome reaches only the log.
 */
package ru.pelraro.mrgservice;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Отправка запросов на сервер: GET - параметры адреса, POST - тело в JSON. Ответ получает делегат,
 * зарегистрированный на action запроса, в UI потоке
 */
public class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String data, MRGSMap uploadParams);

        void uploadFailed(MRGSMap sendParams, String error, MRGSMap uploadParams);
    }

    // Адрес сервера из опции "server"
    static String serverUrl;
    static final Map<String, MRGSTransferManagerDelegate> delegates = new HashMap<>();
    private static final ArrayList<MRGSMap> sendingBuffer = new ArrayList<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Запрос ждет в буфере; запрос с SENDING_PARAMS.SEND_NOW отправляет весь буфер сразу
     */
    public static synchronized void addToSendingBuffer(MRGSMap request) {
        sendingBuffer.add(request);
        // Boolean.TRUE.equals treats a missing SENDING_PARAMS or SEND_NOW as false instead of
        // throwing.
        if (Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "SEND_NOW"))) {
            for (final MRGSMap buffered : sendingBuffer)
                sender.execute(() -> send(buffered));
            sendingBuffer.clear();
        }
    }

    private static void send(final MRGSMap request) {
        MRGSMap get = (MRGSMap) request.valueForKey("GET");
        final MRGSTransferManagerDelegate delegate = delegates.get((String) get.valueForKey("action"));
        try {
            Uri.Builder uri = Uri.parse(serverUrl).buildUpon();
            for (Map.Entry<String, Object> param : get.entrySet())
                uri.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // setDoOutput makes this a POST, and a body is always written: an empty JSON object
            // when the request has no POST map.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            MRGSMap post = (MRGSMap) request.valueForKey("POST");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((post != null ? post : new MRGSMap()).asJsonString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            // The \A delimiter matches only at the start, so next returns the whole reply as one
            // token; an empty reply throws NoSuchElementException, which the catch reports as a
            // failure.
            final String answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            if (delegate != null)
                MRGSThreadUtil.invokeInUiThread(() -> delegate.uploadFinished(answer, request));
        } catch (IOException | RuntimeException e) {
            MRGSLog.error("MRGSTransferManager send failed: " + e);
            final MRGSMap sendParams = new MRGSMap();
            // The request is wrapped under params here and is also passed unwrapped as the
            // delegate's third argument.
            sendParams.put("params", request);
            if (delegate != null)
                MRGSThreadUtil.invokeInUiThread(() -> delegate.uploadFailed(sendParams, e.toString(), request));
        }
    }
}
