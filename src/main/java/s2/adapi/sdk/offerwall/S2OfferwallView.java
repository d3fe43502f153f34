package s2.adapi.sdk.offerwall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Set;
import java.util.UUID;

import s2.adapi.sdk.offerwall.impl.Constants;
import s2.adapi.sdk.offerwall.impl.SdkCore;
import s2.adapi.sdk.offerwall.impl.Utils;

/**
 * 일반적으로 여기에서 사용하게 되는 구현 패턴은 다음과 같다
 *  App - S2OfferwallView (여기에서 URL 로딩하면서, 그 안에서 이벤트 발생) => S2OfferwallActivity 생성
 *      - S2OfferwallView (여기에서 URL 로딩하면서, 그 안에서 이벤트 발생) => S2OfferwallActivity 생성
 *      - S2OfferwallView (여기에서 URL 로딩하면서, 그 안에서 이벤트 발생)
 */
public class S2OfferwallView extends RelativeLayout {
    /**
     * View-level listener. When it is null, close and login requests go to the static
     * S2Offerwall.eventListener instead.
     */
    private S2Offerwall.EventListener eventListener = null;
    private WebView webView = null;
    /**
     * Seeded in init and replaced by onUserNameChanged; sent to the page each time an offerwall
     * page finishes loading.
     */
    private String pubUserName = "";
    private String userDisplayName = "";
    /**
     * Set only in onPageFinished for offerwall URLs and never reset in this class, so later pages
     * keep receiving javascript calls.
     */
    private boolean offerwallLoaded = false;
    /**
     * Random per-view key, passed to the child activity as parent_key and registered in the core's
     * key set. Its removal from that set is how this view learns the child has gone.
     */
    private final String activityKey = UUID.randomUUID().toString();

    // observer 해제를 위해 필드로 보관 (refs. removeActivityKeyObserver)
    private final Observer<String> userNameObserver = userName -> onUserNameChanged(userName);
    /**
     * Both observers are kept as fields so that removeObserver gets the same instance; a fresh
     * lambda would never match and would stay registered.
     */
    private final Observer<Set<String>> activityKeyObserver = keys -> onActivityKeysChanged(keys);

    // 지원하는 URL Path 모음
    private final String[] offerwallPaths = {
            "/offerwall/list",
            "/offerwall/info",
            "/offerwall/help",
            "/offerwall/main",
            "event/page/"
    };

    // 공용변수
    private static final String ERROR_HTML_NOT_INITIALIZED = "<html><body>SDK not initialized</body></html>";

    /**
     * Matched in handleFileChooserActivityResult; results with any other request code are left to
     * the caller.
     */
    private final int FILE_CHOOSER_REQUEST_CODE = 1127;
    /**
     * Non-null while a chooser is open. New chooser requests are refused until the result clears
     * it.
     */
    private ValueCallback<Uri[]> filePathCallbackGlobal = null;

    /**
     * Tolerates a missing core or key LiveData. LiveData ignores removal of an observer it does
     * not hold, so repeated calls are harmless.
     */
    private void removeActivityKeyObserver() {
        SdkCore sdkCore = S2Offerwall.getCoreInstance();
        if (sdkCore != null) {
            LiveData<Set<String>> activityKeys = sdkCore.getActivityKeys();
            if (activityKeys != null) {
                activityKeys.removeObserver(activityKeyObserver);
            }
        }
    }

    private void invokeJavascript_setPubUserName(String userName, String dispName) {
        if (Constants.IS_DEBUG) S2Log.d("#### invoke javascript  " + userName + ", " + dispName + ", " + offerwallLoaded);
        // Before an offerwall page has loaded, nothing is sent. onPageFinished sends the current
        // names later.
        if (webView != null && offerwallLoaded) {
            // Both names are escaped because they are placed inside single-quoted JavaScript
            // literals. For example, O'Neil becomes O\'Neil.
            webView.loadUrl("javascript:S2Offerwall.setPubUserName('" + escapeJs(userName) + "','" + escapeJs(dispName) + "')");
        }
    }

