/*
 * Contact screen whose public methods each take a View and open an outside page, mail, sharing or
 * the store listing. Most of them open WebviewActivity with url and title extras. website appends
 * the DeviceUtils common parameters to its URL. rate first records the current time and a rated
 * flag in SharedPrefs, then opens the store listing through a VIEW intent.
 */
package com.alnoVo.View;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Tool.MailUtils;
import com.alnoVo.Utils.DeviceUtils;
import com.alnoVo.Utils.ShareUtils;
import com.alnoVo.View.Base.BaseActivity;
import com.garrofen.utils.prefs.SharedPrefs;
import com.garrofen.utils.log.Logger;

import java.util.Date;

public class ContactActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.d3);
  }

  public void back(View v) {
    finish();
  }

  public void rate(View v) {
    // Stores the current time in seconds (milliseconds divided by 1000) under
    // Rate_lastTimeShowTime in the default prefs file, and sets IsRate_Googleplay to true.
    SharedPrefs.putLong("Rate_lastTimeShowTime", (new Date().getTime()) / 1000, SharedPrefs.DEFAULT_FILE);
    SharedPrefs.putBoolean("IsRate_Googleplay", true, SharedPrefs.DEFAULT_FILE);
    String playUrl = "https://play.google.com/store/apps/details?id=com.xmodlite";
    Uri locationUri = Uri.parse(playUrl);
    startActivity(new Intent("android.intent.action.VIEW", locationUri));
  }

  public void facebook(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    intent.putExtra("url", "https://www.facebook.com/vendorpage");
    intent.putExtra("title", "Like Us");
    startActivity(intent);
  }

  public void twitter(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    intent.putExtra("url", "https://twitter.com/vendorpage");
    intent.putExtra("title", "Follow Us");
    startActivity(intent);
  }

  public void youtube(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    intent.putExtra("url", "https://www.youtube.com/channel/vendorchannel/");
    intent.putExtra("title", "Subscribe Us");
    startActivity(intent);
  }

  public void email(View v) {

    // Passes the R.string.qr text and two empty strings to MailUtils.sendMail.
    MailUtils.sendMail(this, getResources().getString(R.string.qr), "", "");
  }

  public void website(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    // The common parameters follow the "?" directly and form the whole query.
    String url = "http://m.vendor.example?" + DeviceUtils.getCommonParams();
    Logger.debug("ContactActivity", "url " + url);
    intent.putExtra("url", url);
    intent.putExtra("title", "Official Website");
    startActivity(intent);
  }

  public void vk(View v) {
    Intent intent = new Intent(this, WebviewActivity.class);
    intent.putExtra("url", "http://vk.com/vendorpage");
    intent.putExtra("title", "Follow Us");
    startActivity(intent);
  }

  public void share(View v) {
    ShareUtils.shareApp(this);
  }
}
