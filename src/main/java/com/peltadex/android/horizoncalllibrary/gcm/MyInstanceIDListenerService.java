package com.peltadex.android.horizoncalllibrary.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Hand the token refresh over to the registration service.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
