/*
 * Checks the SDK's server-backed calls, requestOfferwallData, requestMaxPointData and openAdItem,
 * against a fresh AdServerStub per test. setUp resets the SDK's statics and sets the app id but
 * leaves initSdk to each test, so calls made before initialisation can be checked too. Failures
 * come back as JSON with a ret_cd rather than as exceptions. Tests that stop the server start a
 * new one at the end, so tearDown has a running server to stop.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.await;
import static s2.adapi.sdk.offerwall.TestSupport.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import s2.adapi.sdk.offerwall.impl.Constants;

/** The SDK's calls to the ad server, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallDataTest {
    private AdServerStub server;
    private Activity app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        server = AdServerStub.start();
        app = TestSupport.appActivity();
        S2Offerwall.setAppId(app, "app-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void offerwallDataForAPlacementAndItsErrors() throws Exception {
        // Before initSdk the call still returns JSON, with ret_cd 10901.
        assertEquals(10901, retCd(S2Offerwall.requestOfferwallData(app, "reward", false)));
        TestSupport.initSdk(app);
        // The MAIN placement is answered with 10902 even after initialisation.
        assertEquals(10902, retCd(S2Offerwall.requestOfferwallData(app, S2Offerwall.MAIN, false)));

        // Once the SDK is initialised, the server answers with ret_cd 0 and two ads, 1001 then
        // 1002, in that order.
        JSONObject data = new JSONObject(S2Offerwall.requestOfferwallData(app, "reward", true));
        assertEquals(0, data.getInt("ret_cd"));
        JSONArray ads = data.getJSONArray("ret_list");
        assertEquals(2, ads.length());
        assertEquals(1001, ads.getJSONObject(0).getLong("adv_id"));
        assertEquals(1002, ads.getJSONObject(1).getLong("adv_id"));

        server.stop();
        // With nothing listening, the failed request yields ret_cd 10903.
        assertEquals(10903, retCd(S2Offerwall.requestOfferwallData(app, "reward", false)));
        server = AdServerStub.start();
    }

    @Test
    public void maxPointsAreServedThenCachedForAnHour() throws Exception {
        TestSupport.initSdk(app);
        String served = S2Offerwall.requestMaxPointData(app);
        assertEquals(850, new JSONObject(served).getLong("max_pnt"));

        server.stop();
        // The server is down, so an equal string here can only come from the cached copy.
        assertEquals(served, S2Offerwall.requestMaxPointData(app));

        // An hour later the cache is stale and the server is asked again.
        Constants.getPreferences(app).edit()
                .putLong("max_point_millis", System.currentTimeMillis() - 3600001L).apply();
        // A timestamp 3600001 ms in the past is one millisecond past an hour, so the cache counts
        // as stale; the SDK asks the stopped server and gets 10903.
        assertEquals(10903, retCd(S2Offerwall.requestMaxPointData(app)));
        server = AdServerStub.start();
    }

    @Test
    public void openAdItemFromDetailOpensTheDetailScreen() throws Exception {
        TestSupport.initSdk(app);
        // With the detail flag set, no server call is made: the SDK starts an offerwall screen
        // with present_type P whose URL is the reqinfo page with embed_yn=S and the ad id
        // appended.
        S2Offerwall.openAdItem(app, 1001, true, "reward");
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("P", intent.getStringExtra("present_type"));
        String url = intent.getStringExtra("url_to_load");
        assertTrue(url, url.startsWith("https://ads.adserver.example/api/main/offerwall/reqinfo?app_id=app-1&"));
        assertTrue(url, url.endsWith("&plcmt_nm=reward&embed_yn=S&adv_id=1001"));
    }

    @Test
    public void openAdItemJoinsAndOpensTheServedUrl() throws Exception {
        TestSupport.initSdk(app);
        S2Offerwall.setUserName(app, "user-1");

        S2Offerwall.openAdItem(app, 1002, false, "reward");
        // Without the detail flag the SDK asks the server first, so the ACTION_VIEW intent for the
        // served URL appears only after the looper has run for a while; await polls for it.
        Intent browser = await(() -> shadowOf(app).getNextStartedActivity());
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.adserver.example/app/shop", browser.getDataString());

        // An id the server does not know leads to an alert with the no_adv text instead of a
        // started activity.
        S2Offerwall.openAdItem(app, 9999, false, "reward");
        AlertDialog alert = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(app.getString(R.string.no_adv), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void openAdItemWithoutUserAsksForLogin() throws Exception {
        List<String> logins = new ArrayList<>();
        S2Offerwall.openAdItem(app, 1001, false, "reward");
        idle();
        assertEquals(app.getString(R.string.sdk_not_init), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TestSupport.initSdk(app);
        S2Offerwall.setEventListener(TestSupport.recorder("app", logins));
        S2Offerwall.openAdItem(app, 1001, false, "reward");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.login_requested), shadowOf(alert).getMessage().toString());
        // The positive button passes the request to the app's listener, which records the
        // placement as sdk, not the reward placement of the call.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("app login sdk"), logins);
    }

    private static int retCd(String json) throws Exception {
        return new JSONObject(json).getInt("ret_cd");
    }
}
