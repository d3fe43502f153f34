/*
 * Drives the example activity end to end under Robolectric. Starting the activity runs initSdk,
 * and the consent dialog appears. A click on agree makes the SDK start the offerwall activity,
 * which is then built by hand from the recorded intent, because Robolectric records started
 * activities instead of launching them. The ad server runs for the whole run and is stopped in
 * finally even if a step throws.
 */
package com.example.offerwallapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServerStub;
import s2.adapi.sdk.offerwall.R;
import s2.adapi.sdk.offerwall.S2Offerwall;
import s2.adapi.sdk.offerwall.S2OfferwallActivity;

/**
 * Runs the example app under Robolectric, the Android host here, with the stand-in ad server:
 * the user agrees to the consent dialog, Android starts the offerwall screen, and this prints the
 * URL that its view loaded and the offerwall data of one placement.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start();
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            Dialog consent = null;
            // initSdk finishes asynchronously, so the main looper is run and polled every 10 ms,
            // for at most 1000 passes or about 10 seconds, until the consent dialog has been
            // shown.
            for (int i = 0; i < 1000 && consent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                consent = ShadowDialog.getLatestDialog();
            }
            consent.findViewById(R.id.consentAgree).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent started = shadowOf(app).getNextStartedActivity();
            S2OfferwallActivity screen = Robolectric.buildActivity(S2OfferwallActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The content frame's first child is the S2OfferwallView the screen set as its
            // content, and that view's first child is the WebView.
            ViewGroup offerwallView = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("offerwall URL: " + shadowOf((WebView) offerwallView.getChildAt(0)).getLastLoadedUrl());
            System.out.println("reward data: " + S2Offerwall.requestOfferwallData(app, "reward", false));
        } finally {
            server.stop();
        }
    }
}
