/*
 * Full-screen WebView that loads the page named by the EXTRA_URL intent extra, with JavaScript on,
 * and uses EXTRA_TITLE as the activity title.
 */
package com.example.phonesensor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Callers put the page address under this key before starting the activity.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 创建WebView
        WebView webView = new WebView(this);
        // The WebView is the whole content view; there is no layout file.
        setContentView(webView);

        // 启用JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // 从Intent中获取URL和标题
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        // 设置Activity标题
        setTitle(title);

        // 加载URL
        if (url != null) {
            // Without a URL the WebView stays blank.
            webView.loadUrl(url);
        }
    }
}
