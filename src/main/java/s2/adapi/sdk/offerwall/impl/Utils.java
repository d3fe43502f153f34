/*
 * Static helpers for the offerwall SDK: package checks and app launch, dotted-path lookup in JSON,
 * mapping ret_cd codes to localized messages, URL encoding, and UI actions. The UI actions open
 * the detail screen, open a URL in a viewer and show alert dialogs. They reach the main thread
 * before starting activities or showing dialogs, through runOnUiThread or a main-looper Handler.
 * The numeric showErrorAlert resolves its text through getErrorMessage and delegates to the string
 * overload.
 */
package s2.adapi.sdk.offerwall.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import s2.adapi.sdk.offerwall.R;
import s2.adapi.sdk.offerwall.S2Log;
import s2.adapi.sdk.offerwall.S2OfferwallActivity;

public class Utils {


    /**
     * True only if the package is installed and, when market is non-null, its installer equals
     * market or market is "*". A null market skips the installer check. For example, "*" with a
     * sideloaded app whose installer is null returns false.
     */
    public static boolean isInstalled(Context context, String pkg, String market) {
        if (pkg == null || pkg.isEmpty()) return false;

        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return false;
        }

        if (market != null) {
            String pkgMarket = pm.getInstallerPackageName(pkg);
            if (pkgMarket == null || pkgMarket.isEmpty()) return false;

            if (!(market.equals("*") || market.equals(pkgMarket))) {
                return false;
            }
        }

        return true;

    }


    /**
     * NEW_TASK lets a non-Activity context start the app. Returns false when the package has no
     * launch intent or startActivity throws.
     */
    public static boolean launchApp(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        Intent startIntent = pm.getLaunchIntentForPackage(pkg);
        if (startIntent != null) {
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(startIntent);
                return true;
            } catch (Exception e) {
                S2Log.e("launchApp error. " + pkg, e);
            }
        } else {
            S2Log.e("launchApp failed. " + pkg + " not found.");
        }
        return false;

    }

    public static boolean isEmpty(String str) {
        if (str == null || str.isEmpty()) return true;
        return false;
    }


    /**
     * Walks a dot-separated path, where "name[i]" reads a key and then an array index. Example:
     * "data.list[1].title" on {"data":{"list":[{},{"title":"T"}]}} gives "T". A segment like "[2]"
     * indexes the current value directly when it is already an array. A missing key, out-of-range
     * index or type mismatch returns null. A non-numeric index throws NumberFormatException.
     */
    public static Object getByPath(JSONObject json, String fullKey) {
        String[] elements = fullKey.split("\\.");
        Object value = json;
        for (String element : elements) {
            if (value == null) return null;
            if (element.contains("[") && element.contains("]")) {
                // array
                String key = element.substring(0, element.indexOf('['));
                int index = Integer.parseInt(element.substring(element.indexOf('[') + 1, element.indexOf(']')));
                if (value instanceof JSONObject) {
                    value = ((JSONObject) value).opt(key);
                }
                if (!(value instanceof JSONArray)) return null;
                value = ((JSONArray) value).opt(index);

            } else {
                if (!(value instanceof JSONObject)) return null;
                value = ((JSONObject) value).opt(element);
            }

        }
        return value;
    }

    /**
     * The listed codes get their own strings. Any other code uses system_error with the code in
     * brackets, e.g. 12345 becomes the system_error text followed by " [12345]".
     */
    public static String getErrorMessage(Context context, int errorCode) {
        int resId;
        String addErrorCode = null;
        switch (errorCode) {
            case 10901:
                resId = R.string.sdk_not_init;
                break;
            case 10013:
                resId = R.string.no_adv;
                break;
            case 10903:
                resId = R.string.network_error;
                break;
            case 10019:
                resId = R.string.already_paid;
                break;
            case 10113:
                resId = R.string.no_adid;
                break;
            default:
                resId = R.string.system_error;
                addErrorCode = errorCode + "";
                break;
        }
        if (addErrorCode != null) {
            return (context.getString(resId) + " [" + addErrorCode + "]");
        } else {
            return (context.getString(resId));
        }
    }

    /**
     * Form encoding, so a space becomes "+". On failure the raw value is returned.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Starts S2OfferwallActivity with the URL and present type "P". It slides in from the bottom,
     * and exit animation 0 keeps the current screen still.
     */
    public static void showDetailActivity(Activity activity, String url) {
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, S2OfferwallActivity.class);
            intent.putExtra("url_to_load", url);
            intent.putExtra("present_type", "P");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
        });
    }

    /**
     * NEW_TASK is required when starting an activity from a non-Activity context.
     */
    public static void openUrl(Context context, String url) {
        Runnable runnable = () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        };

        // Runs immediately on the main thread; otherwise it posts through the activity or a
        // main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(runnable);
            } else {
                // handle non-activity context
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps. ok runs only on the positive button,
     * and cancel simply closes the dialog.
     */
    public static void showLoginRequestedAlert(Activity activity, Runnable ok) {
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            AlertDialog alertDialog = builder.setMessage(R.string.login_requested)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (ok != null) ok.run();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        });
    }

    /**
     * Converts the code to text on the calling thread, then shows it on the UI thread.
     */
    public static void showErrorAlert(Activity activity, int retCode) {
        String message = Utils.getErrorMessage(activity, retCode);
        showErrorAlert(activity, message);
    }

    /**
     * Non-cancelable, so only the OK button closes it, and no action follows.
     */
    public static void showErrorAlert(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create();
            alertDialog.show();
        });

    }
}
