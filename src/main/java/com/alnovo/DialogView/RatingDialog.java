/*
 * A dialog that invites the user to rate the app, showing one of four labels at random and opening
 * the store page from its positive button. shouldShowRating gates it with a launch counter and a
 * seven-day gap kept in SharedPrefs, and show() resets both.
 */
package com.alnoVo.DialogView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.xxApplication;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.Random;

public class RatingDialog extends Dialog {

	public RatingDialog(Context context) {
		super(context, R.style.a3);
		initViews();
	}

	private int[] labelResIds = new int[]{
			R.string.jj,
			R.string.jk,
			R.string.jl,
			R.string.jm
	};

	private void initViews() {

		setContentView(R.layout.x);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		findViewById(R.id.df).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				dismiss();
			}
		});
		findViewById(R.id.dg).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dismiss();
				openMarketPage(getContext());
			}
		});

		TextView labelText = (TextView) findViewById(R.id.de);
		labelText.setText(pickRandomLabel());
	}

	private int pickRandomLabel() {

		int resId = new Random().nextInt(labelResIds.length);

		if ((resId < 0) || (resId >= labelResIds.length)) {
			resId = 0;
		}

		return labelResIds[resId];
	}

	@Override
	public void show() {
		super.show();

		// Stores the whole-day number since the epoch (ms / 1000 / 24 / 3600) and resets the
		// counter, so the next prompt needs nine more checks and at least seven days.
		SharedPrefs.put("RATING_SHOWN_LAST_TIME_DAY", System.currentTimeMillis() / 1000 / 24 / 3600);
		SharedPrefs.put("RATING_LAUNCH_TIME", 0);
	}

	public static void openMarketPage(Context context) {

		// Tries the market: URI first and then the web store URL; if neither resolves, nothing
		// opens, yet RATING_HAS_MADE is still set, which stops all later prompts.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

		// Verify it resolves
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {

			intent.setData(Uri.parse(
					"https://play.google.com/store/apps/details?id=" + context.getPackageName()));

			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(intent);
			}
		}

		SharedPrefs.put("RATING_HAS_MADE", true);
		EventTracker.reportRateClick(xxApplication.appContext);
	}

	public static boolean shouldShowRating() {

		if (SharedPrefs.get("RATING_HAS_MADE", false)) {
			return false;
		}

		int launchCount = SharedPrefs.get("RATING_LAUNCH_TIME", 0);
		// Each call below the threshold bumps the counter, so stored values 0 to 7 return false
		// and the ninth call is the first to reach the day check.
		if (launchCount + 1 < 9) { // only when user've launched xxA 9 times

			SharedPrefs.put("RATING_LAUNCH_TIME", launchCount + 1);
			return false;
		}

		long last = SharedPrefs.get("RATING_SHOWN_LAST_TIME_DAY", 0L);

		// With no stored day, last is 0 and the gap is huge, so the first check that gets this far
		// returns true.
		return System.currentTimeMillis() / 1000 / 24 / 3600 - last >= 7;
	}
}
