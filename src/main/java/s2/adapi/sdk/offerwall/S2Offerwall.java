/*
 * Public static entry point of the offerwall SDK. initSdk builds the shared SdkCore on a
 * background thread and stores it in a volatile field. Later calls such as requestOfferwallData,
 * getOfferwallUrl and openAdItem wrap that core in a new SdkApi each time. User name, display
 * name, app id and consent choices live in the SDK's SharedPreferences and are read back on every
 * call instead of being cached. Opening the offerwall passes the consent check first and then
 * starts S2OfferwallActivity on the UI thread, while closing is delegated to OfferwallManager's
 * activity stack.
 */
package s2.adapi.sdk.offerwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;

import s2.adapi.sdk.offerwall.impl.Constants;
import s2.adapi.sdk.offerwall.impl.SdkApi;
import s2.adapi.sdk.offerwall.impl.SdkCore;
import s2.adapi.sdk.offerwall.impl.Utils;

public class S2Offerwall {

    /**
     * Null until initSdk's background thread assigns it; volatile so that other threads see the
     * assignment once it is made.
     */
    private static volatile SdkCore coreInstance = null;

    static SdkCore getCoreInstance() {
        return coreInstance;
    }

    /**
     * Builds a fresh SdkApi around whatever core is current on each call, as the request methods
     * below also do.
     */
    static String getOfferwallUrl(Context context, String placementName, boolean flagPopup) {
        SdkApi api = new SdkApi(coreInstance);
        return api.getOfferwallUrl(context, placementName, flagPopup);
    }

    /**
     * 오퍼월 데이터를 서버에 요청합니다.
     *
     * @param context       context
     * @param placementName placement name
     * @param isEmbedded    if true, embedded
     * @return offerwall data in JSON string
     */
    public static String requestOfferwallData(Context context, String placementName, boolean isEmbedded) {
        // No thread is started here, so the request runs on the caller's thread and its result is
        // returned as is.
        SdkApi api = new SdkApi(coreInstance);
        return api.requestOfferwallData(context, placementName, isEmbedded);
    }

    /**
     * 오퍼월에 등록된 최대 포인트 데이터를 서버에 요청합니다.
     *
     * @param context context
     * @return value in JSON string
     */
    public static String requestMaxPointData(Context context) {
        SdkApi api = new SdkApi(coreInstance);
        return api.requestMaxPointData(context);
    }

    /**
     * Advertising ID
     */
    public static String getADID() {
        // Returns null until initSdk has created the core.
        if (coreInstance == null) return null;
        return coreInstance.getADID();
    }

    // Event listener
    static EventListener eventListener = null;

    /**
     * Callbacks supplied by the host app through setEventListener. openAdItem calls
     * onLoginRequested with "sdk" when no user name is stored, and no callback runs while no
     * listener is set.
     */
    public interface EventListener {
        void onLoginRequested(String placementName);
        void onCloseRequested(String placementName);
        void onPermissionRequested(String placementName);
    }

    public static void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public static void setUserName(Context context, String userName) {
        setUserName(context, userName, "");
    }

    /**
     * Stores both names. Once the SDK is initialized, it also posts the user name to the core's
     * current-user value so the change reaches the core without reinitializing. An empty name is
     * what openAdItem treats as not logged in.
     */
    public static void setUserName(Context context, String userName, String displayName) {
        SharedPreferences prefs = Constants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_nm", userName).apply();
        editor.putString("disp_nm", displayName).apply();

        if (coreInstance != null) {
            coreInstance.getCurrentUserName().postValue(userName);
        }
    }

    /**
     * Clearing both names to empty strings makes getUserName return "", which openAdItem treats as
     * logged out.
     */
    public static void resetUserName(Context context) {
        setUserName(context, "", "");
    }

    public static String getUserName(Context context) {
        SharedPreferences prefs = Constants.getPreferences(context);
        return prefs.getString("user_nm", ""); //$NON-NLS-1$
    }

    public static String getUserDisplayName(Context context) {
        SharedPreferences prefs = Constants.getPreferences(context);
        return prefs.getString("disp_nm", ""); //$NON-NLS-1$
    }

    /**
     * Persists the id and also pushes it into an existing core, so a change takes effect without
     * another initSdk.
     */
    public static void setAppId(Context context, String appId) {
        SharedPreferences prefs = Constants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_id", appId).apply();

        if (coreInstance != null) {
            coreInstance.setAppId(appId);
        }
    }

