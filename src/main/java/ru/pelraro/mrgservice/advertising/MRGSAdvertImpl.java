/*
 * Asks the server for an advertising campaign by queueing a request whose action depends on test
 * mode. Its sending parameters carry this object's id and SEND_NOW, so the request goes out at
 * once. processContentCheck hands the received content to the game's delegate when one is set, and
 * otherwise drops it.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

/**
 * Реклама: запрашивает у сервера кампанию и передает ответ делегату игры
 */
public class MRGSAdvertImpl {

    public interface MRGSAdvertisingDelegate {
        void onContentLoaded(MRGSMap content, boolean isRoller);
    }

    private final boolean testMode;
    // Индекс в модуле рекламы, по нему ответ сервера находит эту рекламу
    private int id;
    private MRGSAdvertisingDelegate delegate;

    public MRGSAdvertImpl(boolean testMode) {
        this.testMode = testMode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDelegate(MRGSAdvertisingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Запрос кампании; ответ придет в processContentCheck
     */
    public void checkContent() {
        MRGSMap get = new MRGSMap();
        get.put("action", testMode ? "iuas_test_campaign" : "iuas_check_campaign");
        MRGSMap sendingParams = new MRGSMap();
        // The id travels in SENDING_PARAMS rather than GET, so it stays out of the query string
        // but remains in the request map a transfer delegate receives.
        sendingParams.put("advertisingid", id);
        sendingParams.put("SEND_NOW", true);
        MRGSMap request = new MRGSMap();
        request.put("GET", get);
        request.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public void processContentCheck(MRGSMap content, boolean isRoller) {
        if (delegate != null)
            delegate.onContentLoaded(content, isRoller);
    }
}
