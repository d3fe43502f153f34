/*
 * Hosts one S2OfferwallView per screen and ties it to the activity lifecycle. onCreate registers
 * the screen with OfferwallManager and chooses what to load from the intent. onActivityResult
 * forwards picker results to the view. onDestroy unregisters the screen and clears the parent's
 * key.
 */
package s2.adapi.sdk.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import s2.adapi.sdk.offerwall.impl.SdkCore;

/**
 * 오퍼월 화면. S2OfferwallView 하나를 채워서 보여준다.
 * url_to_load 가 있으면 그 URL 을, 없으면 placement_nm 의 오퍼월을 로딩한다.
 */
public class S2OfferwallActivity extends Activity {
    private S2OfferwallView offerwallView;
    private String parentKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        offerwallView = new S2OfferwallView(this, null);
        setContentView(offerwallView);
        // Registration is what lets S2Offerwall.closeTop and closeAll finish this screen;
        // onDestroy undoes it.
        OfferwallManager.getInstance().register(this);

        Intent intent = getIntent();
        parentKey = intent.getStringExtra("parent_key");
        String urlToLoad = intent.getStringExtra("url_to_load");
        if (urlToLoad != null) {
            offerwallView.loadUrl(urlToLoad);
        } else {
            // Only present_type P passes true; a missing extra or any other value, such as M,
            // passes false.
            offerwallView.load(intent.getStringExtra("placement_nm"), "P".equals(intent.getStringExtra("present_type")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        offerwallView.handleFileChooserActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        OfferwallManager.getInstance().unregister(this);
        // 부모 View 가 관찰하는 key 를 지워서 부모가 S2Sdk.onShow() 를 호출하게 한다
        SdkCore sdkCore = S2Offerwall.getCoreInstance();
        // parentKey is null when the intent had no parent_key, and the core is null before
        // initSdk, so either case skips the removal.
        if (parentKey != null && sdkCore != null) {
            sdkCore.removeActivityKey(parentKey);
        }
        super.onDestroy();
    }
}
