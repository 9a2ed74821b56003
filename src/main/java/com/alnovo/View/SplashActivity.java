/*
 * Shows the launch screen, choosing between a picked network splash image and a local background,
 * then moves on to MainActivity or GuideActivity. When MainActivity is already running, no screen
 * is set up and only the push extras are handled. Message 0 on the handler is the single event
 * that leaves the splash; the timer, skip, onRestart and the fallbacks send it, and ad clicks and
 * onDestroy remove it. loadSplashImage must run before layoutSplashImage and fadeInView, which
 * read the flags, bitmap and delays it sets. A worker thread loads config, cleans plugins and
 * sends daily reports.
 */
package com.alnoVo.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.proto.message.PhotoPickModule;
import com.tendcloud.tenddata.TCAgent;
import com.xmodlite.R;
import com.alnoVo.Receiver.PushHelper;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.FacebookUtils;
import com.alnoVo.Utils.PluginCleaner;
import com.alnoVo.Utils.Utility;
import com.alnoVo.ad.ConfigManager;
import com.alnoVo.ad.ExternAdManager;
import com.alnoVo.pkgstate.SplashAdManager;
import com.garrofen.utils.AppInstallChecker;
import com.garrofen.utils.BitmapProcessor;
import com.garrofen.utils.BitmapUtils;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.system.RootChecker;

public class SplashActivity extends BaseActivity
{
	/**
	 * Holds the version name recorded when the guide was last opened; "0" means none is stored.
	 */
	public static String firstStartKey="first_start_new_Key";

	private ImageView adImage;
	private TextView skipView;

	private View headerView;

	private SplashAdManager.SplashInfo splashInfo;
	private Bitmap splashBitmap;

