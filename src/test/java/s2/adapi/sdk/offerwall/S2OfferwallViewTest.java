/*
 * Checks how S2OfferwallView, placed straight into an app's layout, carries out commands that the
 * page sends as links; TestSupport.navigate feeds each link through the view's WebViewClient.
 * setUp initialises the SDK, loads the reward placement, marks the page finished, and registers
 * com.example.game with an installer and a launcher activity for the payinst and open commands to
 * find. A true from navigate means the view took the link; false leaves it to the WebView.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.lastUrl;
import static s2.adapi.sdk.offerwall.TestSupport.navigate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** The page's commands, through the view's own WebViewClient, in an app's layout. */
@RunWith(RobolectricTestRunner.class)
public class S2OfferwallViewTest {
    /**
     * Package of the app that setUp registers as installed.
     */
    private static final String INSTALLED = "com.example.game";
    private Activity app;
    private S2OfferwallView view;
    private WebView webView;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        app = TestSupport.appActivity();
        S2Offerwall.setAppId(app, "app-1");
        TestSupport.initSdk(app);
        view = new S2OfferwallView(app, null);
        app.setContentView(view);
        view.load("reward");
        idle();
        webView = TestSupport.webView(view);
        // Marks an offerwall page as loaded, so the view's JavaScript replies, such as
        // requestInstallPay, show up in lastUrl.
        TestSupport.pageFinished(webView);

        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = INSTALLED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = INSTALLED;
        pm.installPackage(info);
        // The recorded installer is what payinst compares against its market argument.
        app.getPackageManager().setInstallerPackageName(INSTALLED, "com.android.vending");
        ComponentName launcher = new ComponentName(INSTALLED, INSTALLED + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter gives the package a launchable activity for the open command.
        pm.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void embeddedViewLoadsThePlacement() {
        view.load("event", true);
        idle();
        String url = lastUrl(webView);
        // The second argument of load gives the same popup URL as startActivity's popup form,
        // ending in embed_yn=P.
        assertTrue(url, url.contains("/main/offerwall/reqlist?app_id=app-1&") && url.endsWith("&plcmt_nm=event&embed_yn=P"));
    }

    @Test
    public void closeAndLoginReachTheViewsListenerElseTheGlobalOne() {
        S2Offerwall.setEventListener(TestSupport.recorder("global", events));
        assertTrue(navigate(webView, "s2api://close/reward"));
        assertTrue(navigate(webView, "login://reward"));

        view.setEventListener(TestSupport.recorder("view", events));
        assertTrue(navigate(webView, "close://reward"));
        assertTrue(navigate(webView, "s2api://login/reward"));
        assertEquals(List.of("global close /reward", "global login reward", "view close reward", "view login /reward"), events);
    }

    @Test
    public void payInstallAnswersWhetherTheAppIsInstalled() {
        // The arguments are package, action code, number and market; * accepts any installer, so
        // an installed package answers Y.
        assertTrue(navigate(webView, "s2api://payinst/" + INSTALLED + "/ACT1/77/*"));
        idle();
        assertEquals("javascript:S2Offerwall.requestInstallPay('ACT1',77,'Y')", lastUrl(webView));

        assertTrue(navigate(webView, "payinst://com.example.missing/ACT2/78/*"));
        idle();
        // A package that is not installed answers N.
        assertEquals("javascript:S2Offerwall.requestInstallPay('ACT2',78,'N')", lastUrl(webView));

        assertTrue(navigate(webView, "s2api://payinst/" + INSTALLED + "/ACT3/79/com.other.market"));
        idle();
        // A market other than the recorded installer answers N even for an installed app; the
        // matching market answers Y.
        assertEquals("javascript:S2Offerwall.requestInstallPay('ACT3',79,'N')", lastUrl(webView));

        assertTrue(navigate(webView, "payinst://" + INSTALLED + "/ACT4/80/com.android.vending"));
        idle();
        assertEquals("javascript:S2Offerwall.requestInstallPay('ACT4',80,'Y')", lastUrl(webView));
    }

    @Test
    public void openLaunchesAnInstalledAppElseShowsTheError() {
        assertTrue(navigate(webView, "s2api://open/" + INSTALLED));
        // Either link form starts an intent aimed at the installed package.
        assertEquals(INSTALLED, shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(navigate(webView, "open://" + INSTALLED));
        assertEquals(INSTALLED, shadowOf(app).getNextStartedActivity().getPackage());

        assertTrue(navigate(webView, "s2api://open/com.example.missing"));
        idle();
        assertEquals("앱을 실행할 수 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // For a missing package, an alert is shown and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void adidShowsTheAlertThatLeadsToTheSettings() {
        assertTrue(navigate(webView, "s2api://adid"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("광고 참여를 위해서는 광고 ID 가 필요합니다."));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The alert's positive button leads to the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void intentLinksStartTheAppAndUnknownSchemesAreLeftToTheWebView() {
        assertTrue(navigate(webView, "intent://details?id=" + INSTALLED + "#Intent;scheme=market;package=com.android.vending;end"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + INSTALLED, started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertFalse(navigate(webView, "tel:0212345678"));
        assertFalse(navigate(webView, "about:blank"));
        // Schemes the view does not know, such as tel: and about:, return false and start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void jsDialogsAndNewWindows() {
        android.webkit.JsResult result = new android.webkit.JsResult(null);
        assertTrue(webView.getWebChromeClient().onJsConfirm(webView, "", "참여하시겠습니까?", result));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("참여하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button of the confirm dialog cancels the page's JsResult.
        assertTrue(shadowOf(result).wasCancelled());

        android.os.Message message = android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(webView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        // onCreateWindow hands a new WebView back through the transport, and links in it are
        // opened outside as ACTION_VIEW intents.
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertTrue(navigate(popup, "https://news.example/article"));
        assertEquals("https://news.example/article", shadowOf(app).getNextStartedActivity().getDataString());
        // From here on, Robolectric throws when an intent resolves to no activity, so the next
        // navigate checks that the view absorbs the failure.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(navigate(popup, "nohandler://page")); // no app for it: nothing is started, no crash
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
