/*
 * Lists apps installed on the device that are not yet in the user's game database, and lets the
 * user pick several of them to add. loadLocalGames builds the candidate list from the installed
 * app store, skipping this app and any package the database already holds. It hands that list to a
 * new GameListAdapter, whose checked array marks picks by position. Item taps toggle those marks
 * and keep selectedCount and the button label in step. add() writes each pick that is still
 * installed to the database and finishes with RESULT_OK. InstallReceiver reloads the list, which
 * clears all picks.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AddMyGameListActivity extends BaseActivity {

  TextView titleView;
  private ListView gameList;
  private GameListAdapter adapter;
  /**
   * Raw list of AppInfo. Its order is the position index shared by the adapter's checked array and
   * by add().
   */
  ArrayList candidateGames;

 

  View bottomBar;
  TextView addButtonText;
  View emptyView;
  View contentView;
  UserGameDao localGameDb;
  InstallReceiver installReceiver;

  /**
   * Number of marks currently set in the adapter's checked array; reset to 0 on each reload.
   */
  int selectedCount = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cw);
    titleView = (TextView) findViewById(R.id.vo);
    titleView.setText(getResources().getString(R.string.oo));
    gameList = (ListView) findViewById(R.id.pb);
    addButtonText = (TextView) findViewById(R.id.pc);
    emptyView = findViewById(R.id.pd);
    contentView = findViewById(R.id.pa);
    bottomBar = findViewById(R.id.n);
    candidateGames = new ArrayList();
    localGameDb = new UserGameDao(this);
    loadLocalGames();
    registerInstallReceiver();
  }

  @Override
  protected void onDestroy() {
    try {
      // Errors during unregistering are swallowed so that super.onDestroy still runs.
      if (installReceiver != null)
        unregisterReceiver(installReceiver);
      installReceiver = null;
    } catch (Exception e) {

    }
    super.onDestroy();
  }

  private void registerInstallReceiver() {
    installReceiver = new InstallReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.alnoVo.download_change");
    filter.addAction("com.alnoVo.plugin_switch");
    try {
      // A registration failure is only printed, which leaves the list without automatic reloads.
      ReceiverUtils.registerInApp(this, installReceiver, filter);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void back(View v) {
    finish();
  }

  private void loadLocalGames() {
    emptyView.setVisibility(View.GONE);
    contentView.setVisibility(View.VISIBLE);
    bottomBar.setVisibility(View.VISIBLE);
    addButtonText.setText(getResources().getString(R.string.i));
    // Reloading drops all current picks, so the list and count are cleared here to match the new
    // adapter below, whose marks all start at 0.
    candidateGames.clear();
    selectedCount = 0;
    List<AppInfo> allLocalApps = (List<AppInfo>) xxApplication.appContext.getInstalledAppStore().getApps();
    for (AppInfo appInfo : allLocalApps) {
      // This app's own package is never offered.
      if (appInfo.getPackageName().equals(getPackageName())) {
        continue;
      }
      // Only packages with no database entry become candidates, so an app that has already been
      // added disappears on the next reload.
      if (localGameDb.getGameByPackage(appInfo.getPackageName()) == null) {
        candidateGames.add(appInfo);
      }
    }

    // A new adapter is built on each reload so that its checked array is sized to the current
    // list.
    adapter = new GameListAdapter(candidateGames, this);
    gameList.setAdapter(adapter);
    gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView adapterView, View arg1, int position, long arg3) {
        try {
          // A tap toggles the mark: 0 becomes 1 and raises the count, and any other value becomes
          // 0 and lowers it. For example, tapping rows 0, 2 and then 0 again leaves only row 2
          // marked, and the label reads the base text plus "(1)".
          if (adapter.checked[position] == 0) {
            adapter.checked[position] = 1;
            adapter.notifyDataSetChanged();
            selectedCount++;
          } else {
            adapter.checked[position] = 0;
            adapter.notifyDataSetChanged();
            selectedCount--;
          }
          if (selectedCount > 0) {
            addButtonText.setText(getResources().getString(R.string.i) + "(" + selectedCount + ")");
            bottomBar.setBackgroundColor(getResources().getColor(R.color.ag));
          } else {
            addButtonText.setText(getResources().getString(R.string.i));
            bottomBar.setBackgroundColor(getResources().getColor(R.color.ag));
          }
        } catch (Exception e) {

        }

      }
    });
    // With no candidates, the list and bottom bar are hidden and the empty view is shown.
    if (candidateGames.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      contentView.setVisibility(View.GONE);
      bottomBar.setVisibility(View.GONE);
    }

  }

  public void add(View v) {
    try {
      // Returns without doing anything when nothing is picked.
      if (adapter.checked.length == 0 || selectedCount <= 0) {
        return;
      }

      // Installed packages are read again because a picked app may have been removed since the
      // list was built.
      List<String> installedPackageNames = getInstalledPackageNames();
      boolean failOccur = false;
      int pos = 0;
      // pos advances in step with the checked array, so checked[pos] refers to
      // candidateGames.get(pos). For example, marks {1,0,1} add items 0 and 2.
      for (int checked : adapter.checked) {
        if (checked != 0) {
          if (installedPackageNames.contains(((AppInfo) candidateGames.get(pos)).getPackageName())) {
            GameProto.SoftData soft =
                GameProto.SoftData.newBuilder().setPackageName(((AppInfo) candidateGames.get(pos)).getPackageName()).build();
            // Stores the name, package and version, plus a SoftData proto that carries only the
            // package name, serialized to bytes.
            localGameDb.addIfAbsent(
                ((AppInfo) candidateGames.get(pos)).getAppName(),
                ((AppInfo) candidateGames.get(pos)).getPackageName(),
                ((AppInfo) candidateGames.get(pos)).getVersionName(), soft.toByteArray());
          } else {
            failOccur = true;
          }
        }
        pos++;
      }

      // Either way the screen finishes with RESULT_OK. failOccur only picks the toast: R.string.k
      // when every pick was added, R.string.j when some pick was no longer installed.
      if (!failOccur) {
        ToastHelper.show(AddMyGameListActivity.this, getString(R.string.k));
        setResult(RESULT_OK);
        finish();
      } else {
        ToastHelper.show(AddMyGameListActivity.this, getString(R.string.j));
        setResult(RESULT_OK);
        finish();
      }

    } catch (Exception r) {
      ToastHelper.show(AddMyGameListActivity.this, getString(R.string.j));
      r.printStackTrace();
    }
  }

 

  class GameListAdapter extends BaseAdapter {
    ArrayList items;
    Context context;
    /**
     * One entry per item: 0 for unpicked, nonzero for picked. The array stays null when the list
     * passed in is null.
     */
    public int[] checked;

    public GameListAdapter(ArrayList items, Context context) {
      super();
      this.items = items;
      this.context = context;
      if (items != null) {
        checked = new int[items.size()];
      }
    }

    @Override
    public int getCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
      // Returns null, and getItemId returns 0; getView and the click handling read items and
      // checked directly by position.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder = null;
      // A recycled row reuses its ViewHolder from the tag instead of looking up the child views
      // again.
      if (convertView == null) {
        convertView = View.inflate(context, R.layout.bp, null);
        holder = new ViewHolder();
        holder.iconView = (ImageView) convertView.findViewById(R.id.kv);
        holder.nameView = (TextView) convertView.findViewById(R.id.kw);
        holder.checkView = (ImageView) convertView.findViewById(R.id.ky);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.iconView.setBackgroundDrawable(((AppInfo) items.get(position)).getIcon());
      holder.nameView.setText(((AppInfo) items.get(position)).getAppName());
      // The check icon is chosen from this position's mark, so notifyDataSetChanged after a toggle
      // redraws it.
      if (checked[position] != 0) {
        holder.checkView.setBackgroundDrawable(context.getResources()
            .getDrawable(R.drawable.em));
      } else {
        holder.checkView.setBackgroundDrawable(context.getResources()
            .getDrawable(R.drawable.el));
      }
      holder.checkView.setId(position);
      return convertView;
    }

    class ViewHolder {
      ImageView iconView;
      TextView nameView;
      ImageView checkView;
    }
  }

  class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Reloads on an app installed or removed ("name" as PackageChangeReceiver sends it).
      if ("installrecerver".equals(intent.getStringExtra("name")) || "uninstallReceriver".equals(intent.getStringExtra("name"))) {
        loadLocalGames();
      }
    }

  }

  private List<String> getInstalledPackageNames() {
    PackageManager pManager = getPackageManager();
    List installGames = new LinkedList();
    // Flags 0 requests basic PackageInfo entries, and only each packageName is kept, in list
    // order.
    List allPackages = pManager.getInstalledPackages(0);
    for (int i = 0; i < allPackages.size(); ++i) {
      installGames.add(((PackageInfo) allPackages.get(i)).packageName);
    }
    return installGames;
  }

  public void refreshGetLocalGame(View v) {
    loadLocalGames();
  }

}
