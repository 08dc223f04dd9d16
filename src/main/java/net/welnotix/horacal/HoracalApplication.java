/*
 * Sets up process-wide services when the app starts: it registers Crashlytics through Fabric, then
 * starts the Mobile Ads SDK and logs each ad adapter's status once initialization completes.
 */
package net.welnotix.horacal;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import io.fabric.sdk.android.Fabric;

import net.welnotix.horacal.util.AppHelper;

public class HoracalApplication extends Application {

    private static final String TAG = HoracalApplication.class.getSimpleName();
    private AppHelper utils;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // The completion callback reads utils, so it is assigned before initialize is called.
        utils = AppHelper.getInstance();
        
        // initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                utils.logEvent(getApplicationContext(), TAG, initializationStatus.getAdapterStatusMap().toString());
            }
        });
    }
}
