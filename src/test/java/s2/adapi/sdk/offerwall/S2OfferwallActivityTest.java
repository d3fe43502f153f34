/*
 * Checks the full-screen offerwall activity as apps reach it through S2Offerwall: the URL it loads
 * for each placement and mode, the consent gate, closing screens through OfferwallManager, child
 * screens opened from links, and what the view pushes into a loaded page. Consent is switched off
 * in setUp, so startActivity starts the screen at once. Each opened screen is built from the
 * intent the app recorded, through TestSupport.startedOfferwall.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.appActivity;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.lastUrl;
import static s2.adapi.sdk.offerwall.TestSupport.startedOfferwall;
import static s2.adapi.sdk.offerwall.TestSupport.webView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class S2OfferwallActivityTest {
    /**
     * Start of every list-page URL for placement names other than MAIN.
     */
    private static final String LIST_URL = "https://ads.adserver.example/api/main/offerwall/reqlist?app_id=app-1&";
    private Activity app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = appActivity();
        S2Offerwall.setConsentDialogRequired(app, false);
        S2Offerwall.setAppId(app, "app-1");
    }

    /**
     * startActivity only records an intent on the app; idle runs the posted work, and
     * startedOfferwall then creates the screen from that intent.
     */
    private S2OfferwallActivity open(String placement) {
        S2Offerwall.startActivity(app, placement);
        idle();
        return startedOfferwall(app).get();
    }

    @Test
    public void startActivityLoadsThePlacementsOfferwall() throws Exception {
        TestSupport.initSdk(app);
        S2Offerwall.setUserName(app, "user 1", "홍길동");

        String url = lastUrl(webView(open("reward")));
        assertTrue(url, url.startsWith(LIST_URL));
        // Query values are form-encoded: the space in user 1 becomes +, and the display name
        // arrives percent-encoded.
        assertTrue(url, url.contains("&plcmt_nm=reward&pub_user_nm=user+1&pub_user_dm=%ED%99%8D%EA%B8%B8%EB%8F%99"));
        assertFalse(url, url.contains("embed_yn"));

        // MAIN switches to the reqmain page, which carries no plcmt_nm.
        url = lastUrl(webView(open(S2Offerwall.MAIN)));
        assertTrue(url, url.startsWith("https://ads.adserver.example/api/main/offerwall/reqmain?app_id=app-1&"));
        assertFalse(url, url.contains("plcmt_nm"));
    }

    @Test
    public void beforeInitTheScreenShowsNotInitialized() {
        WebView webView = webView(open("reward"));
        // Before initSdk no URL is loaded: the view is given inline page data with the
        // not-initialised text instead.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("SDK not initialized"));
    }

    @Test
    public void popupStartSlidesFromTheBottom() throws Exception {
        TestSupport.initSdk(app);
        // The third argument opens the screen as a popup: it slides in from the bottom, and its
        // URL ends in embed_yn=P.
        S2Offerwall.startActivity(app, "reward", true);
        idle();
        assertEquals(R.anim.slide_from_bottom, shadowOf(app).getPendingTransitionEnterAnimationResourceId());
        String url = lastUrl(webView(startedOfferwall(app).get()));
        assertTrue(url, url.startsWith(LIST_URL) && url.endsWith("&embed_yn=P"));
    }

    @Test
    public void withConsentRequiredTheDialogComesFirst() throws Exception {
        TestSupport.initSdk(app);
        S2Offerwall.setConsentDialogRequired(app, true);

        S2Offerwall.startActivity(app, "reward");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.consentDeny).performClick();
        idle();
        // Deny starts nothing and stores nothing, so the next startActivity shows the dialog
        // again.
        assertNull(shadowOf(app).getNextStartedActivity());

        S2Offerwall.startActivity(app, "reward");
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.consentAgree).performClick();
        idle();
        assertEquals(S2OfferwallActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeTopFinishesTheNewestAndCloseAllTheRest() throws Exception {
        TestSupport.initSdk(app);
        S2Offerwall.startActivity(app, "reward");
        S2Offerwall.startActivity(app, "reward");
        S2Offerwall.startActivity(app, "event");
        idle();
        // Each startedOfferwall call consumes the next recorded intent, so the three screens come
        // back in the order they were started.
        S2OfferwallActivity first = startedOfferwall(app).get();
        S2OfferwallActivity second = startedOfferwall(app).get();
        S2OfferwallActivity third = startedOfferwall(app).get();

        S2Offerwall.closeTop();
        assertTrue(third.isFinishing());
        assertFalse(second.isFinishing());

        S2Offerwall.closeAll();
        assertTrue(first.isFinishing() && second.isFinishing());
        // closeAll finishes the registered offerwall screens and leaves the app's own activity
        // running.
        assertFalse(app.isFinishing());
    }

    @Test
    public void offerwallLinksOpenChildScreensAndTheParentIsToldWhenTheyClose() throws Exception {
        TestSupport.initSdk(app);
        S2OfferwallActivity parent = open("reward");
        WebView parentView = webView(parent);
        TestSupport.pageFinished(parentView);

        String child = "https://www.offerwall-host.example/offerwall/info?adv_id=1&embed_yn=M";
        // A link to the offerwall host with embed_yn=M is taken from the WebView, so navigate
        // returns true. It opens a child screen that slides in from the right and loads the same
        // URL.
        assertTrue(TestSupport.navigate(parentView, child));
        assertEquals(R.anim.slide_from_right, shadowOf(parent).getPendingTransitionEnterAnimationResourceId());
        Intent intent = shadowOf(parent).peekNextStartedActivity();
        assertEquals("M", intent.getStringExtra("present_type"));
        ActivityController<S2OfferwallActivity> childScreen = startedOfferwall(parent);
        assertEquals(child, lastUrl(webView(childScreen.get())));

        // Taking the child through pause, stop and destroy is what reaches its onDestroy; after
        // idle, the parent's last loaded URL is the onShow call.
        childScreen.pause().stop().destroy();
        idle();
        assertEquals("javascript:S2Sdk.onShow()", lastUrl(parentView));

        // embed_yn=P opens a popup child instead, and the child's URL is rewritten to embed_yn=S,
        // as the assertion below shows.
        assertTrue(TestSupport.navigate(parentView, "https://www.offerwall-host.example/offerwall/help?embed_yn=P"));
        assertEquals(R.anim.slide_from_bottom, shadowOf(parent).getPendingTransitionEnterAnimationResourceId());
        assertEquals("P", shadowOf(parent).peekNextStartedActivity().getStringExtra("present_type"));
        assertEquals("https://www.offerwall-host.example/offerwall/help?embed_yn=S",
                lastUrl(webView(startedOfferwall(parent).get())));

        // Other links, and offerwall pages without embed_yn, stay in the view.
        assertFalse(TestSupport.navigate(parentView, "https://www.offerwall-host.example/offerwall/list?p=2"));
        assertFalse(TestSupport.navigate(parentView, "https://other.example/offerwall/info?embed_yn=M"));
        assertNull(shadowOf(parent).getNextStartedActivity());
    }

    @Test
    public void aUserNameSetWhileTheScreenIsOpenReachesThePage() throws Exception {
        TestSupport.initSdk(app);
        WebView webView = webView(open("reward"));
        TestSupport.pageFinished(webView);

        S2Offerwall.setUserName(app, "it's me", "나");
        idle();
        // The change is sent to the open page as a JavaScript call; the apostrophe in it's me
        // arrives as it\'s me, which keeps the single-quoted argument whole.
        assertEquals("javascript:S2Offerwall.setPubUserName('it\\'s me','나')", lastUrl(webView));
    }

    @Test
    public void thePickedImageReachesThePageCallback() throws Exception {
        TestSupport.initSdk(app);
        S2OfferwallActivity screen = open("reward");
        WebView webView = webView(screen);
        // A one-slot array lets the lambda below store the Uri array that the chooser hands back.
        Uri[][] received = new Uri[1][];
        WebChromeClient chrome = webView.getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(webView, value -> received[0] = value, null));
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri image = Uri.parse("content://media/picker/0/1");
        // The result reaches the view through S2OfferwallActivity.onActivityResult, which passes
        // it on to the chrome client's callback.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));

        assertNotNull(received[0]);
        assertEquals(image, received[0][0]);
    }
}
