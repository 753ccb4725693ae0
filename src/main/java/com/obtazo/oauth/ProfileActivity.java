/*
 * Shows the account profile page in a WebView and checks the session when the user leaves.
 * initView sets the layout, then handleWebView clears cookies, configures the WebView and loads
 * the profile page. Both the toolbar arrow and the back key run checkProfile, which shows the
 * progress view and asks OAuthManager for the user info. When an answer or a failure arrives, the
 * screen closes, and a status of 400 or more first marks the application logged out.
 */
package com.obtazo.oauth;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtazo.oauth.activity.ToolbarActivity;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Account profile screen
 *
 **/
public class ProfileActivity extends ToolbarActivity {
    private WebView mWebView;
    private View waitProgress;
    /**
     * Built once, when the activity object is constructed; "oauth/profile" is appended straight
     * after the base URL with no slash added.
     */
    private String mProfileUrl = OAuthHttpService.getBaseUrl() + "oauth/profile";

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The layout must be set before the findViewById calls, since the progress view and the
        // WebView both come from it.
        setContentLayout(R.layout.activity_profile);

        waitProgress = findViewById(R.id.waitProgress);

        handleWebView();

        setSubTitle(R.string.oauth_account);
        // The toolbar arrow takes the same path as the back key, so both run the session check
        // instead of closing at once.
        setBackArrow(new IOnBackPress() {
            @Override
            public void onBackPress() {
                checkProfile();
            }
        });
    }

    private void handleWebView() {
        mWebView = (WebView) findViewById(R.id.webView);

        //先清除cookie
        try {
            // Cookie removal runs asynchronously and its callback only logs; any exception is
            // caught, so the page still loads.
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d("CookieManager", "Clear cookie");
                }
            });
        } catch (Exception e) {
            Log.d("handleWebView", "Clear cookie failed");
        }

        WebSettings webSettings = mWebView.getSettings();

        //表示WebView是否支持JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        //支持通过JS打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否支援 viewport
        webSettings.setUseWideViewPort(true);
        //是否適用概覽模式加載頁面
        webSettings.setLoadWithOverviewMode(true);
        //是否支持縮放 设置是否可缩放
        webSettings.setSupportZoom(false);
        //是否顯示縮放按鈕,Additional configuration of the zoom available is handled via 'setBuiltInZoomControls/setDisplayZoomControls
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setLoadsImagesAutomatically(true); //set to auto load images
        //support localstorage api. Web Storage 網頁儲存概要與簡介,enable this when using localstorage in HTML5 
        webSettings.setDomStorageEnabled(true);
        //引用HTTPS頁面時，嵌套引用http，這時WebView要支援
        //HTTP與HTTPS混合不同時開放
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        //設置多窗體, support JS window open NEW Window
        webSettings.setSupportMultipleWindows(true);
        //設置webView 可以訪問檔案 信任所有
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        //設置可允許WebView使用File協議
        webSettings.setAllowFileAccess(true);
        //allow JS from file URLs to access other file URLs
        webSettings.setAllowFileAccessFromFileURLs(true);
        // 在欲跳入新的網頁為此時
        mWebView.setWebViewClient(new WebViewClient() {
            // blocks every navigation inside the page
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();

                if (url.toLowerCase().startsWith("/".toLowerCase())) {
                    Log.i("------", "onPageStarted:" + url);
                }

                // Returning true marks the request as handled by the app, so the WebView loads
                // nothing new and the URL check above only logs.
                return true;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("------", "onPageStarted:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Posting the scroll to the view's queue makes it run after this callback returns,
                // not during it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.scrollTo(0, 0);
                    }
                });

                Log.i("------", "onPageFinished:" + url);
            }
        });
        //指定要加載的URL
        mWebView.loadUrl(mProfileUrl);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        checkProfile();
    }

    private void checkProfile(){
        // Any visibility other than GONE counts as a check already running, so a further back
        // press closes the screen at once instead of sending a second request.
        if (waitProgress.getVisibility() != View.GONE) {
            super.onBackPressed();
            return ;
        }

        waitProgress.setVisibility(View.VISIBLE);
        OAuthManager.getInstance().getUserInfo(new Callback<ResponseInfo<UserInfo>>() {
            @Override
            public void onResponse(Call<ResponseInfo<UserInfo>> call, Response<ResponseInfo<UserInfo>> response) {
                Log.i("------", "checkProfile:"+response.code());

                // A status of 400 or more, for example 401, marks the application logged out; a
                // lower status leaves the login state as it is.
                if (response != null && response.code() >= 400) {

                    AccountApplication.getInstance().setLogout();
                }

                // The ProfileActivity.super form is needed because a plain onBackPressed call
                // would reach the override and start another check.
                ProfileActivity.super.onBackPressed();
            }

            @Override
            public void onFailure(Call<ResponseInfo<UserInfo>> call, Throwable t) {

                Log.i("------", "onPageFinished:");

                // A failed request closes the screen without changing the login state.
                ProfileActivity.super.onBackPressed();
            }
        });
    }
}
