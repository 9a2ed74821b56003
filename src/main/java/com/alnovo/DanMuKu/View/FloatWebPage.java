/*
 * Shows one web page inside the floating window, taking the address and title from a PageArgs
 * passed as inData. The constructor configures the WebView and loads the address. webClient keeps
 * every link in the same view and, shortly after a page finishes, swaps the progress view for the
 * page. Both back paths walk the WebView history first, and only when none is left do they destroy
 * the WebView and leave.
 */
package com.alnoVo.DanMuKu.View;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.Main.Model.PageArgs;
import com.alnoVo.Widget.MyWebView;
import com.garrofen.utils.log.Logger;

/**
 * 悬浮窗WebView view
 */

@SuppressLint({ "InflateParams", "SetJavaScriptEnabled", "SdCardPath" }) public class FloatWebPage extends BaseMiddleView {

	private String url;
	private MyWebView webView;
	private View progressView;

	public FloatWebPage(Context inContext, Object inData) {
		super(inContext, inData);
		// inData must be a PageArgs; any other type fails this cast.
		PageArgs pageArgs = (PageArgs) inData;
		url = pageArgs.url;
		Logger.debug("FloatWebView", "url:" + url);
		setActionBarTitle(pageArgs.title);
		showLeftButton();
		hideRightButtons();

		LayoutInflater li = LayoutInflater.from(inContext);
		View rootView = li.inflate(R.layout.ao, null);
		webView = (MyWebView) rootView.findViewById(R.id.gs);
		progressView = rootView.findViewById(R.id.aj);
		addContentView(rootView);
		// Settings and the client are in place before loadUrl, so the first page already uses
		// them.
		onEmojiPanelClosed();
		webView.loadUrl(url);
	}

	private void onEmojiPanelClosed() {

		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setDefaultFontSize(18);
		// setInitialScale takes a percentage, so pages open at 120%.
		webView.setInitialScale(120);
		webView.setWebViewClient(webClient);
	}

	private WebViewClient webClient = new WebViewClient() {

		@Override public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			Logger.debug("FloatWebView", "shouldOverrideKeyEvent WebView:" + view + " KeyEvent:" + event.toString());
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
			Logger.debug("FloatWebView", "onPageStarted WebView" + view + " url:" + pageUrl + " Bitmap :" + favicon);
			super.onPageStarted(view, pageUrl, favicon);
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
			Logger.debug("FloatWebView", "shouldOverrideUrlLoading + WebView:" + view + " url" + pageUrl);
			// Loading the link here and returning true keeps every navigation inside this WebView.
			view.loadUrl(pageUrl);
			return true;
		}

		@Override public void onPageFinished(WebView view, String pageUrl) {
			Logger.debug("FloatWebView", "onPageFinished WebView:" + view + " url:" + pageUrl);

			// Runs 200 ms later on the main looper; the null check covers destroyWebView having
			// cleared webView in the meantime.
			new Handler(context.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if (webView != null && progressView != null) {
						progressView.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
					}
				}
			}, 200);
			super.onPageFinished(view, pageUrl);
		}

		@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.debug("FloatWebView", "onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	};

	@Override public void onResume() {
		super.onResume();
		DanmuViewManager.refreshDelayed(1000);
	}

	@Override protected void onClickBack() {
		// History comes first, and onBack below does the same: after following two links, two
		// presses step back and the third closes the page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			destroyWebView();
			super.onClickBack();
		}
	}

	@Override protected void onBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			destroyWebView();
			super.onBack();
		}
	}

	// Pauses, clears history and cache, blanks the page and detaches children before destroy.
	// Nulling the field afterwards lets the delayed runnable in onPageFinished skip it.
	private void destroyWebView() {
		if (webView != null) {
			webView.clearAnimation();
			pauseWebView();
			webView.clearHistory();
			webView.clearCache(true);
			webView.loadUrl("about:blank");
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	// WebView.onPause exists only from API 11, which the TargetApi marker records.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) private void pauseWebView() {
		webView.onPause();
	}
}
