/*
 * Hosts a WebView that opens the launching intent's "url" extra and shows its "title" extra until
 * a page title arrives. configureWebView installs clients that keep every navigation inside this
 * view and record visited URLs in history. That list drives the forward button and lets
 * onBackPressed choose between going back and closing. Lifecycle calls pause, resume and finally
 * destroy the WebView, and once release has nulled it the callbacks do nothing. onActivityResult
 * answers a pending file-chooser callback with a shrunken copy of the picked image.
 */
package com.alnoVo.View;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Widget.MyWebView;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WebviewActivity extends BaseActivity {
	private View forwardButton;
	private View refreshButton;
	private TextView titleView;
	private View loadingView;
	private MyWebView webView;
	/**
	 * Stays empty unless the "url" extra replaces it, and onBackPressed compares it with
	 * currentUrl.
	 */
	private String initialUrl = "";
	/**
	 * Start of the current navigation run: null without a "url" extra, and reset when a link is
	 * followed from a page with no back history.
	 */
	private String currentUrl;
	/**
	 * URLs loaded in this view, in order. More than two shows the forward button, and release
	 * nulls the list.
	 */
	private List history = new ArrayList();

	// 上传文件回调
	private ValueCallback filePathCallback;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez);
		initViews();

		if (getIntent().hasExtra("url")) {
			initialUrl = getIntent().getStringExtra("url");
			currentUrl = initialUrl;
		}

		if (getIntent().hasExtra("title")) {
			String title = getIntent().getStringExtra("title");
			titleView.setText(title);
		}

		configureWebView(webView);

		// Hidden again in onPageFinished.
		loadingView.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.s3);
		loadingView = findViewById(R.id.mz);
		refreshButton = findViewById(R.id.rd);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewActivity.this.onClickRefresh(refreshButton);
			}
		});
		webView = (MyWebView) findViewById(R.id.xa);
		webView.setVisibility(View.VISIBLE);
		forwardButton = findViewById(R.id.x9);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeWebView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		pauseWebView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	public void onClickBack(View view) {
		finish();
	}

	public void onClickClose(View v) {
		finish();
	}

	public void onClickRefresh(View v) {
		// Shows the loading view, hides the retry button that onReceivedError shows, and reloads
		// the page.
		if (webView != null) {
			loadingView.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
			webView.reload();
		}
	}

	private void configureWebView(WebView w) {

		try {
			// Starts pages at 100 percent zoom.
			w.setInitialScale(100);
			w.getSettings().setGeolocationEnabled(false);
			WebSettings settings = w.getSettings();
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			this.applyChromeClient(w);
			// This chrome client replaces the one applyChromeClient set just above, since a
			// WebView holds only one chrome client.
			w.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					Logger.info("WebviewActivity", "title:" + title);
					titleView.setText(title);
					super.onReceivedTitle(view, title);
				}
			});
			
			w.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					if (webView == null) // 界面已销毁，不需要处理
						return true;

					Logger.debug("WebviewActivity", "jd shouldOverrideUrlLoading:" + url);
					// 管理history
					if (history != null && (!TextUtils.isEmpty(url))) {
						// Without back history this is a fresh run, so the list restarts from this
						// URL.
						if (!view.canGoBack()) {
							currentUrl = url;
							history.clear();
						}
						history.add(url);
					}
					if (history.size() > 2)
						forwardButton.setVisibility(View.VISIBLE);

					// Loading the URL here and returning true keeps every link inside this
					// WebView.
					view.loadUrl(url);

					Logger.debug("mk", "~shouldOverrideUrlLoading~~~");
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.debug("WebviewActivity", "jd onPageFinished:" + url);
					super.onPageFinished(view, url);

					if (webView == null) // 界面已销毁，不需要处理
						return;

					// The first finished page seeds history, because the initial loadUrl call does
					// not pass through shouldOverrideUrlLoading.
					if (history != null && (history.isEmpty())) {
						currentUrl = initialUrl;
						history.add(url);
					}
					loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Shows the retry button, which onClickRefresh hides again.
					refreshButton.setVisibility(View.VISIBLE);
					ToastHelper.show(WebviewActivity.this, R.string.io);
				}
			});

			w.loadUrl(currentUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {

		// 界面已销毁，不需要处理
		if (webView == null) {
			finish();
			return;
		}

		// Closes at once when currentUrl is null. It also closes when the view still shows
		// currentUrl, that URL is not the initial one, and history holds fewer than three entries.
		if (webView == null || history == null || currentUrl == null || ((currentUrl.equals(webView.getUrl()))
				&& (!currentUrl.equals(initialUrl)) && (history.size() < 3))) {
			// 关闭页面不需要询问
			finish();
			return;
		}

		if (webView.canGoBack()) {

			refreshButton.setVisibility(View.GONE);
			// The page being left is dropped from history, and one or no remaining entry hides the
			// forward button.
			history.remove(webView.getUrl());
			webView.goBack();
			if (history.size() <= 1)
				forwardButton.setVisibility(View.GONE);
		} else {
			super.onBackPressed();

		}
	}

	/**
	 * Pauses the WebView, clears its history and cache, blanks it, removes its child views and
	 * destroys it. It then nulls the WebView, so the null checks in the callbacks stop further
	 * work. history is cleared and nulled as well.
	 */
	public void release() {
		if (webView != null) {
			try {
				pauseWebView();
				webView.clearHistory();
				webView.clearCache(true);
				webView.loadUrl("about:blank");
				webView.removeAllViews();
				webView.destroy();
				webView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (history != null) {
			history.clear();
			history = null;
		}
	}

	@SuppressLint("NewApi")
	public void pauseWebView() {
		if (webView == null) // 界面已销毁，不需要处理
			return;

		// WebView.onPause and onResume exist only from API 11 on, so older releases skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	@SuppressLint("NewApi")
	public void resumeWebView() {
		if (webView == null) // 界面已销毁，不需要处理
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
	}

	private void applyChromeClient(WebView w) {
		if (w != null) {
			w.setWebChromeClient(new DefaultChromeClient());
		}
	}

	private class DefaultChromeClient extends WebChromeClient {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only request 12343 with RESULT_OK is treated as a picked image. Any other result answers
		// a pending callback with null.
		if (requestCode == 12343 && resultCode == RESULT_OK) {

			if (null == filePathCallback) {
				return;
			}
			Uri imgUri = null;
			if (null != intent) {
				imgUri = intent.getData();
			}

			if (null != imgUri) {
				// 查询选择图片
				String[] filePathColumn = { "_data" };
				Cursor cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);
				// 光标移动至开头 获取图片路径
				cursor.moveToFirst();
				String imgPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				System.out.println("imgPath = " + imgPath);
				// A missing path returns before the callback is answered.
				if (null == imgPath) {
					return;
				} else {
					// The page receives a URI to the compressed copy, not to the picked file.
					imgUri = Uri.fromFile(compressImage(new File(imgPath)));

					filePathCallback.onReceiveValue(imgUri);
					filePathCallback = null;
				}
				cursor.close();
			}
		} else if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
			filePathCallback = null;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Decodes only the bounds first, then picks the sample size as the larger of width and height
	 * divided by 90 density-scaled pixels. For 3000x2000 at density 2.0 that gives 16 and 11, so
	 * 16. Small images give 0, which BitmapFactory treats as 1. The decoded bitmap is then written
	 * as upload.png beside the source, replacing any earlier copy.
	 */
	private File compressImage(File file) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int w = options.outWidth;
		int h = options.outHeight;
		int ws = (int) (w / (dm.density * 90));
		int hs = (int) (h / (dm.density * 90));
		options.inSampleSize = ws >= hs ? ws : hs;
		options.inJustDecodeBounds = false;
		bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		File f = new File(file.getParentFile(), "upload.png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// PNG is lossless, so the quality value 50 does not change the output.
			if (bm.compress(Bitmap.CompressFormat.PNG, 50, out)) {
				System.out.println("保存图片成功");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return f;
	}

}
