package org.strongswan.android.logic;

import android.app.Application;

/** The app's Application: code without a Context of its own finds the application through it. */
public class StrongSwanApplication extends Application {
    private static StrongSwanApplication instance;
    private ManagedConfigurationService managedConfigurationService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        managedConfigurationService = new ManagedConfigurationService(this);
    }

    public static StrongSwanApplication getInstance() {
        return instance;
    }

    public ManagedConfigurationService getManagedConfigurationService() {
        return managedConfigurationService;
    }
}
