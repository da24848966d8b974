/*
 * Shows a web page inside the app, with the caller's Intent supplying the address under "url" and
 * the screen title under "title". initComponents loads the page with JavaScript enabled and puts a
 * centred green spinner over the container. The nested client hides that spinner when a page
 * finishes loading. Link taps stay inside the same WebView. Both the Back key and the action bar's
 * Up arrow close the screen with a custom slide animation.
 */
package com.selvovex.legend.vcs.tools;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvovex.legend.R;

public class WebViewActivity extends AppCompatActivity  {
    private WebView mWebView;
    ProgressBar progressBar;
    String mURL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mWebView = findViewById(R.id.webView);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initComponents();
    }

    private void initComponents(){
        mURL = getIntent().getStringExtra("url");
        setTitle(getIntent().getStringExtra("title"));
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(getResources().getColor(R.color.col_transparent));
        mWebView.loadUrl(mURL);
        // The spinner is built in code and added at 100 by 100 pixels, centred in the container.
        // It stays visible until a page first finishes loading, and nothing shows it again
        // afterwards.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // Before Lollipop the indeterminate drawable is tinted through DrawableCompat; later
        // versions get a colour filter set directly on it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(this, android.R.color.holo_green_light));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(progressDrawable));
        } else {
             progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
        }
        RelativeLayout.LayoutParams pram =new RelativeLayout.LayoutParams(100, 100);
        pram.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout) findViewById(R.id.container)).addView(progressBar, pram);
        progressBar.setVisibility(View.VISIBLE);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing transition uses these animations instead
        // of the default ones.
        overridePendingTransition(R.animator.activity_left_to_right,
                R.animator.activity_right_to_left);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every clicked link in this WebView
            // instead of passing it to an outside browser.
            view.loadUrl(url);
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
