/*
 * Builds an advertising object, registers it with MRGSAdvertisingModule, stores the index that
 * registration returns as its id, and keeps the object in a static field for getMRGSAdvertising.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/**
 * Создает рекламу, регистрирует ее в модуле рекламы и хранит для игры
 */
public class MRGSAdvertisingFactory {

    private static MRGSAdvertImpl advertising;

    public static MRGSAdvertImpl createMRGSAdvertising(boolean testMode) {
        advertising = new MRGSAdvertImpl(testMode);
        advertising.setId(MRGSAdvertisingModule.getInstance().addAdvertising(advertising));
        return advertising;
    }

    /**
     * Null before the first create; each create call replaces the stored object.
     */
    public static MRGSAdvertImpl getMRGSAdvertising() {
        return advertising;
    }
}