    // JavaScript 문자열 리터럴에 넣기 위해 특수문자를 이스케이프한다
    private String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. A null value stays null, and concatenation then writes the text null
        // between the quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void invokeJavascript_onShow() {
        if (webView != null && offerwallLoaded) {
            // Tells the page it is visible again after the child activity tied to activityKey has
            // closed.
            webView.loadUrl("javascript:S2Sdk.onShow()");
        }
    }

    /**
     * Pay Install 를 실행했을 때 호출하는 메서드
     * @param actionCode
     * @param installCheckKey
     * @param installYn
     */
    private void invokeJavascript_requestInstallPay(String actionCode, String installCheckKey, boolean installYn) {
        if (webView != null && offerwallLoaded) {
            // Example: action A1, key 42, installed gives
            // S2Offerwall.requestInstallPay('A1',42,'Y'). installCheckKey is not quoted, so its
            // text is read as a JavaScript expression.
            String jsCall = String.format("javascript:S2Offerwall.requestInstallPay('%s',%s,'%s')",
                    actionCode, installCheckKey, (installYn ? "Y" : "N"));
            webView.loadUrl(jsCall);
        }
    }

    private void onCloseRequested(@Nullable String pathAndQuery) {
        // The view's own listener takes precedence, and at most one listener is notified. With
        // neither set, the request is dropped.
        if (eventListener != null) {
            eventListener.onCloseRequested(pathAndQuery);
        } else if (S2Offerwall.eventListener != null) {
            S2Offerwall.eventListener.onCloseRequested(pathAndQuery);
        }
    }

    private void onLoginRequested(@Nullable String pathAndQuery) {
        // Same precedence as onCloseRequested.
        if (eventListener != null) {
            eventListener.onLoginRequested(pathAndQuery);
        } else if (S2Offerwall.eventListener != null) {
            S2Offerwall.eventListener.onLoginRequested(pathAndQuery);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        SdkCore sdkCore = S2Offerwall.getCoreInstance();
        if (sdkCore != null) {
            // observeForever is used because a View is not a LifecycleOwner, so it must be removed
            // by hand on detach. LiveData delivers its current value at once, so names refresh on
            // every attach. If the core is null here, name changes are not seen until the next
            // attach.
            sdkCore.getCurrentUserName().observeForever(userNameObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops both observers so the long-lived LiveData holds no reference to a detached view.
        SdkCore sdkCore = S2Offerwall.getCoreInstance();
        if (sdkCore != null) {
            sdkCore.getCurrentUserName().removeObserver(userNameObserver);
        }
        removeActivityKeyObserver();
    }

    /**
     * Inflation constructor; the WebView is built immediately, so load can be called right after
     * inflation.
     */
    public S2OfferwallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Offerwall View 인스턴스를 만든다.
        // Offerwall View 내부에서는 Offerwall URL 을 로딩한다.
        init(context);
    }

    /**
     * 외부에서 오퍼월 화면에서 발생하는 이벤트들을 받으려고 할 때 사용한다
     * @param eventListener {@link S2Offerwall.EventListener} 로 이벤트를 리턴
     */
    public void setEventListener(S2Offerwall.EventListener eventListener) {
        // Takes precedence over the static S2Offerwall.eventListener for close and login requests.
        this.eventListener = eventListener;
    }

    /**
     * 오퍼월 URL 을 로딩한다
     * @param placementName
     */
    public void load(String placementName) {
        // Defaults to the non-popup style.
        load(placementName, false);
    }

    /**
     * 오퍼월 URL 을 로딩한다
     * @param placementName
     * @param isPopupStyle
     */
    public void load(String placementName, boolean isPopupStyle) {
        loadInternal(placementName, isPopupStyle);
    }

    /**
     * 실제 오퍼월 URL 생성해서 호출해줌
     * @param placementName 발급받은 placement name 입력
     * @param isPopupStyle 팝업타입으로 띄울건지 (child offerwall 띄우기위한 스타일)
     */
    private void loadInternal(String placementName, boolean isPopupStyle) {
        // Main thread 에서 돌아야 한다.
        post(() -> {
            String offerwallUrl = S2Offerwall.getOfferwallUrl(getContext(), placementName, isPopupStyle);
            // A null URL shows the inline not-initialized page instead of loading anything.
            if (offerwallUrl == null) {
                webView.loadData(ERROR_HTML_NOT_INITIALIZED, "text/html","utf-8");
            } else {
                // 오퍼월 Url 요청
                webViewLoadUrl(offerwallUrl);
            }
        });
    }

    /**
     * 외부에서 특정 URL 을 로딩할 때 사용한다
     * @param urlToLoad
     */
    /* default */
    void loadUrl(String urlToLoad) {
        // Main thread 에서 돌아야 한다.
        post(() -> webViewLoadUrl(urlToLoad));
    }

    private void webViewLoadUrl(String urlToLoad) {
        if (webView == null) return;

        // The background is set before loading so it matches the requested theme. s2_force_light
        // is checked first, so it wins if both markers appear. With neither marker, the background
        // set in init stays.
        if (urlToLoad.contains("s2_force_light")) {
            webView.setBackgroundColor(Color.WHITE);
        } else if (urlToLoad.contains("s2_force_dark")) {
            webView.setBackgroundColor(Color.BLACK);
        }
        webView.loadUrl(urlToLoad);
    }

    /**
     * WebView 내부 초기화.
     * @param context
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        // This setting is process-wide and affects every WebView in the app, not just this one.
        WebView.setWebContentsDebuggingEnabled(Constants.IS_DEBUG);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(CENTER_IN_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);

        webView = new WebView(context);

        // A value of 0 is treated as unset and leaves the WebView's default background.
        if (S2Offerwall.backgroundColor != 0) webView.setBackgroundColor(S2Offerwall.backgroundColor);
        webView.setPadding(0, 0, 0, 0);
        webView.getSettings().setDomStorageEnabled(true); // Local Storage 지원 여부에 따라서 입력한다
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows enabled, window.open and target=_blank reach onCreateWindow below
        // instead of loading in this WebView.
        webView.getSettings().setSupportMultipleWindows(true); // 이거 해야 Popup 지원이 됨.

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // HTML5 Video 자동 재생 금지 해제
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // No File Access
        webView.getSettings().setAllowFileAccess(false);

        // Allow to support media query.
        webView.getSettings().setUseWideViewPort(true);

        webView.setAccessibilityDelegate(new View.AccessibilityDelegate());

        // Web Chrome Client 설정 : 대부분 alert popup 호출용.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg) {
                // The new window gets a WebView that is never added to the layout. Its first
                // navigation is handed to an external app.
                WebView popupWebView = getWebViewForPopup(view);

                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport)resultMsg.obj;
                // Handing the WebView through the transport and sending the message completes
                // window creation. Returning true tells WebView that a window was supplied.
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // window.close() from the page is reported as a close request with no path.
                onCloseRequested(null);
            }

            @Override
            public boolean onJsAlert(
                    WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the JsResult is always settled by a button
                // press. The page's script stays blocked until then.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> result.confirm())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(
                    WebView view, String url, String message, final JsResult result) {
                // OK confirms and Cancel cancels, giving the page's confirm() true or false.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (Constants.IS_DEBUG) {
                    S2Log.d(consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                }
                // Returning true stops WebView's own console logging; messages are logged only in
                // debug builds.
                return true;
            }

            // 웹 페이지의 파일 선택 요청 처리
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // The picked file reaches the callback later, through
                // handleFileChooserActivityResult.
                return openFileChooserActivity(filePathCallback);
            }
        });

        // Web View Client 설정
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request falls back to WebView's own handling.
                if (request == null) return false;

                Uri requestUrl = request.getUrl();
                String url = requestUrl.toString();
                // Empty strings keep the switch and comparisons below from throwing, since
                // switching on a null String throws NullPointerException.
                String host = nullToEmpty(requestUrl.getHost());
                String path = nullToEmpty(requestUrl.getPath());
                boolean isRedirect = request.isRedirect();

                if (Constants.IS_DEBUG)
                    S2Log.d("#### overrideUrlLoading : " + isRedirect + " : " + url);

                // about:blank always loads in place.
                if (url.equals("about:blank")) {
                    return false;
                }

                // App 설치 등 핸들링
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    if (url.startsWith("intent://")) {
                        try {
                            // Clearing the component and selector and adding BROWSABLE makes the
                            // intent resolve only to activities that accept browsable links, never
                            // to a component named in the URL. A parse failure or a missing
                            // activity returns false.
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }

                    // s2api://host/path 형태로 들어옴
                    if (url.startsWith("s2api://")) {
                        switch (host) {
                            case "close":
                                onCloseRequested(path);
                                break;

                            case "login":
                                onLoginRequested(path);
                                break;

                            case "payinst":
                                // getPath() 는 "/" 로 시작하므로 payinst:// 형태와 같이 앞의 "/" 를 뺀다
                                String[] split = path.replaceFirst("^/", "").split("/");
                                if (split.length > 3) {
                                    final String appPackage = split[0];
                                    final String actionCode = split[1];
                                    final String installCheckKey = split[2];
                                    final String installMarket = split[3];
                                    // The install check runs in a later UI-thread message, and its
                                    // result goes back to the page through requestInstallPay.
                                    post(() -> {
                                        boolean isInstalled = Utils.isInstalled(getContext(), appPackage, installMarket);
                                        invokeJavascript_requestInstallPay(actionCode, installCheckKey, isInstalled);
                                    });
                                }
                                break;

                            case "adid":
                                showAdidAlert(getContext());
                                break;

                            case "open":
                                boolean ret = Utils.launchApp(getContext(), path.replaceFirst("^/", ""));
                                if (!ret) {
                                    Utils.showErrorAlert(getActivity(), "앱을 실행할 수 없습니다.");
                                }
                                break;

                            default:
                                // DO NOTHING
                                break;
                        }
                        // Every s2api URL is consumed, including unknown hosts, so none of them
                        // reach WebView.
                        return true;
                    }

                    // compatibility.
                    if (url.startsWith("close://")) {
                        onCloseRequested(host);
                        return true;
                    }

                    if (url.startsWith("login://")) {
                        onLoginRequested(host);
                        return true;
                    }

                    if (url.startsWith("payinst://")) {
                        String[] split = url.substring(10).split("/");
                        if (split.length > 3) {
                            final String appPackage = split[0];
                            final String actionCode = split[1];
                            final String installCheckKey = split[2];
                            final String installMarket = split[3];
                            post(() -> {
                                boolean isInstalled = Utils.isInstalled(getContext(), appPackage, installMarket);
                                invokeJavascript_requestInstallPay(actionCode, installCheckKey, isInstalled);
                            });
                        }
                        return true;
                    }

                    if (url.startsWith("adid://")) {
                        showAdidAlert(getContext());
                        return true;
                    }

                    if (url.startsWith("open://")) {
                        String appPackage = url.substring(7);
                        boolean ret = Utils.launchApp(getContext(), appPackage);
                        if (!ret) {
                            Utils.showErrorAlert(getActivity(), "앱을 실행할 수 없습니다.");
                        }
                        return true;
                    }

                    // 이 외에는 우선은 Unsupported Protocol 이라는 메시지 보기 위해서 처리하지
                    // 않는다
                    return false;
                }

                // URL 패턴 비교
                boolean isSamePage = false;
                // Only paths are compared, so a navigation that changes just the query on the
                // current path counts as the same page and loads here.
                String currentUrl = webView.getUrl();
                if (currentUrl != null) {
                    Uri currentUri = Uri.parse(currentUrl);
                    String currentPath = currentUri.getPath();
                    isSamePage = path.equals(currentPath);
                }
                // A new activity opens only for a non-redirect navigation to a different offerwall
                // path. embed_yn=M opens full screen from the right. embed_yn=P is rewritten to
                // embed_yn=S and opened as a bottom popup. Any other value loads in this view.
                if (isOfferwallUrl(host, path) && !isRedirect && !isSamePage) {
                    if (url.contains("embed_yn=M")) {
                        startOfferwallActivityWithUrl(url, false);
                    } else if (url.contains("embed_yn=P")) {
                        startOfferwallActivityWithUrl(url.replace("embed_yn=P", "embed_yn=S"), true);
                    } else {
                        return false;
                    }
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // offerwallLoaded becomes true only when an offerwall URL finishes loading; the
                // stored names are then pushed into the page.
                if (isOfferwallUrl(url)) {
                    offerwallLoaded = true;
                    invokeJavascript_setPubUserName(pubUserName, userDisplayName);
                }
            }
        });
        addView(webView, layoutParams);

        // Names are read after the WebView is set up. Nothing has loaded yet, so onPageFinished
        // cannot run before these values exist.
        pubUserName = S2Offerwall.getUserName(context);
        userDisplayName = S2Offerwall.getUserDisplayName(context);
    }

    @NonNull
    private WebView getWebViewForPopup(WebView view) {
        // Holds no settings beyond its client; it only catches the new window's first navigation.
        WebView popupWebView = new WebView(view.getContext());
        popupWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // 새창 열기 요청을 외부 웹 브라우저 또는 App 을 이용해서 열기 요청을 처리하는
                // Intent 생성함.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URL goes to whatever browser or app handles ACTION_VIEW. When no app can
                // handle it, the failure is only logged. Returning true keeps anything from
                // loading in the hidden popup.
                intent.setData(request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    S2Log.e("## no app to open " + request.getUrl(), e);
                }
                return true;
            }
        });
        return popupWebView;
    }

    /**
     * S2OfferwallActivity 를 띄우는 메서드
     * @param urlToLoad offerwall Url
     * @param isPopup true 면 Bottom 에서 뜸, False 이면 오른쪽에서 뜸
     */
    private void startOfferwallActivityWithUrl(String urlToLoad, boolean isPopup) {
        Activity activity = getActivity();
        // Without an activity, for example with an application context, no child is opened and the
        // link is still consumed.
        if (activity == null) {
            S2Log.e("## cannot get activity from offerwall.");
            return;
        }

        if (Constants.IS_DEBUG) S2Log.d("## start new offerwall activity " + urlToLoad);

        SdkCore sdkCore = S2Offerwall.getCoreInstance();
        if (sdkCore != null) {
            // 새 Activity 의 key 가 사라지면 onShow 를 호출하기 위해 key 를 등록하고 관찰한다
            sdkCore.addActivityKey(activityKey);
            LiveData<Set<String>> activityKeys = sdkCore.getActivityKeys();
            if (activityKeys != null) {
                activityKeys.observeForever(activityKeyObserver);
            }
        }

        Intent intent = new Intent(activity, S2OfferwallActivity.class);
        // parent_key carries the key that this view waits to see removed.
        intent.putExtra("parent_key", activityKey);
        intent.putExtra("url_to_load", urlToLoad);

        // P slides the child in from the bottom and M from the right. The outgoing screen has no
        // exit animation.
        if (isPopup) {
            intent.putExtra("present_type", "P");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_bottom, 0);
        } else {
            intent.putExtra("present_type", "M");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, 0);
        }
    }

    /**
     * Activity 를 가져오는 메서드
     * @return Activity 반환, 없다면 null 반환
     */
    private Activity getActivity() {
        return findActivity(getContext());
    }

    /**
     * Activity 를 가져오는 메서드
     * @param context 컨텍스트
     * @return Activity 반환, 없다면 null 반환
     */
    private Activity findActivity(Context context) {
        // Unwraps nested ContextWrappers recursively until an Activity is found. It returns null
        // for an application context or when the chain ends without one.
        if (context instanceof Activity) {
            return (Activity)context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext == null) {
                return null;
            }
            return findActivity(baseContext);
        }
        return null;
    }

    // ===========================================================

    private String nullToEmpty(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * 오퍼월 URL 인지 판별해서 True / False 반환 해주는 메서드
     * @param host 호스트명
     * @param path 불러올 URL
     * @return boolean, Offerwall Url 에 해당하면 true / 아니면 false
     */
    private boolean isOfferwallUrl(String host, String path) {
        // Only hosts ending in this suffix qualify. Paths are matched as substrings, so
        // event/page/ anywhere in the path counts, and /offerwall/list also matches
        // /offerwall/list2.
        if (host != null && host.endsWith("offerwall-host.example")) {
            // Check URL specific paths
            for (String p : offerwallPaths) {
                if (path.contains(p)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isOfferwallUrl(String url) {
        // Used by onPageFinished, where only the full URL string is available.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        return isOfferwallUrl(host, path);
    }

    /**
     * 이미지 파일 선택 화면을 연다
     * @param filePathCallback 선택 결과를 전달받을 콜백
     * @return 선택 화면을 열었으면 true
     */
    private boolean openFileChooserActivity(ValueCallback<Uri[]> filePathCallback) {
        Activity activity = findActivity(getContext());
        // Returning false tells WebView that no chooser was shown. The callback is not kept in
        // that case.
        if (activity == null) {
            S2Log.e("## no activity found. cannot choose image file.");
            return false;
        }
        // Only one chooser can be pending. A second request is refused while the first result is
        // still due.
        if (filePathCallbackGlobal != null) {
            S2Log.e("## file choser is already open.");
            return false;
        }
        filePathCallbackGlobal = filePathCallback;

        // On Android 13 and later, the system photo picker is used, with a fallback to GET_CONTENT
        // if no activity handles it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                openLegacyChooser(activity);
            }
        } else {
            openLegacyChooser(activity);
        }
        // Returns true once the callback is stored; the picker's result must be routed back for
        // the callback to be released.
        return true;
    }

    private void openLegacyChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "이미지 선택"), FILE_CHOOSER_REQUEST_CODE);
    }

    /**
     * 파일 선택 화면의 결과를 처리한다
     * @param requestCode
     * @param resultCode
     * @param data
     */
    /* default */
    boolean handleFileChooserActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can route them elsewhere. It returns
        // true for this code even when no callback is pending.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) return false;

        if (filePathCallbackGlobal != null) {
            Uri[] results = null;
            // A cancelled result or missing data passes null, which WebView treats as no
            // selection. Only the single URI from getData is returned.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            filePathCallbackGlobal.onReceiveValue(results);
            // Clearing the callback lets the next chooser request open.
            filePathCallbackGlobal = null;
        }
        return true;
    }

    /**
     * ADID 정보가 없을때 띄워주는 Alert 창
     * @param context 컨텍스트
     */
    private void showAdidAlert(Context context) {
        // The settings button opens system settings and then closes the dialog; cancel only closes
        // it.
        new AlertDialog.Builder(context)
                .setMessage("광고 참여를 위해서는 광고 ID 가 필요합니다. 설정 후 앱을 재실행 해주세요.\n\n[설정 > 개인정보 보호 > 개인정보 설정 > 광고 > 광고 ID 받기]")
                .setPositiveButton("설정하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAdidSetting(context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 설정에서 ADID 설정하게 시스템 설정으로 넘어가게 해주는 메서드
     * @param context 컨텍스트
     */
    private void openAdidSetting(Context context) {
        try {
            // Privacy settings are used when some activity resolves them. Otherwise, and after any
            // exception, general settings open. A failure in that fallback inside the catch is not
            // caught.
            Intent intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } catch (Exception e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    // ===========================================================
    // Live Data handlers

    private void onActivityKeysChanged(Set<String> activityKeys) {
        // 내가 아직 존재하면 필요없고, 내가 없어졌을 때 onShow 호출해줌
        if (!activityKeys.contains(activityKey)) {
            // While the key is still present, nothing happens. Once it is gone, the page is told
            // it is shown and observation stops until the next child activity registers it again.
            invokeJavascript_onShow();
            removeActivityKeyObserver();
        }
    }

    /**
     * Runs on attach with the current value and on every later change. The display name is re-read
     * each time rather than cached.
     */
    private void onUserNameChanged(String userName) {
        pubUserName = userName;
        userDisplayName = S2Offerwall.getUserDisplayName(getContext());
        invokeJavascript_setPubUserName(pubUserName, userDisplayName);
    }

    // ===========================================================

}
