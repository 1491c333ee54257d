package com.zenvivel.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvivel.procommon.R;

/**
 * Shared screen that shows the user agreement, laid out like PrivacyPolicyActivity.
 */
public class AgreementActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.activity_agreement_title));
        findViewById(R.id.ido_user_project_back).setOnClickListener(v -> finish());
        WebView webView = (WebView) findViewById(R.id.privacy_webview);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("http://privacy-policy.example/yonghuxieyi-gsczj");
    }
}
