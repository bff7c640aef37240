package com.cylavio.app;

import android.app.Application;

/**
 * Arranque da aplicação: regista o monitor de rede, para que a fila offline seja enviada assim que
 * houver ligação.
 */
public class CylaVioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OfflineQueueManager.registarMonitorRede(this);
    }
}