    public static String getAppId(Context context) {
        SharedPreferences prefs = Constants.getPreferences(context);
        return prefs.getString("app_id", ""); //$NON-NLS-1$
    }

    /**
     * The stored key holds the inverse of the flag: true writes "N" to consent_skip and false
     * writes "Y".
     */
    public static void setConsentDialogRequired(Context context, boolean flag) {
        SharedPreferences prefs = Constants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("consent_skip", flag ? "N" : "Y").apply();
    }

    /**
     * An absent key defaults to "N", so the dialog is required until the app turns it off.
     */
    public static boolean isConsentDialogRequired(Context context) {
        SharedPreferences prefs = Constants.getPreferences(context);
        return "N".equals(prefs.getString("consent_skip", "N"));
    }

    public static void setConsentAgreed(Context context, boolean flag) {
        SharedPreferences prefs = Constants.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("consent_yn", flag ? "Y" : "N").apply();
    }

    /**
     * Reads as not agreed when nothing has been stored.
     */
    public static boolean isConsentAgreed(Context context) {
        SharedPreferences prefs = Constants.getPreferences(context);
        return "Y".equals(prefs.getString("consent_yn", "N"));
    }

    /**
     * On a fresh install both keys read "N", so this returns true. After agreeing, consent_yn is
     * "Y" and it returns false. It also returns false after setConsentDialogRequired(false).
     */
    public static boolean isConsentRequired(Context context) {
        return isConsentDialogRequired(context) && !isConsentAgreed(context);
    }

    /**
     * Finishes the most recently registered offerwall activity, while closeAll finishes every
     * registered one.
     */
    public static void closeTop() {
        OfferwallManager.getInstance().closeTopActivity();
    }

    public static void closeAll() {
        OfferwallManager.getInstance().closeAllActivities();
    }

    public static final String MAIN = "main";

    public static void startActivity(Activity activity, String placementName) {
        startActivity(activity, placementName, false);
    }

    /**
     * When consent is still needed, the offerwall starts only after the user taps agree. Denying
     * starts nothing, because this path passes no deny action.
     */
    public static void startActivity(Activity activity, String placementName, boolean flagPopup) {
        if (isConsentRequired(activity)) {
            showConsentDialog(activity, () -> startActivityInternal(activity, placementName, flagPopup));
        } else {
            startActivityInternal(activity, placementName, flagPopup);
        }
    }

    /**
     * placement_nm is left out for a null placement. present_type "P" marks popup presentation,
     * which also slides the new screen in from the bottom.
     */
    private static void startActivityInternal(Activity activity, String placementName, boolean flagPopup) {
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, S2OfferwallActivity.class);

            if (placementName != null) {
                intent.putExtra("placement_nm", placementName); //$NON-NLS-1$
            }

