/*
 * Builds request URLs for the offerwall server and makes blocking GET calls against it. Every URL
 * starts from an endpoint path and passes through addUrlParams, which appends app and device
 * fields read from the shared SdkCore. Most URLs then pass through addUserName, which appends the
 * publisher's user name and display name, and the caller adds its own parameters such as embed_yn
 * or adv_id. Request methods return the response body as a string or JSONObject. When the core is
 * missing, the placement is refused or the request fails, they return a small JSON object holding
 * only ret_cd. Max point data is cached in preferences for one hour.
 */
package s2.adapi.sdk.offerwall.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import s2.adapi.sdk.offerwall.S2Log;
import s2.adapi.sdk.offerwall.S2Offerwall;

public class SdkApi {

    private static final String OFFERWALL_DOMAIN_TEST = "https://adm.adserver.example/adm";
    private static final String OFFERWALL_DOMAIN_LIVE = "https://ads.adserver.example/api";
    /**
     * The debug flag chooses the test or the live base once, at class load, and every endpoint
     * below inherits that choice.
     */
    private static final String OFFERWALL_DOMAIN = Constants.IS_DEBUG ? OFFERWALL_DOMAIN_TEST : OFFERWALL_DOMAIN_LIVE;
    private static final String OFFERWALL_URL = OFFERWALL_DOMAIN + "/main/offerwall/reqlist";
    private static final String MAINWALL_URL = OFFERWALL_DOMAIN + "/main/offerwall/reqmain";
    private static final String AD_DETAIL_URL = OFFERWALL_DOMAIN + "/main/offerwall/reqinfo";
    private static final String OFFERWALL_JSON_URL = OFFERWALL_DOMAIN + "/main/publisher/adlist";
    private static final String AD_JOIN_REQUEST_URL = OFFERWALL_DOMAIN + "/main/publisher/adjoin";
    private static final String MAX_POINT_REQUEST_URL = OFFERWALL_DOMAIN + "/main/publisher/maxpnt";
    /**
     * Source of every query field. When it is null, public methods return null or a ret_cd error
     * instead of building a URL, because addUrlParams dereferences it.
     */
    private SdkCore sdkCore = null;
    /**
     * 60 * 60 * 1000 milliseconds, the lifetime of cached max point data.
     */
    private static final long ONE_HOUR = 3600000L;

    public SdkApi(SdkCore core) {
        sdkCore = core;
    }

    /**
     * MAIN goes to the main-wall endpoint without plcmt_nm; other placements go to the list
     * endpoint. The popup marker is appended after the user parameters.
     */
    public String getOfferwallUrl(Context context, String placement, boolean popup) {
        if (sdkCore == null) return null;
        String url = getOfferwallUrl(placement);
        return addUserName(context, url) + (popup ? "&embed_yn=P" : "");
    }

    /**
     * The embed_yn=S marker and the ad id are appended last, after the shared and user parameters.
     */
    public String getAdDetailUrl(Context context, String placement, long advId) {
        if (sdkCore == null) return null;
        String url = getAdDetailUrl(placement);
        return addUserName(context, url) + "&embed_yn=S&adv_id=" + advId;
    }

    /**
     * The cache is checked before the core, so cached data is served even without a core. For
     * example, data saved at time T is reused for a call at T+59 min and refetched at T+61 min.
     */
    public String requestMaxPointData(Context context) {
        final SharedPreferences pref = Constants.getPreferences(context);
        String cachedJson = pref.getString("max_point_data", "");
        long cachedMillis = pref.getLong("max_point_millis", 0);
        if (!cachedJson.isEmpty() && cachedMillis > System.currentTimeMillis() - ONE_HOUR) {
            // use cached max point data
            S2Log.d("use cached max point data.");
            return cachedJson;
        }

        if (sdkCore == null) return "{\"ret_cd\":10901}";

        String requestUrl = getMaxPointRequestUrl();
        String dataString = requestHttp(requestUrl);

        // Only non-null responses are cached. A failure returns 10903 and leaves the previous
        // cache entry untouched.
        if (dataString == null) {
            return "{\"ret_cd\":10903}";
        } else {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("max_point_data", dataString).apply();
            // The timestamp records fetch time and is what the one-hour check compares against.
            editor.putLong("max_point_millis", System.currentTimeMillis()).apply();
            return dataString;
        }
    }

    public String requestOfferwallData(Context context, String placement, boolean isEmbedded) {
        if (sdkCore == null) return "{\"ret_cd\":10901}";
        // The MAIN placement is not served as JSON here; it is only reachable as a page URL
        // through getOfferwallUrl.
        if (S2Offerwall.MAIN.equals(placement)) return "{\"ret_cd\":10902}";

        String requestUrl = getOfferwallJsonUrl(placement);
        requestUrl = addUserName(context, requestUrl) + (isEmbedded ? "&embed_yn=Y" : "");
        // Logged only in debug builds, since the URL carries device identifiers and user names.
        if (Constants.IS_DEBUG) S2Log.d("requestUrl: " + requestUrl);

        String dataString = requestHttp(requestUrl);
        return dataString == null ? "{\"ret_cd\":10903}" : dataString;
    }

