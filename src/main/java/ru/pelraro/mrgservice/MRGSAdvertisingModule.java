package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/**
 * Модуль рекламы
 */
class MRGSAdvertisingModule implements MRGSModule,
        MRGSTransferManager.MRGSTransferManagerDelegate {

    // Синглтон
    private static MRGSAdvertisingModule self;
    // Список реклам
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts;

    /**
     * Проверяет инициализирован ли MRGSAdvertisingModule
     *
     * @return результат проверки
     */
    static boolean isInitialized() {
        // True only after init has run, because the singleton is set in init and not in the
        // constructor. Until then getInstance returns null.
        return self != null;
    }

    /**
     * Выдает синглтон текущего класса MRGSAdvertisingModule
     *
     * @return MRGSAdvertisingModule
     */
    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * Добавление рекламы в массив
     */
    int addAdvertising(MRGSAdvertImpl mrgsAdvert) {
        _mrgsAdverts.add(mrgsAdvert);
        // The returned index is the advert's id. getAdvertising and the "advertisingid" sending
        // param in uploadFinished use it. Ids stay stable only while nothing removes adverts from
        // the list, and this class never does.
        return _mrgsAdverts.size() - 1;
    }

    /**
     * Возвращает рекламу из массива по индексу
     */
    MRGSAdvertImpl getAdvertising(int id) {
        // Ids outside 0..count-1 throw IndexOutOfBoundsException.
        return _mrgsAdverts.get(id);
    }

    /**
     * Возвращает количество реклам в массиве
     */
    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    /**
     * Конструктор класса
     */
    MRGSAdvertisingModule() {
        _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();
    }

    // Init/start/stop...

    @Override
    public boolean init(MRGService mrgservice, Bundle moduleOptions, Bundle sdkOptions) {
        // Регистрируем модуль
        self = this;

        // создаем режим реклам
        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        // Регистрация модуля в системе
        mrgservice.registerTransferManagerDelegate("iuas_check_campaign", this);
        // Server answers for both campaign actions arrive in uploadFinished below.
        mrgservice.registerTransferManagerDelegate("iuas_test_campaign", this);
        return true;
    }

    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }

    @Override
    public String getVersion() {
        return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void uploadFinished(String data, MRGSMap uploadParams) {
// Разбираем запрос от сервера
        MRGSMap response = MRGSJson.mapWithString(data);
// Проверяем есть ли response в ответе
        if (response != null && response.containsKey("response")
                && _mrgsAdverts.size() > 0) {
// Берем первую рекламу в массиве
            MRGSAdvertImpl mrgsAdService = _mrgsAdverts.get(0);

// Берем пришедший id рекламы
            Object mrgsAdId = uploadParams.getFromPath("SENDING_PARAMS", "advertisingid");
// Проверяем наличие id
            if (mrgsAdId != null && mrgsAdId instanceof Integer) {
                // A missing id, a non-Integer id or one not below the advert count leaves the
                // answer with the first advert.
                int id = ((Integer) mrgsAdId).intValue();
// Проверяем id с количеством реклам
                if (id < _mrgsAdverts.size())
                    mrgsAdService = _mrgsAdverts.get(id);
            }
// Рекламный ролик или нет
            boolean isRoller = false;
// Проверяем response_type ответа сервера
            if (response.containsKey("response_type")
                    && response.get("response_type").equals("roller"))
                isRoller = true;

            // A "response" value that is not a map is ignored, and no advert is notified.
            Object resp = response.get("response");

// Проверка баннера, возвращаем результат
            if (resp != null
                    && resp instanceof MRGSMap)
                mrgsAdService.processContentCheck((MRGSMap) resp, isRoller);
        }
    }

    @Override
    public void uploadFailed(MRGSMap sendParams, String error, MRGSMap uploadParams) {
    }
}
