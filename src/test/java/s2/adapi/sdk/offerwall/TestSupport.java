/*
 * Gives the tests one way to drive the SDK under Robolectric. The helpers reset the SDK's statics,
 * run the main looper, wait for asynchronous results, and build the offerwall activity that a call
 * started. They also dig the WebView out of a screen and feed page events and links to the view's
 * WebViewClient. The SDK's effects show up only after posted work has run, so results are checked
 * after idle or await.
 */
package s2.adapi.sdk.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Helpers shared by the tests: the SDK's statics carry over between tests in one run. */
final class TestSupport {

    private TestSupport() {
    }

    static void resetSdk() throws Exception {
        // coreInstance is a private static of S2Offerwall, reached by reflection; nulling it makes
        // isInitialized false again, so the next initSdk builds a new core.
        Field core = S2Offerwall.class.getDeclaredField("coreInstance");
        core.setAccessible(true);
        core.set(null, null);
        // The global listener is static too, and without this it would keep recording events into
        // an earlier test's list.
        S2Offerwall.setEventListener(null);
    }

    /** An app's listener that writes each event, with its placement, to {@code events}. */
    static S2Offerwall.EventListener recorder(String name, List<String> events) {
        return new S2Offerwall.EventListener() {
            @Override
            public void onLoginRequested(String placementName) {
                events.add(name + " login " + placementName);
            }

            @Override
            public void onCloseRequested(String placementName) {
                events.add(name + " close " + placementName);
            }

            @Override
            public void onPermissionRequested(String placementName) {
                events.add(name + " permission " + placementName);
            }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there, as a waiting app's UI thread would. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds and returns null if the value never appears.
        long deadline = System.currentTimeMillis() + 10000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
            result = value.get();
        }
        return result;
    }

    /** initSdk as an app calls it; true on onSuccess, false on onFailure. */
    static boolean initSdk(Context context) throws InterruptedException {
        // A one-slot array, since the anonymous listener cannot assign a local; it stays null
        // until a callback runs.
        Boolean[] result = new Boolean[1];
        S2Offerwall.initSdk(context, new S2Offerwall.InitializeListener() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure() {
                result[0] = false;
            }
        });
        // If neither callback runs within await's ten seconds, the null result throws a
        // NullPointerException when it is unboxed to boolean.
        return await(() -> result[0]);
    }

    static Activity appActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Creates the offerwall activity that {@code from} started, as Android would. */
    static ActivityController<S2OfferwallActivity> startedOfferwall(Activity from) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // started screens in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<S2OfferwallActivity> controller =
                Robolectric.buildActivity(S2OfferwallActivity.class, intent).setup();
        idle();
        return controller;
    }

    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content frame's first child is the S2OfferwallView set by setContentView.
        return webView((S2OfferwallView) content.getChildAt(0));
    }

    static WebView webView(S2OfferwallView view) {
        // The view keeps its WebView as its first child.
        return (WebView) view.getChildAt(0);
    }

    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page is an offerwall page now, so the view may call its JavaScript. */
    static void pageFinished(WebView webView) {
        webView.getWebViewClient().onPageFinished(webView, "https://www.offerwall-host.example/offerwall/list");
    }

    /** A link on the page, as the WebView hands it to the view's client. */
    static boolean navigate(WebView webView, String url) {
        // The request looks like a tapped link in the main frame: a GET with a user gesture and no
        // redirect. The client's boolean is returned unchanged, and it is true when the view
        // handled the link.
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }
}