    /**
     * Works like requestOfferwallData, but the result is parsed. A transport failure and an
     * unparsable body both end up as 10903, because requestJson returns null for either.
     */
    public JSONObject requestAdJoin(Context context, String placement, long advId) {
        if (sdkCore == null) return makeErrorJson(10901);

        String requestUrl = getAdJoinRequestUrl(placement);
        requestUrl = addUserName(context, requestUrl) + "&adv_id=" + advId;

        JSONObject json = requestJson(requestUrl);
        return json == null ? makeErrorJson(10903) : json;
    }


    /**
     * Synchronous. It must run off the Android main thread. Lines are concatenated without
     * separators, which keeps JSON intact. Any exception returns null, including HTTP error
     * statuses where getInputStream throws.
     */
    public String requestHttp(String requestUrl) {
        try {
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String inputLine;
            StringBuilder content = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            conn.disconnect();
            return content.toString();

        } catch (Exception e) {
            S2Log.e("Error fetching offerwall json data", e);
            return null;
        }
    }

    /**
     * Produces {"ret_cd": code}. A put with an int key and value does not fail in practice, so the
     * catch only keeps the checked exception from propagating.
     */
    private JSONObject makeErrorJson(int errorCode) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ret_cd", errorCode);
        } catch (Exception e) {
            // DO NOTHING
        }
        return jsonObj;
    }

    /**
     * Returns null both for network failure and for invalid JSON, so callers cannot tell the two
     * apart.
     */
    public JSONObject requestJson(String requestUrl) {
        String dataString = requestHttp(requestUrl);

        if (dataString == null) {
            return null;
        } else {
            try {
                return new JSONObject(dataString);
            } catch (Exception e) {
                S2Log.e("Error parsing offerwall json data", e);
                return null;
            }
        }
    }

    /**
     * Starts each parameter with "&" because addUrlParams has already opened the query with "?".
     * Empty names are skipped and values are URL-encoded. The getters must not return null, since
     * isEmpty is called on them directly.
     */
    private String addUserName(Context context, String url) {
        String pubUserName = S2Offerwall.getUserName(context);
        if (!pubUserName.isEmpty()) {
            url = url + "&pub_user_nm=" + Utils.urlEncode(pubUserName);
        }

        String pubUserDisp = S2Offerwall.getUserDisplayName(context);
        if (!pubUserDisp.isEmpty()) {
            url = url + "&pub_user_dm=" + Utils.urlEncode(pubUserDisp);
        }
        return url;
    }

    private String getOfferwallJsonUrl(String placement) {
        return addUrlParams(OFFERWALL_JSON_URL, placement);
    }

    private String getOfferwallUrl(String placement) {
        if (S2Offerwall.MAIN.equals(placement)) {
            return addUrlParams(MAINWALL_URL, null);
        } else {
            return addUrlParams(OFFERWALL_URL, placement);
        }
    }

    private String getAdDetailUrl(String placement) {
        return addUrlParams(AD_DETAIL_URL, placement);
    }

    private String getAdJoinRequestUrl(String placement) {
        return addUrlParams(AD_JOIN_REQUEST_URL, placement);
    }

    private String getMaxPointRequestUrl() {
        return addUrlParams(MAX_POINT_REQUEST_URL, null);
    }

    /**
     * Opens the query with ?app_id=. Fields that are null are skipped, and apart from placement
     * the values are appended unencoded. Example: appId "A1" with only adid "X" set gives
     * ...?app_id=A1&adid=X&ph_os=Android&sdk_ver=1.0.33.
     */
    private String addUrlParams(String url, String placement) {
        url = url + "?app_id=" + sdkCore.appId;

        if (sdkCore.adid != null) url = url + "&adid=" + sdkCore.adid;
        if (sdkCore.asid != null) url = url + "&asid=" + sdkCore.asid;
        if (sdkCore.packageName != null)
            url = url + "&app_pkg=" + sdkCore.packageName;
        if (sdkCore.appVersion != null)
            url = url + "&app_ver=" + sdkCore.appVersion;
        if (sdkCore.installMarket != null)
            url = url + "&inst_mkt=" + sdkCore.installMarket;
        if (sdkCore.deviceModel != null)
            url = url + "&ph_mdl=" + sdkCore.deviceModel;
        if (sdkCore.osVersion != null)
            url = url + "&os_ver=" + sdkCore.osVersion;
        if (sdkCore.deviceLang != null)
            url = url + "&ph_lang=" + sdkCore.deviceLang;
        if (sdkCore.countryCode != null)
            url = url + "&cntry_cd=" + sdkCore.countryCode;

        url = url + "&ph_os=" + sdkCore.deviceOs;
        url = url + "&sdk_ver=" + "1.0.33";

        if (Constants.IS_DEBUG) url = url + "&debug=Y";

        // Callers pass a null placement for the main wall and for max point, which leaves out
        // plcmt_nm.
        if (placement != null)
            url = url + "&plcmt_nm=" + Utils.urlEncode(placement);

        return url;
    }
}
