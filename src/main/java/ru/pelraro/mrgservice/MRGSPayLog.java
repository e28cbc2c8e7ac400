/*
 * Gathers tagged lines about the current payment in one shared buffer. sendToServer packs the log
 * and the given answer into a BankPayLog request that leaves at once, then empties the buffer so
 * the next payment starts clean.
 */
package ru.pelraro.mrgservice;

/**
 * Журнал текущего платежа; при ошибке отправляется на сервер вместе с ответом
 */
public class MRGSPayLog {

    private static final MRGSPayLog instance = new MRGSPayLog();
    private final StringBuilder log = new StringBuilder();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static synchronized void log(String tag, String line) {
        // Each entry is one line of the form tag, colon, text.
        instance.log.append(tag).append(": ").append(line).append('\n');
    }

    public synchronized void clear() {
        log.setLength(0);
    }

    public synchronized void sendToServer(String answer) {
        MRGSMap get = new MRGSMap();
        get.put("action", "BankPayLog");
        MRGSMap post = new MRGSMap();
        post.put("log", log.toString());
        post.put("answer", answer);
        MRGSMap sendingParams = new MRGSMap();
        // SEND_NOW makes MRGSTransferManager flush its whole buffer, this request included.
        sendingParams.put("SEND_NOW", true);
        MRGSMap request = new MRGSMap();
        request.put("GET", get);
        request.put("POST", post);
        request.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(request);
        clear();
    }
}
