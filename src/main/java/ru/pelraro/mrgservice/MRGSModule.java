/*
 * Contract for service modules. init gets the service and both option bundles and reports failure
 * by returning false, and the four lifecycle methods receive each activity event MRGService
 * forwards.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * Модуль сервиса: MRGService создает его, инициализирует опциями и сообщает о жизненном цикле
 */
interface MRGSModule {
    boolean init(MRGService service, Bundle moduleOptions, Bundle sdkOptions);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);
}
