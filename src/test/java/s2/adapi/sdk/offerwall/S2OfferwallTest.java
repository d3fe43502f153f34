/*
 * Checks S2Offerwall's static, mostly local API without a server: initialisation and the app id,
 * stored user names, the consent flags and dialog, error-message lookup, and S2Log's level filter
 * and line splitting. setUp resets the SDK core and listener and works on the application context.
 * Every call here accepts that context except showConsentDialog, which needs an activity.
 */
package s2.adapi.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static s2.adapi.sdk.offerwall.TestSupport.idle;
import static s2.adapi.sdk.offerwall.TestSupport.initSdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import s2.adapi.sdk.offerwall.impl.SdkCore;
import s2.adapi.sdk.offerwall.impl.Utils;

@RunWith(RobolectricTestRunner.class)
public class S2OfferwallTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSdk();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initSdkWithStoredAppIdKeepsTheCoreOnASecondCall() throws Exception {
        assertFalse(S2Offerwall.isInitialized());
        S2Offerwall.setAppId(context, "app-1");

        assertTrue(initSdk(context));
        assertTrue(S2Offerwall.isInitialized());
        assertNull(S2Offerwall.getADID()); // no Play services app on this device
        SdkCore core = S2Offerwall.getCoreInstance();
        assertTrue(S2Offerwall.getOfferwallUrl(context, "reward", false).contains("?app_id=app-1&"));

        assertTrue(initSdk(context));
        // A second initSdk succeeds and keeps the same SdkCore instead of building a new one.
        assertSame(core, S2Offerwall.getCoreInstance());
    }

    @Test
    public void initSdkReadsTheManifestAppIdAndFailsWithout() throws Exception {
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // A null meta-data bundle and a bundle without s2_app_id both make initSdk report failure
        // and leave the SDK uninitialised.
        app.applicationInfo.metaData = null;
        assertFalse(initSdk(context));
        app.applicationInfo.metaData = new Bundle();
        assertFalse(initSdk(context));
        assertFalse(S2Offerwall.isInitialized());

        app.applicationInfo.metaData.putString("s2_app_id", "meta-app");
        assertTrue(initSdk(context));
        // The manifest value becomes the app id that getAppId returns.
        assertEquals("meta-app", S2Offerwall.getAppId(context));
    }

    @Test
    public void setAppIdIsStoredAndUsedByTheCore() throws Exception {
        S2Offerwall.setAppId(context, "app-1");
        initSdk(context);
        S2Offerwall.setAppId(context, "app-2");

        assertEquals("app-2", S2Offerwall.getAppId(context));
        // The running core picks up the new id at once: the next URL carries app-2 without a
        // second initSdk.
        assertTrue(S2Offerwall.getOfferwallUrl(context, "reward", false).contains("?app_id=app-2&"));
    }

    @Test
    public void userNamesAreStoredAndReset() {
        S2Offerwall.setUserName(context, "user-1", "홍길동");
        assertEquals("user-1", S2Offerwall.getUserName(context));
        assertEquals("홍길동", S2Offerwall.getUserDisplayName(context));

        S2Offerwall.setUserName(context, "user-2");
        // The one-argument form clears the display name, which then reads as an empty string, not
        // null.
        assertEquals("", S2Offerwall.getUserDisplayName(context));

        S2Offerwall.resetUserName(context);
        // After the reset, the user name reads as an empty string too.
        assertEquals("", S2Offerwall.getUserName(context));
    }

    @Test
    public void consentIsRequiredUntilAgreedOrSkipped() {
        assertTrue(S2Offerwall.isConsentDialogRequired(context));
        assertFalse(S2Offerwall.isConsentAgreed(context));
        // Consent is required while the dialog is required and no agreement is stored; by default
        // the dialog is required and no agreement is stored.
        assertTrue(S2Offerwall.isConsentRequired(context));

        S2Offerwall.setConsentAgreed(context, true);
        assertFalse(S2Offerwall.isConsentRequired(context));

        S2Offerwall.setConsentAgreed(context, false);
        S2Offerwall.setConsentDialogRequired(context, false);
        assertFalse(S2Offerwall.isConsentDialogRequired(context));
        // Switching the dialog off removes the requirement even though consent was never agreed.
        assertFalse(S2Offerwall.isConsentRequired(context));
    }

    @Test
    public void consentDialogDenyThenAgree() {
        Activity activity = TestSupport.appActivity();
        List<String> ran = new ArrayList<>();

        S2Offerwall.showConsentDialog(activity, () -> ran.add("agree"), () -> ran.add("deny"));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.consentDeny).performClick();
        assertFalse(dialog.isShowing());
        // Deny closes the dialog, stores no agreement and runs only the deny action.
        assertFalse(S2Offerwall.isConsentAgreed(context));

        S2Offerwall.showConsentDialog(activity, () -> ran.add("agree"), () -> ran.add("deny"));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.consentAgree).performClick();
        assertTrue(S2Offerwall.isConsentAgreed(context));
        assertEquals(List.of("deny", "agree"), ran);

        // Once agreed, no dialog: runOnAgree runs at once.
        S2Offerwall.showConsentDialog(activity, () -> ran.add("agree"), () -> ran.add("deny"));
        idle();
        assertEquals(List.of("deny", "agree", "agree"), ran);
    }

    @Test
    public void errorMessagesForListedAndOtherCodes() {
        assertEquals(context.getString(R.string.no_adv), Utils.getErrorMessage(context, 10013));
        // A code with its own message, 10013, maps to that text alone; a code without one, 10902,
        // gets the generic system_error text with the code in brackets.
        assertEquals(context.getString(R.string.system_error) + " [10902]", Utils.getErrorMessage(context, 10902));
    }

    @Test
    public void logLevelsAndLongTextInThousandCharacterLines() {
        S2Log.setLogLevel(S2Log.ERROR);
        S2Log.i("hidden");
        S2Log.e("shown");
        S2Log.setLogLevel(S2Log.DEBUG);
        S2Log.d("debug");
        S2Log.setLogLevel(S2Log.INFO);
        S2Log.d("hidden");
        // At ERROR only e() is written, and at INFO d() is dropped, so just two messages reach the
        // tag.
        assertEquals(List.of("shown", "debug"), messages());
        ShadowLog.clear();

        S2Log.print("a".repeat(2000));
        S2Log.print("b".repeat(2500));
        List<String> lines = messages();
        // print splits text into lines of at most 1000 characters: 2000 characters give two full
        // lines, and 2500 give 1000, 1000 and 500, five lines in all, the last at index 4.
        assertEquals(5, lines.size());
        assertEquals("a".repeat(1000), lines.get(1));
        assertEquals("b".repeat(500), lines.get(4));
    }

    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Only entries under S2Log.TAG count, so log lines from Android or Robolectric do not
        // disturb the counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(S2Log.TAG)) out.add(item.msg);
        return out;
    }
}
