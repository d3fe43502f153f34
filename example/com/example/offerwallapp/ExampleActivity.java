/*
 * Shows the order an app follows to open the offerwall: the app id is set first, because initSdk
 * fails without one, and the user name is set and the main offerwall opened only inside onSuccess,
 * since initSdk reports its result later through the listener rather than on return.
 */
package com.example.offerwallapp;

import android.app.Activity;
import android.os.Bundle;

import s2.adapi.sdk.offerwall.S2Log;
import s2.adapi.sdk.offerwall.S2Offerwall;

/** The app's part: give the app id, initialise the SDK, set the user, open the offerwall. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Or <meta-data android:name="s2_app_id" android:value="..."/> in the app's manifest.
        S2Offerwall.setAppId(this, "example-app");
        S2Offerwall.initSdk(this, new S2Offerwall.InitializeListener() {
            @Override
            public void onSuccess() {
                S2Offerwall.setUserName(ExampleActivity.this, "user-1", "홍길동");
                S2Offerwall.startActivity(ExampleActivity.this, S2Offerwall.MAIN);
            }

            @Override
            public void onFailure() {
                S2Log.e("offerwall SDK init failed");
            }
        });
    }
}
