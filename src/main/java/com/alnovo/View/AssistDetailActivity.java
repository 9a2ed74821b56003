/*
 * Displays one plugin's name, version, size, author, update date, requirements and conflicts, and
 * lets the user download it. onCreate binds the views, then loadPluginDetail fills the fields from
 * the PluginInfo handed over through LinkLauncher.LaunchState. When the screen is opened with
 * fromHistoryPluginActivity, it also names the download after a hash of its URL, registers
 * DownloadReceiver, and sets the action button from the locally stored plugin version. Pressing
 * the button starts a DownloadTask. The receiver then follows broadcasts for that name to hide the
 * progress view and switch the button between its install and installed looks.
 */
package com.alnoVo.View;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.DialogView.DeletePluginWindowActivity;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.ad.LinkLauncher;
import com.alnoVo.database.FileManager;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.DownloadTask;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.ImageLoader;
import com.garrofen.utils.common.FileHashUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the details of a plugin passed through LinkLauncher.LaunchState. The static instance lets
 * finishInstance close this screen from elsewhere.
 */
public class AssistDetailActivity extends BaseActivity {

  /**
   * Static handle used by finishInstance; it holds this screen from the end of onCreate until
   * onDestroy.
   */
  private static Activity instance;
  private static boolean isVisible = false;
  private RelativeLayout rootLayout;
  private ImageView iconView;
  private TextView nameView, versionView, sizeView, dateView, authorView, requiresView,
      incompatibleView;
  private View incompatibleLayout;
  private View requiresLayout;
  private TextView actionButton;
  private View progressView;
  private PluginProto.PluginInfo pluginInfo;
  private DownloadReceiver downloadReceiver;
  private FileManager pluginManager;
  /**
   * String form of the hash of the download URL. It names the zip file and the FileManager record,
   * and DownloadReceiver matches it against each broadcast's name extra.
   */
  private String pluginName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cx);
    bindViews();
    loadPluginDetail();
    isVisible = true;
    // Set after loadPluginDetail, so the handle is stored even when that method has already called
    // finish because no data was waiting.
    instance = this;
  }

  private void bindViews() {
    rootLayout = (RelativeLayout) findViewById(R.id.be);
    iconView = (ImageView) findViewById(R.id.ph);
    nameView = (TextView) findViewById(R.id.pi);
    versionView = (TextView) findViewById(R.id.pl);
    sizeView = (TextView) findViewById(R.id.pm);
    dateView = (TextView) findViewById(R.id.h9);
    authorView = (TextView) findViewById(R.id.ha);
    requiresView = (TextView) findViewById(R.id.hc);
    incompatibleView = (TextView) findViewById(R.id.hf);
    actionButton = (TextView) findViewById(R.id.pt);
    progressView = findViewById(R.id.aj);
    incompatibleLayout = findViewById(R.id.pp);
    requiresLayout = findViewById(R.id.pn);

    // A tap on the root layout closes the screen.
    rootLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    actionButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The action is chosen by comparing the button's current text with string resources:
        // R.string.lm leads to the delete window and R.string.d_ to a download. Any other text,
        // such as the installed label, does nothing.
        if (actionButton.getText().equals(getResources().getString(R.string.lm))) {
          EventTracker.reportUninstallMod(instance, pluginInfo
              .getBaseInfo().getName());
          EventTracker.reportManageModUninstall(instance, pluginInfo
              .getBaseInfo().getName());
          Intent intent =
              new Intent(AssistDetailActivity.this, DeletePluginWindowActivity.class);
          // The delete window reads the plugin through its static field, which is set just before
          // that window is started.
          DeletePluginWindowActivity.pluginInfo = pluginInfo;
          startActivity(intent);
        } else if (actionButton.getText().equals(getResources().getString(R.string.d_))) {
          EventTracker.reportInstallMod(instance, pluginInfo
              .getBaseInfo().getName());
          EventTracker.reportHistoryInstall(instance, pluginInfo
              .getBaseInfo().getName(), pluginInfo.getBaseInfo().getVersion());
          boolean download = true;
          // A missing file shows a short toast and skips the download; an empty URL shows a long
          // toast and returns.
          if (pluginInfo.getBaseInfo().getFile() == null) {
            Toast.makeText(AssistDetailActivity.this, R.string.dg, Toast.LENGTH_SHORT).show();
            download = false;
          } else if (pluginInfo.getBaseInfo().getFile().getDownloadUrl().length() == 0) {
            Toast.makeText(AssistDetailActivity.this,
                getResources().getString(R.string.dg), Toast.LENGTH_LONG).show();
            download = false;
            return;
          }

          if (download) {
            // Remove any earlier download record and file before downloading again
            if (pluginManager.find(pluginName) != null) {
              pluginManager.delete(pluginName);
            }
            // The path is downloadDir plus pluginName plus ".zip", so it relies on pluginName
            // having been set in loadPluginDetail.
            File pluginfile = new File(xxApplication.downloadDir + pluginName + ".zip");
            if (pluginfile.exists()) {
              pluginfile.delete();
            }
            new DownloadTask(AssistDetailActivity.this, pluginInfo).startDownload();
            // The progress view is shown right away, and DownloadReceiver hides it when a later
            // state arrives.
            progressView.setVisibility(View.VISIBLE);
          }
        }
      }

    });
  }

  private void loadPluginDetail() {
    Bundle bundle = this.getIntent().getExtras();
    // With no extras, nothing is loaded and the screen keeps its laid-out contents.
    if (bundle != null) {
      try {
        pluginInfo = LinkLauncher.LaunchState.getInstance().getDetailInfo();
        // The handed-over info is cleared at once, so a later launch cannot pick up this plugin.
        // If no info was waiting, the screen finishes.
        LinkLauncher.LaunchState.getInstance().setDetailInfo((PluginProto.PluginInfo) null);

        if (pluginInfo == null) {
          finish();
        } else {
          nameView.setText(pluginInfo.getBaseInfo().getName());
          versionView.setText(getResources().getString(R.string.n6)
              + pluginInfo.getBaseInfo().getVersion());
          // The byte count is divided by 1000 and cut to one digit after the point. For example,
          // size 123456 gives "123.456", then "123.4", and the label shows 123.4KB.
          String sizetemp = String.valueOf(pluginInfo.getBaseInfo().getFile().getSize() / 1000.0);
          sizetemp = sizetemp.substring(0, sizetemp.indexOf(".") + 2);
          sizeView.setText(getResources().getString(R.string.l3) + sizetemp + "KB");
          authorView
              .setText(getResources().getString(R.string.n7) + pluginInfo.getBaseInfo().getAuthor());
          // The update time is in seconds and is widened to milliseconds with 1000L before
          // building the Date. It is shown as month/day/year without leading zeros.
          Date date = new Date(pluginInfo.getBaseInfo().getUpdateTime() * 1000L);
          SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
          dateView.setText(getResources().getString(R.string.m1)
              + dateFormat.format(date));

          requiresView.setText(StringUtils.listToString(pluginInfo.getRequiresList()));

          // Each of these rows is hidden when its joined list is empty.
          if (TextUtils.isEmpty(requiresView.getText())) {
            requiresLayout.setVisibility(View.GONE);
          }
          incompatibleView.setText(StringUtils.listToString(pluginInfo.getIncompatiblesList()));
          if (TextUtils.isEmpty(incompatibleView.getText())) {
            incompatibleLayout.setVisibility(View.GONE);
          }



          // An empty image URL shows the default icon. Otherwise ImageLoader loads the image,
          // using that same icon as a placeholder.
          if (pluginInfo.getIcon().getImageUrl().length() != 0) {

            ImageLoader.getInstance().displayImage(pluginInfo.getIcon().getImageUrl(), iconView,
                R.drawable.eu);
          } else {
            iconView.setImageResource(R.drawable.eu);
          }

          // Only this path registers the receiver, creates the FileManager and sets pluginName.
          // Without the flag, the button keeps its layout text.
          if (bundle.getBoolean("fromHistoryPluginActivity", false)) {
            registerDownloadReceiver();
            pluginManager = new FileManager(this);
            try {
              pluginName =
                  String.valueOf(FileHashUtils.computeHash(pluginInfo.getBaseInfo().getFile().getDownloadUrl()));
            } catch (IOException e) {
              e.printStackTrace();
            }
            UserPluginDao db = new UserPluginDao(this);
            ProtoHolder localPluginVo = db.getPlugin(pluginInfo.getPluginId());
            // 查看本地是否安装了此版本
            if (localPluginVo != null
                && localPluginVo.getProto().getBaseInfo().getVersion()
                    .equals(pluginInfo.getBaseInfo().getVersion())) {
              updateActionButton(true);
            } else {
              updateActionButton(false);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  private void registerDownloadReceiver() {
    downloadReceiver = new DownloadReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.alnoVo.download_change");
    registerReceiver(downloadReceiver, filter);
  }

  class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String markName = intent.getExtras().getString("name");
      // Broadcasts for other downloads, or with no name, are ignored.
      if (markName == null || !markName.equals(pluginName)) {
        return;
      }

      // State 0 shows progress. State 3 hides it, offers install again and shows R.string.h2.
      // State 1 hides it, marks the plugin installed, shows R.string.h3 and broadcasts
      // plugin_switch with true. Any other state hides progress and marks the plugin installed.
      if (intent.getExtras().getInt("state") == 0) {
        if (progressView.getVisibility() != View.VISIBLE) {
          progressView.setVisibility(View.VISIBLE);
        }
      } else if (intent.getExtras().getInt("state") == 3) {
        progressView.setVisibility(View.GONE);
        updateActionButton(false);
        ToastHelper.showRes(
            AssistDetailActivity.this, R.string.h2);
      } else if (intent.getExtras().getInt("state") == 1) {
        progressView.setVisibility(View.GONE);
        updateActionButton(true);
        ToastHelper.showRes(
            AssistDetailActivity.this, R.string.h3);
        Intent mIntent = new Intent("com.alnoVo.plugin_switch");
        mIntent.putExtra("plugin_switch", true);
        sendBroadcast(mIntent);
      } else {
        progressView.setVisibility(View.GONE);
        updateActionButton(true);
      }

    }

  }

  /**
   * The installed look disables the button and sets R.string.h5. The other look enables it with
   * R.string.d_, the text the click handler treats as a download request.
   */
  private void updateActionButton(boolean installed) {
    if (installed) {
      actionButton.setBackgroundDrawable(getResources().getDrawable(
          R.drawable.ig));
      actionButton.setText(getResources().getString(R.string.h5));
      actionButton.setTextColor(getResources().getColor(R.color.c0));
      actionButton.setEnabled(false);
    } else {
      actionButton.setBackgroundDrawable(getResources().getDrawable(
          R.drawable.ih));
      actionButton.setText(getResources().getString(R.string.d_));
      actionButton.setTextColor(getResources().getColor(R.color.al));
      actionButton.setEnabled(true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  public static void finishInstance() {
    // Acts only while an instance is alive, so a call after onDestroy has no effect.
    if (isVisible && instance != null) {
      instance.finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isVisible = false;
    instance = null;
    // The receiver exists only when it was registered on the history path, so the null check skips
    // unregistering one that was never registered.
    if (downloadReceiver != null) {
      unregisterReceiver(downloadReceiver);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