	private boolean hasSplashImage; //是否显示网络闪屏
	private int splashDelay; //闪屏动画时间
	private boolean showSkip; //是否显示跳过界面
	private int displaySeconds = 0; //闪屏显示时长

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// A stored version equal to the current one opens MainActivity and finishes; otherwise
			// the guide opens and the current version is stored, so the next start takes the main
			// branch.
			switch (msg.what)
			{
				case 0:

					String version = SharedPrefs.getString(firstStartKey,"0");
					if (!version.equals("0") && version.equals(getVersionName()))
					{
						Intent intent=new Intent(SplashActivity.this,MainActivity.class);
						startActivity(intent);
						SplashActivity.this.finish();
					}
					else
					{
						Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
						SharedPrefs.putString(firstStartKey, getVersionName());
						startActivity(intent);
					}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    if (MainActivity.isActive) {
	    	handleNotification();
		} else {
			initialize();			
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Logger.info("Splash", "onNewIntent");
	}

	private void initialize() {
		DeviceUtils.initResources(getResources());

		setContentView(R.layout.es);

		bindViews();
		loadSplashImage();
		layoutSplashImage();

		View imageLayout = findViewById(R.id.e1);
		fadeInView(imageLayout);

		xxApplication.appContext.getInstalledAppStore().load();

		Utility.doMkdir("/data/data/com.xmodlite/xx-filter");
		ExternAdManager.getInstance().onAppStart();

        runStartupTasks();
	}

    private void runStartupTasks()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                ConfigManager.getInstance(xxApplication.appContext).load();

                PluginCleaner.cleanupPlugins(xxApplication.appContext);

                //每天启动上传语言
                uploadLanguageDaily();
				//上传各种状态
				uploadInstallStats();
            }
        }).start();
    }

    private void handleNotification(){
    	Intent intent = getIntent();
    	String message = intent.getStringExtra("NOTIFICATION_EXTRA");
		long notifId = intent.getLongExtra("NOTIFICATION_ID", 0);
    	// Recognised push types open their own targets and, apart from a failed URL, send no
    	// message 0; an unparseable or unknown message falls back to it. The push launch is
    	// reported for any non-empty message, with id 0 when the extra is missing.
    	if(!TextUtils.isEmpty(message))
    	{
			PhotoPickModule.PhotoPickParam msg = PushHelper.parseMessage(message);
    		if(msg != null){
    			switch (msg.getType()) {
					case CXMGPushInfo_Type_GAMEDETAIL:
						openGameOrAssistAd(msg.getAppName(), msg.getPkgName(), false);
						break;
					case CXMGPushInfo_Type_ASSISTDETAIL:
						openGameOrAssistAd(msg.getAppName(), msg.getPkgName(), true);
						break;
					case CXMGPushInfo_Type_ACTIVITYDETAIL:
						openActivityAd(msg.getActivityId());
						break;
					case CXMGPushInfo_Type_ASSISTHISTORYLIST:
						openHistoryPlugin(msg.getUid());
						break;
					case CXMGPushInfo_Type_TOOLDETAIL:
						openToolAd(msg.getAppName(), msg.getPkgName());
						break;
					case CXMGPushInfo_Type_URL:
						openUrl(msg.getUrl());
						break;
					default:
						handler.sendEmptyMessage(0);
						break;
				}
    		}else{
    			handler.sendEmptyMessage(0);
    		}

			//上传推送启动app
			EventTracker.reportPushLaunch(xxApplication.appContext, String.valueOf(notifId));
    	}else{
    		handler.sendEmptyMessage(0);
    	}
    }

	private void loadSplashImage()
	{
		//检测是否版本更新
		boolean versionChange = false;
		String version = SharedPrefs.getString(firstStartKey,"0");
		// versionChange is true on a first run (stored "0") or after the version name changes, and
		// then the network splash is not used even if one was picked.
		if (!version.equals("0") && version.equals(getVersionName()))
		{
			versionChange = false;
		}
		else
		{
			versionChange = true;
		}

		splashInfo = SplashAdManager.pickSplashToShow();
		Logger.debug(SplashActivity.class.getSimpleName(), "versionChange:" + versionChange);
		if (splashInfo != null && !versionChange)
		{
			splashBitmap = BitmapUtils.loadBitmap(splashInfo.picPath);
			// A picked splash whose image fails to load falls back to the local splash, with
			// showSkip left false.
			if(splashBitmap != null)
			{
				//正常显示网络闪屏
				displaySeconds = splashInfo.netSplash.getShowSeconds();
				// With getShowSeconds() of 3, fadeInView's timed message fires after 500 + 3*1000
				// = 3500 ms; the local splash keeps displaySeconds at 0, giving 2000 ms.
				showSkip = (splashInfo.netSplash.getSkipFlag() != 0);
				hasSplashImage = true;
				splashDelay = 500;
				Logger.debug(SplashActivity.class.getSimpleName(), splashInfo.netSplash.getName());
			}
			else
			{
				//显示本地闪屏
				hasSplashImage = false;
				splashDelay = 2000;
			}
		}
		else
		{
			//显示本地闪屏
			hasSplashImage = false;
			splashDelay = 2000;
		}
	}

	private void bindViews()
	{
		headerView = findViewById(R.id.we);

		adImage = (ImageView) findViewById(R.id.wf);
		skipView = (TextView) findViewById(R.id.wg);
		skipView.setText(R.string.l5);
	}

	private void layoutSplashImage()
	{
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		//底部区域占总屏幕高的1/5
		ViewGroup.LayoutParams headerViewLP = headerView.getLayoutParams();
		// A 1920 px high screen gives a 384 px bottom area and visibleH of 1536 px.
		headerViewLP.height = height/5;
		headerView.setLayoutParams(headerViewLP);
		headerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.n));

		int visibleH = height-height/5;
		if(hasSplashImage)
		{
			int bitmapW = splashBitmap.getWidth();
			int bitmapH = splashBitmap.getHeight();

			// Compares height-to-width ratios. Width 1080, visibleH 1536 and a 1080x1200 bitmap
			// give 1.42 > 1.11, so the bitmap is scaled to screen width with imgH = 1200, which is
			// under the 1536 cap.
			if(visibleH*1.0/width*1.0 > bitmapH*1.0/bitmapW*1.0)
			{
				//图片比例小于显示区域比例
				int imgH = bitmapH*width/bitmapW;
				ViewGroup.LayoutParams lp = adImage.getLayoutParams();
				lp.height = (visibleH < imgH) ? visibleH : imgH;
				adImage.setLayoutParams(lp);

				adImage.setBackgroundDrawable(new BitmapDrawable(splashBitmap));
				Logger.debug(SplashActivity.class.getSimpleName(), "visibleH:" + visibleH + ", imgH:" + imgH + ", bottomH:" + headerViewLP.height);
			}
			else
			{
				//图片比例大于等于显示区域比例
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)adImage.getLayoutParams();
				lp.height = visibleH;
				lp.addRule(RelativeLayout.ABOVE, R.id.we);
				adImage.setLayoutParams(lp);

				// imgW is a height in bitmap pixels: the visible area's aspect applied to the
				// bitmap width. A 720x1600 bitmap with width 1080 and visibleH 1536 gives
				// 1536*720/1080 = 1024, and the centred crop starts at row (1600-1024)/2 = 288.
				// The branch condition keeps imgW at or below bitmapH, so the crop fits inside the
				// bitmap.
				int imgW = visibleH*bitmapW/width;
				splashBitmap = Bitmap.createBitmap(splashBitmap, 0, Math.abs(bitmapH - imgW)/2, bitmapW, imgW);
				adImage.setBackgroundDrawable(new BitmapDrawable(splashBitmap));
				Logger.debug(SplashActivity.class.getSimpleName(), "visibleH:" + visibleH + ", bottomH:" + headerViewLP.height);
			}
		}
		else
		{
			adImage.setVisibility(View.GONE);
			headerView.setVisibility(View.GONE);
			skipView.setVisibility(View.GONE);

			View imageLayout = findViewById(R.id.e1);
			imageLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.gi));
		}

		// showSkip is set only in the network branch, where splashInfo.netSplash exists for the
		// skip handler to read.
		if(!showSkip)
		{
			skipView.setVisibility(View.GONE);
		}

		adImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (splashInfo != null)
				{
					openAdTarget();
				}
			}
		});

		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventTracker.reportAdFlashSkip(SplashActivity.this, splashInfo.netSplash.getAdId());

				// Removing the pending timed message first keeps message 0 from being handled
				// twice.
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			}
		});
	}

	public String getVersionName()
	{
		String version;
		try{
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
			Log.e("version",version);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The fallback string is then what gets stored and compared under firstStartKey.
			version = getString(R.string.n6);
		}
		return version;
	}

	private void fadeInView(View viewLayout)
	{
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
		animation.setDuration(splashDelay);
		animation.setFillAfter(true);
		viewLayout.startAnimation(animation);

		if(hasSplashImage)
		{
			showSplashImage();
		}

		//检测是否点击推送调起app
		boolean hasPush = !TextUtils.isEmpty(getIntent().getStringExtra("NOTIFICATION_EXTRA"));
		if(!hasPush)
		{
			handler.sendEmptyMessageDelayed(0, splashDelay+displaySeconds*1000);
		}
		else
		{
			handleNotification();
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning here, for example from a target opened by a push or the ad, moves on at once
		// instead of waiting.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        TCAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dropping message 0 keeps the handler from starting an activity after destruction.
        handler.removeMessages(0);
        BitmapProcessor.recycle(splashBitmap);
    }

    private void uploadLanguageDaily()
    {
        //一天上传一次当前系统语言
		long lastUploadTimeMillis = SharedPrefs.getLong("language_upload_time", 0);
		long curTimeMillis = System.currentTimeMillis();
        // Whole UTC days since the epoch are compared, so a last upload at 23:59 UTC and a start
        // at 00:01 UTC count as different days; a stored 0 is day 0, so the first start uploads.
        if(lastUploadTimeMillis / (24*3600*1000) != curTimeMillis / (24*3600*1000))
        {
            EventTracker.reportLanguageLaunch(this, DeviceUtils.toLanguageCode(SharedPrefs.getString("app_language")));
			SharedPrefs.putLong("language_upload_time", curTimeMillis);
        }
    }

	private void uploadInstallStats()
	{
		long curTimeMillis = System.currentTimeMillis();
		long uploadGooglePlayPkgTimeMillis = SharedPrefs.getLong("STATISTICS_INSTALL_GOOGLE_PLAY_UPLOAD_TIME", 0);
		long uploadFacebookPkgTimeMillis = SharedPrefs.getLong("STATISTICS_INSTALL_FACEBOOK_UPLOAD_TIME", 0);
		long uploadRootTimeMillis = SharedPrefs.getLong("STATISTICS_ROOT_UPLOAD_TIME", 0);

		//是否安装google play
		if(curTimeMillis-uploadGooglePlayPkgTimeMillis >= 24*3600*1000)
		{
			String isInstallGooglePlay = AppInstallChecker.isInstalled(SplashActivity.this, "com.android.vending") ? "1" : "0";
			EventTracker.reportGooglePlayInstall(SplashActivity.this, isInstallGooglePlay);

			SharedPrefs.putLong("STATISTICS_INSTALL_GOOGLE_PLAY_UPLOAD_TIME", curTimeMillis);
		}

		//是否安装facebook
		if(curTimeMillis-uploadFacebookPkgTimeMillis >= 24*3600*1000)
		{
			String isInstallFacebook = FacebookUtils.isInstalled() ? "1" : "0";
			EventTracker.reportFacebookInstall(SplashActivity.this, isInstallFacebook);

			SharedPrefs.putLong("STATISTICS_INSTALL_FACEBOOK_UPLOAD_TIME", curTimeMillis);
		}

		//手机是否root
		if(curTimeMillis-uploadRootTimeMillis >= 24*3600*1000)
		{
			String hasRooted = RootChecker.isRooted() ? "1" : "0";
			EventTracker.reportRootStatus(SplashActivity.this, hasRooted);

			SharedPrefs.putLong("STATISTICS_ROOT_UPLOAD_TIME", curTimeMillis);
		}
	}

	private void showSplashImage()
	{
		//显示网络闪屏时上传一次展示ad_id
		EventTracker.reportAdFlashShow(this, splashInfo.netSplash.getAdId());

		adImage.setVisibility(View.VISIBLE);
	}

	private void openGameOrAssistAd(String appName, String pkgName, boolean isAssist)
	{
		Intent intent = new Intent(this, LoadingSplashADActivity.class);
		if(isAssist)
		{
			// The KEY_SPLASH_AD_TYPE values used here are 1 game, 2 assist, 3 activity and 4 tool.
			intent.putExtra("KEY_SPLASH_AD_TYPE", 2);
		}
		else
		{
			intent.putExtra("KEY_SPLASH_AD_TYPE", 1);
		}
		intent.putExtra("KEY_APP_NAME", appName);
		intent.putExtra("KEY_PKG_NAME", pkgName);
		startActivity(intent);
	}

	private void openUrl(String url)
	{
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			handler.sendEmptyMessage(0);
		}
	}

	private void openActivityAd(int activityId)
	{
		Intent intent = new Intent(this, LoadingSplashADActivity.class);
		intent.putExtra("KEY_SPLASH_AD_TYPE", 3);
		intent.putExtra("KEY_ACTIVITY_ID", activityId);
		startActivity(intent);
	}

	private void openHistoryPlugin(int uid){
		Intent intent = new Intent(this, HistoryPluginActivity.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}

	private void openToolAd(String appName, String pkgName){
		Intent intent = new Intent(this, LoadingSplashADActivity.class);
		intent.putExtra("KEY_SPLASH_AD_TYPE", 4);
		intent.putExtra("KEY_APP_NAME", appName);
		intent.putExtra("KEY_PKG_NAME", pkgName);
		startActivity(intent);
	}

	private void openAdTarget()
	{
		EventTracker.reportAdFlashBannerClick(this, splashInfo.netSplash.getAdId());

		//按广告类型打开游戏详情或者打开url
		if (splashInfo.netSplash.getJumpType() == 1 && !TextUtils.isEmpty(splashInfo.netSplash.getPkgName()) && !TextUtils.isEmpty(splashInfo.netSplash.getAppName())) {
			handler.removeMessages(0);
			openGameOrAssistAd(splashInfo.netSplash.getAppName(), splashInfo.netSplash.getPkgName(), false);
		} else if (!TextUtils.isEmpty(splashInfo.netSplash.getUrl())) {
			handler.removeMessages(0);
			openUrl(splashInfo.netSplash.getUrl());
		}
	}
}
