package ru.pelraro.mrgservice;

/**
 * Класс информации о версии биллинга
 */
public class MRGSBillingVersion {
    /**
     * Версия модуля
     */
    public static final String FRAMEWORK_VERSION = "4.0.0";

    /**
     * Номер сборки
     */
    public static final String FRAMEWORK_BUILD = "11182";

    /**
     * Версия клиент-серверного взаимодействия
     */
    public static final String PROTOCOL_VERSION = "1.0";
}
