/*
 * Hosts a WebView that onCreateView configures, with the home page loaded only when the static
 * loadHomeUrl is called. The WebView, the content height and the loaded flag are static, so every
 * instance shares them and loadHomeUrl acts on whichever view was created last. onDestroyView
 * clears the static reference only if it still points at this instance's view.
 */
package com.alnoVo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.xmodlite.R;

public class WebFragment extends Fragment {

    private View rootView;
    public static WebView webView;
    public static int contentHeight;
    private static boolean pageLoaded = false;
    private LinearLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = View.inflate(getActivity(), R.layout.az,
                null);
        // A new view starts unloaded, so the next loadHomeUrl call loads the home page into it.
        pageLoaded = false;
        webView = (WebView) rootView.findViewById(R.id.h6);

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.hv);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
                true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NORMAL);
        // Pages are always fetched from the network and never served from the cache.
        webView.getSettings().setCacheMode(
                WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setGeolocationDatabasePath("/sdcard/temp");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url) {
                // Every link is loaded inside this same WebView; returning true tells the WebView
                // the navigation has been handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                if (loadingLayout != null) {
                    // The loading overlay is hidden once the first page finishes and stays hidden
                    // for later pages.
                    loadingLayout.setVisibility(View.GONE);
                }

            }

        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (rootView != null && webView == rootView.findViewById(R.id.h6)) {
            webView = null;
        }
    }


    public static void loadHomeUrl() {

        // Loads at most once per created view, and only while a view exists; the global URL is
        // read at the moment of the call.
        if (!pageLoaded && webView != null ) {
            webView.loadUrl(com.alnoVo.common.GlobalData.webUrl);
            pageLoaded = true;
            contentHeight = webView.getContentHeight();
        }

    }
}
