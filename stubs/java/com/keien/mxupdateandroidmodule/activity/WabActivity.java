// Stand-in for the "mxupdateandroidmodule" banner/ads module: com.keien.mxupdateandroidmodule.activity.WabActivity,
// the page a banner opens: a WebView showing the "url" extra.
package com.keien.mxupdateandroidmodule.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WabActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
