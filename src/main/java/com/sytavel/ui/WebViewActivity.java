/*
 * Shows a web page whose address comes from the launching intent's "URL" extra, under a toolbar
 * titled from the "mTitleTextView" extra. onCreate sets mActivity, styles the toolbar, then starts
 * loading. A progress dialog is shown before the first load and again for each followed link, and
 * MyWebViewClient hides it when a page finishes. Links clicked in the page open inside this
 * WebView, while the back button and the toolbar's up arrow both close the screen.
 */
package com.sytavel.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sytavel.R;

import java.lang.reflect.Field;

public class WebViewActivity extends BaseActivity {
    
    private WebView wv_Car_info_detail;
    ProgressDialog pd;
    String mTitle;
    Activity mActivity;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        try {
            // mActivity must be set before initToolbar, which passes it to
            // ContextCompat.getDrawable for the back icon.
            mActivity = this;
            initToolbar();
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            
            // Only the first character is capitalised, so "news" becomes "News". An empty or
            // missing extra throws here, and the outer catch then skips the rest of the toolbar
            // setup, including the back arrow.
            toolbar.setTitle(getIntent().getStringExtra("mTitleTextView").substring(0, 1).toUpperCase() + getIntent().getStringExtra("mTitleTextView").substring(1));
            
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(mActivity, R.drawable.icn_back));
            
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            try {
                // Reads Toolbar's private title view by reflection to set the font and size; if
                // the field is absent or inaccessible, the default styling is kept without any
                // message.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView titleTextView = (TextView) f.get(toolbar);
                titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.font_medium)));
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private void init() {
        wv_Car_info_detail = findViewById(R.id.wv_Car_info_detail);
        pd = new ProgressDialog(WebViewActivity.this);
        pd.setMessage(getResources().getString(R.string.global_loading));
        // The dialog is shown before loading starts; onPageFinished in MyWebViewClient is what
        // hides it.
        pd.show();
        wv_Car_info_detail.setWebViewClient(new MyWebViewClient());
        startWebView(getIntent().getExtras().getString("URL"));
    }
    
    
    private void startWebView(String url) {
        
        wv_Car_info_detail.getSettings().setJavaScriptEnabled(true);
        // Dropping the cache makes every visit fetch the page again instead of showing stored
        // content.
        wv_Car_info_detail.clearCache(true);
        wv_Car_info_detail.clearView();
        wv_Car_info_detail.reload();
        wv_Car_info_detail.loadUrl(url);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (item != null && id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        // Finishes at once instead of stepping back through the WebView's page history.
        finish();
    }
    
    private class MyWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps each navigation inside this WebView.
            // The dialog reappears and stays until onPageFinished runs for the new page.
            view.loadUrl(url);
            if (!pd.isShowing()) {
                pd.show();
            }
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            System.out.println("on finish");
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
    }
}
