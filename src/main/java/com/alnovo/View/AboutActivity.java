/*
 * Shows the app's version and the state of a client update, and opens web pages for the license
 * agreement, introduction and privacy policy. onCreate binds the views, reads the current state
 * from ClientUpdateDownloader to set up the update area, then registers a receiver for
 * "com.xmodlite.client_update" broadcasts that keep that area current. onDestroy unregisters that
 * receiver. showProgress and showDownloadComplete are the only methods that switch the update area
 * into view, and the button they show restarts the download through the same downloader.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.Utils.AppEventSender;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.Utils.UsageReporter;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.download.ClientUpdateDownloader;
import com.garrofen.utils.log.Logger;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

  private TextView versionView;
  private TextView updateButton;
  private View updateLayout;
  private View checkUpdateView;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cs);
    initViews();
    // Must run after initViews, because the state handlers write to the views it binds.
    checkUpdateState();
    registerUpdateReceiver();
  }

  private void initViews() {
    versionView = (TextView) findViewById(R.id.oz);
    checkUpdateView = findViewById(R.id.p1);
    updateLayout = findViewById(R.id.p2);
    progressBar = (ProgressBar) findViewById(R.id.p3);

    updateButton = (TextView) findViewById(R.id.p4);
    updateButton.setOnClickListener(this);

    initLogView();
  }

  private void checkUpdateState() {
    try {
      PackageManager pm = getPackageManager();
      // Reads the installed version name by this fixed package name. If the package is not found,
      // the label keeps its layout text and the update state is still checked.
      PackageInfo packInfo = pm.getPackageInfo("com.xmodlite", 0);
      versionView.setText(getResources().getString(R.string.n8) + packInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // States 1 and 3 both lead to the finished look and state 2 to the progress look. Any other
    // value leaves the layout as inflated, with the check-update view showing.
    int state = ClientUpdateDownloader.getInstance(this).getState();
    switch (state) {
      case 1:
      case 3:
        showDownloadComplete();
        break;
      case 2:
        // No progress figures are stored here, so the bar starts with max 0 and progress 0 until a
        // broadcast supplies real values.
        int progress = 0;
        int total = 0;
        showProgress(progress, total);
        break;

      default:
        break;
    }
  }

  public void open_useragreement(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    // A fixed platform parameter comes first, so the common device parameters are joined after it
    // with "&".
    String url = "http://www.vendor.example/more/syxy.html?platform=android&" + DeviceUtils.getCommonParams();
    Logger.debug("AboutActivity", "url " + url);
    intent.putExtra("url", url);
    intent.putExtra("title", "License Agreement");
    startActivity(intent);
  }

  public void back(View v) {
    finish();
  }

  public void introduction(View v) {
    EventTracker.reportIntroductionClick(this);
    Intent intent = new Intent(this, WebviewActivity.class);
    String url = "http://www.vendor.example/introduction/index.html?platform=android&" + DeviceUtils.getCommonParams();
    Logger.debug("AboutActivity", "url " + url);
    intent.putExtra("url", url);
    intent.putExtra("title", "Introduction");
    startActivity(intent);
  }

  public void clientupdate(View v) {
    // Does nothing once the update area is visible, which happens only after showProgress or
    // showDownloadComplete has run.
    if (updateLayout.getVisibility() != View.VISIBLE) {
      EventTracker.reportCheckUpdateClick(this);
      AppEventSender.sendEvent(this, 1021);
      // The report is sent only when external storage is mounted; otherwise a long toast is shown
      // instead.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        UsageReporter.sendReport(this, ForumProto.RequestType.RT_User);
      } else {
        Toast.makeText(this, getResources().getString(R.string.m0), Toast.LENGTH_LONG).show();
      }
    }
  }

  public void contact(View v) {
    Intent intent = new Intent(this, ContactActivity.class);
    startActivity(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
  
  private void registerUpdateReceiver() {
    IntentFilter filter = new IntentFilter("com.xmodlite.client_update");
    try {
      // If registering throws, the receiver is unregistered and then registered again with the
      // same filter.
      registerReceiver(updateReceiver, filter);
    } catch (Exception e) {
      unregisterReceiver(updateReceiver);
      registerReceiver(updateReceiver, filter);
    }
  }

  private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.xmodlite.client_update")) {
        // A missing state extra reads as -1 and falls to default, so nothing changes.
        switch (intent.getIntExtra("state", -1)) {
          case 2: {
            // Missing progress or total extras default to 0.
            int progress = intent.getIntExtra("progress", 0);
            int total = intent.getIntExtra("total", 0);
            showProgress(progress, total);
          }
            break;
          case 3: {
            showDownloadComplete();
          }
            break;
          case 1: {
            showDownloadComplete();
          }
            break;

          default:
            break;
        }
      }
    }
  };

  @Override
  protected void onDestroy() {
    try {
      // The exception is ignored so that super.onDestroy is still reached if unregistering fails.
      unregisterReceiver(updateReceiver);
    } catch (Exception e) {
    }
    super.onDestroy();
  }

  private void showDownloadComplete() {
    checkUpdateView.setVisibility(View.GONE);
    updateLayout.setVisibility(View.VISIBLE);
    // The button is made clickable only here; showProgress turns clickability off, so onClick's
    // retry cannot be triggered while progress is showing.
    updateButton.setClickable(true);
    updateButton.setText(R.string.ke);
    updateButton.setBackgroundResource(R.drawable.j0);
  }

  private void showProgress(int progress, int total) {
    checkUpdateView.setVisibility(View.GONE);
    updateLayout.setVisibility(View.VISIBLE);
    // Max is set before progress, so the value is measured against the new total; for example,
    // progress 30 of total 120 fills a quarter of the bar.
    progressBar.setMax(total);
    progressBar.setProgress(progress);
    updateButton.setClickable(false);
    updateButton.setText(R.string.m2);
    updateButton.setBackgroundResource(R.drawable.u);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      // Only the update button is handled, and it asks the downloader to retry.
      case R.id.p4: {
        ClientUpdateDownloader.getInstance(this).retryDownload();
      }
        break;

      default:
        break;
    }
  }

  public void openPrivacy(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    // Unlike the other pages, this URL has no device parameters appended.
    String url = "http://www.vendor.example/more/privacy.html";
    Logger.debug("AboutActivity", "url " + url);
    intent.putExtra("url", url);
    intent.putExtra("title", "Privacy Policy");
    startActivity(intent);
  }
  
  private void initLogView() {
    TextView logView = (TextView) findViewById(R.id.p7);
      // The log view is shown only when logging is enabled; otherwise it keeps the visibility set
      // in the layout.
      if (Logger.logEnabled) {
          logView.setVisibility(View.VISIBLE);
          logView.append("Log Open!");
      }
  }
}