            if (flagPopup) {
                intent.putExtra("present_type", "P");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
            } else {
                activity.startActivity(intent);
            }
        });
    }

    public static int backgroundColor = 0;

    /**
     * 오퍼월에서 특정 광고아이템을 오픈합니다.
     *
     * @param activity      activity
     * @param advId         ADV_ID 값
     * @param fromDetail    detail로 이동 (true) / Join 요청 및 바로 이동 (false)
     * @param placementName placement name
     */
    public static void openAdItem(Activity activity, long advId, boolean fromDetail, String placementName) {
        // Without an initialized core, error 10901 is shown and no request is made.
        if (coreInstance == null) {
            S2Log.e("SDK not initialized.");
            Utils.showErrorAlert(activity, 10901);
            return;
        }
        if (fromDetail) {
            //Detail Activity
            SdkApi api = new SdkApi(coreInstance);
            String url = api.getAdDetailUrl(activity, placementName, advId);
            Utils.showDetailActivity(activity, url);
        } else {
            // The direct-join path needs a stored user name. Without one, the app is asked to log
            // in through the listener instead.
            String userNm = getUserName(activity);

            if (Utils.isEmpty(userNm)) {
                //로그인 안되었을 때
                Utils.showLoginRequestedAlert(activity, () -> {
                    if (eventListener != null) {
                        eventListener.onLoginRequested("sdk");
                    }
                });
            } else {
                //즉시 Join 요청 후 URL Open.
                Thread t = new Thread(() -> {
                    // The join request and the URL or error handling that follows it run on this
                    // new thread, not on the caller's thread.
                    SdkApi api = new SdkApi(coreInstance);
                    JSONObject result = api.requestAdJoin(activity, placementName, advId);
                    // Falls back to 10999 when the response carries no ret_cd, so the error alert
                    // still has a code to show.
                    int retCd = result.optInt("ret_cd", 10999);
                    // Reads adv_url from the first element of ret_list. A missing list or field
                    // yields null, which leads to the error alert with retCd.
                    String advUrl = (String) Utils.getByPath(result, "ret_list[0].adv_url");
                    if (advUrl != null) {
                        Utils.openUrl(activity, advUrl);
                    }
                    else {
                        //참여 URL이 없으면 결과 코드로 에러 표시
                        Utils.showErrorAlert(activity, retCd);
                    }
                });
                t.start();
            }
        }
    }

    public interface InitializeListener {
        void onSuccess();

        void onFailure();
    }

    public static void initSdk(Context context) {
        initSdk(context, null);
    }

    public static boolean isInitialized() {
        return coreInstance != null;
    }

    /**
     * The work runs on a new thread, so listener callbacks arrive on that thread and not on the
     * caller's. A repeat call keeps the existing core, only refreshes its ADID and reports
     * success. onFailure fires only when SdkCore.getInstance returns null.
     */
    public static void initSdk(Context context, InitializeListener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (coreInstance != null) {
                    //이미 SDK가 생성된 상태. 다시 생성하지 않고 ADID만 갱신
                    coreInstance.updateAdid(context);
                    if (listener != null) listener.onSuccess();
                } else {
                    //SDK 초기화되지 않은 상태, 초기화.
                    coreInstance = SdkCore.getInstance(context);
                    if (coreInstance != null) {
                        if (listener != null) listener.onSuccess();
                    } else {
                        if (listener != null) listener.onFailure();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * The overloads without ids use the SDK's default layout with its consentAgree and consentDeny
     * buttons. The overloads without runOnDeny pass null, so deny only records the choice.
     */
    public static void showConsentDialog(Activity activity, int layoutId, int agreeButtonId, int denyButtonId,
                                         Runnable runOnAgree) {
        showConsentDialog(activity, layoutId, agreeButtonId, denyButtonId, runOnAgree, null);
    }

    public static void showConsentDialog(Activity activity, Runnable runOnAgree, Runnable runOnDeny) {
        showConsentDialog(activity, R.layout.offerwall_consent_dialog, R.id.consentAgree, R.id.consentDeny, runOnAgree, runOnDeny);
    }

    public static void showConsentDialog(Activity activity, Runnable runOnAgree) {
        showConsentDialog(activity, R.layout.offerwall_consent_dialog, R.id.consentAgree, R.id.consentDeny, runOnAgree, null);
    }

    public static void showConsentDialog(Activity activity, int layoutId, int agreeButtonId, int denyButtonId,
                                         Runnable runOnAgree, Runnable runOnDeny) {
        activity.runOnUiThread(() -> {
            // Consent is checked again on the UI thread, so when it is already settled the agree
            // action runs at once and no dialog appears.
            if (!isConsentRequired(activity)) {
                if (runOnAgree != null) runOnAgree.run();
                return;
            }
            View dialogView = LayoutInflater.from(activity).inflate(layoutId, null);

            // Not cancelable, so back presses and outside taps do not close it; the two buttons
            // call dismiss.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();

            // Each button saves the choice before dismissing, so isConsentRequired already
            // reflects it when the follow-up action runs.
            dialogView.findViewById(agreeButtonId).setOnClickListener(v -> {
                S2Offerwall.setConsentAgreed(activity, true);
                dialog.dismiss();
                if (runOnAgree != null) runOnAgree.run();
            });

            dialogView.findViewById(denyButtonId).setOnClickListener(v -> {
                S2Offerwall.setConsentAgreed(activity, false);
                dialog.dismiss();
                if (runOnDeny != null) runOnDeny.run();
            });

            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background leaves only the inflated layout visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // 가로 폭을 좌우 16dp 여백 포함해서 설정
                int horizontalMarginDp = 16;
                float density = activity.getResources().getDisplayMetrics().density;
                // Rounds to the nearest pixel. At density 2.75, 16 × 2.75 + 0.5 = 44.5, which
                // truncates to 44 px, so on a 1080 px wide screen the dialog width becomes 1080 −
                // 88 = 992 px.
                int horizontalMarginPx = (int) (horizontalMarginDp * density + 0.5f); // dp → px 변환

                WindowManager.LayoutParams params = window.getAttributes();
                params.width = displayMetrics.widthPixels - 2 * horizontalMarginPx;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);

                // 중앙 정렬
                window.setGravity(Gravity.CENTER);
            }
        });
    }
}
