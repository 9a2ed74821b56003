/*
 * Implements an image-based on/off switch whose state lives in SharedPrefs under the
 * GameSpeedSwitchIsOpen key, not in the view, so every instance reads and writes the same flag.
 * Each constructor paints the background from that flag. toggle() turns the switch off directly,
 * but before the first enable it shows a one-time confirmation dialog. Each state change then
 * rewrites or deletes the speedm.json filter through saveSpeedFilter, which is public and static
 * and so can run without an instance.
 */
package com.alnoVo.Widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.xmodlite.R;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Utils.Utility;
import com.alnoVo.fragment.MyGameFragment;
import com.garrofen.data.JsonDownloader;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class GameSpeedSwitch extends ImageView {

    private ImageView indicatorView;

    public GameSpeedSwitch(Context context) {
        super(context);

        updateBackground();
    }

    public GameSpeedSwitch(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        updateBackground();
    }

    public GameSpeedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateBackground();
    }

    /**
     * Keeps the drawable in line with the stored flag, showing off (e4) when the key has never
     * been written.
     */
    private void updateBackground() {
        if (SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false)) {
            setBackgroundResource(R.drawable.e5);
        } else {
            setBackgroundResource(R.drawable.e4);
        }
    }

    /**
     * The flag is stored before saveSpeedFilter runs, because saveSpeedFilter reads it back from
     * SharedPrefs and writes the filter only when it is true.
     */
    private void turnOn() {
        setBackgroundResource(R.drawable.e5);
        SharedPrefs.putBoolean("GameSpeedSwitchIsOpen", true);

        if (indicatorView != null) {
            indicatorView.setVisibility(View.GONE);
        }

        saveSpeedFilter(MyGameFragment.gameList);
    }

    /**
     * Storing false first sends saveSpeedFilter into its else branch, which deletes the filter
     * file whatever the game list holds.
     */
    private void turnOff() {
        setBackgroundResource(R.drawable.e4);
        SharedPrefs.putBoolean("GameSpeedSwitchIsOpen", false);

        if (indicatorView != null) {
            indicatorView.setVisibility(View.VISIBLE);
        }

        saveSpeedFilter(MyGameFragment.gameList);
    }

    /**
     * The first-click flag is cleared before the dialog appears, so later taps skip the dialog
     * whatever the user chose in it; on that first tap turnOn runs only from the dialog's click
     * listener.
     */
    public void toggle() {
        if (SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false)) {
            turnOff();
        } else {
            if (SharedPrefs.getBoolean("GameSpeedSwitchIsFirstClick", true)) {
                SharedPrefs.putBoolean("GameSpeedSwitchIsFirstClick", false);

                DialogHelper.showSimpleDialog(getContext(), getResources().getString(R.string.ld), getResources().getString(R.string.l4), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        turnOn();
                    }
                });
            } else {
                turnOn();
            }
        }
    }

    public boolean getIsOpen() {
        return SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false);
    }

    /**
     * Collects the package names that pass isSpeedFilterPackage and writes them with
     * doUpdateSpeedMJSON; an empty result or a closed switch deletes the file, and a null list
     * with the switch open leaves it untouched. Example: entries [null, "a.b", ""] keep only
     * "a.b", if it passes, and log positions 0 and 2 as invalid.
     */
    public static void saveSpeedFilter(ArrayList<AppInfo2> gameList) {
        if (SharedPrefs.getBoolean("GameSpeedSwitchIsOpen", false)) {
            if (gameList != null) {
                String[] packages;
                List<String> mList = new ArrayList<String>();

                for (int i = 0; i < gameList.size(); i++) {
                    if (gameList.get(i) != null && !TextUtils.isEmpty(gameList.get(i).getPackageName()) &&
                            isSpeedFilterPackage(gameList.get(i).getPackageName())) {
                        mList.add(gameList.get(i).getPackageName());
                    } else {
                        Logger.log("GameSpeedSwitch", "position " + i + " is invalid");
                    }
                }

                packages = mList.toArray(new String[mList.size()]);
                Logger.log("GameSpeedSwitch", "package name length " + packages.length);

                if (packages.length > 0) {
                    Utility.doUpdateSpeedMJSON(packages);
                } else {
                    Utility.doRemoveFile("/data/data/com.xmodlite/xx-filter/speedm.json");
                }
            }
        } else {
            Utility.doRemoveFile("/data/data/com.xmodlite/xx-filter/speedm.json");
        }
    }

    /**
     * A package passes when the downloader has no entry for it, or when its entry's pkg passes
     * isValid, so only a package whose entry fails validation is left out.
     */
    private static boolean isSpeedFilterPackage(String packageName) {
        JsonDownloader.Entry entry = JsonDownloader.getEntry(packageName);

        return entry == null || JsonDownloader.isValid(entry.pkg);
    }

}
