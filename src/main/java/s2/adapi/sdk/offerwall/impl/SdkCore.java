/*
 * Holds the app and device fields that SdkApi puts into every request, filled once when
 * getInstance runs initInstance. Init reads the package name, version and installer, then resolves
 * the app id from preferences or manifest meta-data, and fails without one. It next loads the
 * cached app set id and starts an asynchronous refresh of it. It reads the advertising id
 * synchronously and captures device model, OS version and locale. It also exposes LiveData for a
 * set of activity keys and for the current user name.
 */
package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import s2.adapi.sdk.offerwall.S2Log;

public class SdkCore {

    private static final String META_S2_APP_ID = "s2_app_id";

    /**
     * These fields are package-private so SdkApi can read them directly. A null leaves the
     * parameter out of the query, while deviceOs has a default and is always sent.
     */
    String packageName = null;
    String appVersion = null;
    String installMarket = null;
    String appId = null;
    /**
     * Set only when limit-ad-tracking is off; otherwise it keeps its previous value.
     */
    String adid = null;
    /**
     * Starts from the cached preference value, possibly an empty string rather than null. It is
     * replaced whenever the App Set request succeeds, which can happen after init returns.
     */
    String asid = null;
    String deviceModel = null;
    String deviceOs = "Android";
    String osVersion = null;
    String osVersionCode = null;
    String deviceLang = null;
    String countryCode = null;
    private MutableLiveData<String> pubUserName;

    /**
     * Returns null when init fails, for example when there is no app id. SdkApi then answers with
     * ret_cd 10901.
     */
    public static SdkCore getInstance(Context context) {
        SdkCore sdkCore = new SdkCore();
        return sdkCore.initInstance(context) ? sdkCore : null;
    }

    /**
     * Every change publishes a new set rather than mutating the old one, so observers receive a
     * distinct value. LiveData requires setValue to run on the main thread.
     */
    private final MutableLiveData<Set<String>> activityKeys = new MutableLiveData<>(new HashSet<>());

    public LiveData<Set<String>> getActivityKeys() {
        return activityKeys;
    }

    /**
     * Copy-on-write; adding a key already present still publishes a new, equal set.
     */
    public void addActivityKey(String key) {
        Set<String> current = activityKeys.getValue();
        if (current == null) {
            activityKeys.setValue(new HashSet<>());
        }
        Set<String> newSet = new HashSet<>(activityKeys.getValue());
        newSet.add(key);
        activityKeys.setValue(newSet);
    }

    /**
     * Does nothing when no set exists; removing an absent key still publishes a copy.
     */
    public void removeActivityKey(String key) {
        Set<String> current = activityKeys.getValue();
        if (current == null) {
            return;
        }
        Set<String> newSet = new HashSet<>(activityKeys.getValue());
        newSet.remove(key);
        activityKeys.setValue(newSet);
    }

    /**
     * Created on first call and reused afterwards, so every caller shares one LiveData.
     */
    public MutableLiveData<String> getCurrentUserName() {
        if (pubUserName == null) {
            pubUserName = new MutableLiveData<>();
        }
        return pubUserName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getADID() {
        return adid;
    }


    /**
     * The app id comes from preferences first and from manifest meta-data second, and is then
     * saved. For example, on first launch with empty preferences and meta-data "X", "X" is stored,
     * and later launches read "X" from preferences without consulting the manifest.
     */
    private boolean initInstance(Context context) {
        packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionName;
            installMarket = packageManager.getInstallerPackageName(packageName);

            appId = Constants.getPreferences(context).getString("app_id", "");
            if (Utils.isEmpty(appId) ) {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    appId = metaData.getString(META_S2_APP_ID);
                    Constants.getPreferences(context).edit().putString("app_id", appId).apply();
                }
            }
            // Init fails when appId is null or empty at this point.
            if (Utils.isEmpty(appId)) {
                S2Log.e("## Init failed. No <meta-data android:name=\"s2_app_id\" android:value=\"YOUR_VALUE\"/> in AndroidManifest.xml.");
                return false;
            } else {
                S2Log.e("## s2_app_id = " + appId);
            }
        } catch (Exception e) {
            S2Log.e("init error.", e);
            return false;
        }

        asid = Constants.getPreferences(context).getString("asid", "");
        // The listener fires later, on success only. It writes the preference only when the
        // fetched id differs, and requests built before then use the cached value.
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();
        task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info) {
                String fetchedASID = info.getId();
                if (!asid.equals(fetchedASID)) {
                    asid = fetchedASID;
                    SharedPreferences pref = Constants.getPreferences(context);
                    pref.edit().putString("asid", asid).apply();
                }
                S2Log.d("## ASID = " + asid);
            }
        });

        // This blocks while asking the ads service. A failure is logged and does not fail init.
        updateAdid(context);

        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        osVersionCode = String.valueOf(Build.VERSION.SDK_INT);
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // Keeps at most the first two characters of the language code.
        deviceLang = TextUtils.substring(locale.getLanguage(), 0, 2);
        countryCode = locale.getCountry();
        S2Log.d("## " + deviceModel + " , " + osVersion + " , " + osVersionCode);
        return true;
    }


    /**
     * Can be called again later to refresh the id. When tracking is limited, adid is left as it
     * was rather than cleared.
     */
    public void updateAdid(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (!adInfo.isLimitAdTrackingEnabled()) {
                adid = adInfo.getId();
                S2Log.d("## ADID = " + adid);
            }
        } catch (Exception e) {
            S2Log.e("## failed to get ADID.", e);
        }

    }


}
