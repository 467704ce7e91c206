/*
 * Full-screen page that takes a URL from the intent extra written by show and loads it into a
 * WebView. It titles the toolbar by comparing that URL with the two known constants, and the back
 * icon finishes the activity.
 */
package com.brilaza.vpmall.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.appcompat.app.AppCompatActivity;

import com.brilaza.vpmall.R;
import com.brilaza.vpmall.databinding.ActivityPrivacyPolicyBinding;

public class PrivacyPolicyActivity extends AppCompatActivity {

    /**
     * Key shared by show and onCreate; the URL only arrives if both use the same key.
     */
    private static final String KEY_URL = "Keu_Url";
    public static final String USER_AGREEMENT = "http://www.shop.example/article.html?id=2";
    public static final String PRIVACY_POLICY = "http://www.shop.example/article.html?id=3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityPrivacyPolicyBinding binding = ActivityPrivacyPolicyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Null when the activity is started without this extra; then neither title branch matches.
        String url = getIntent().getStringExtra(KEY_URL);

        // Exact string comparison, so any other URL leaves the toolbar title as set in the layout.
        if (PRIVACY_POLICY.equals(url)) {
            binding.toolBar.tvTitle.setText(getString(R.string.privacy_policy));
        } else if (USER_AGREEMENT.equals(url)) {
            binding.toolBar.tvTitle.setText(getString(R.string.user_agreement));
        }

        WebSettings webviewSetting = binding.webView.getSettings();

        // Mixed content, JavaScript and network images are all configured before loadUrl, so they
        // are in effect from the first load.
        webviewSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webviewSetting.setJavaScriptEnabled(true);

        webviewSetting.setBlockNetworkImage(false);

        binding.webView.loadUrl(url);

        binding.toolBar.ivBack.setOnClickListener(v -> finish());
    }

    /**
     * Callers pass USER_AGREEMENT or PRIVACY_POLICY to get a matching toolbar title.
     */
    public static void show(Context context, String url) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }
}
