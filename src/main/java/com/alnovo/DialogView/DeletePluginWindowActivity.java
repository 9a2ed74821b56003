/*
 * Confirms removal of the plugin held in the static pluginInfo, which must be set before this
 * activity starts because ok() reads its id. Confirm deletes the plugin file under the app's
 * app_plugin directory and updates the assistant JSON, removes the database row and any pending
 * upgrade entry, then closes this dialog and the detail screen. It then refreshes the installed
 * list if that screen is active and broadcasts com.alnoVo.plugin_switch with plugin_switch=true.
 */
package com.alnoVo.DialogView;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.Utils.Utility;
import com.alnoVo.View.AssistDetailActivity;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.View.InstalledActivity;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.pkgstate.PackageStateManager;

import java.io.File;
import java.io.IOException;

public class DeletePluginWindowActivity extends BaseActivity {
    public static int requestCode = 101;
    public static PluginProto.PluginInfo pluginInfo;
    private Intent resultIntent;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q);

        resultIntent = new Intent();
        resultIntent.setAction("com.alnoVo.plugin_switch");
        context = this;

        // Result code 1 is set up front, so the caller gets it whether the user confirms or
        // cancels.
        setResult(1);
        TextView title = (TextView) findViewById(R.id.c_);
        TextView ok = (TextView) findViewById(R.id.cc);
        TextView cancel = (TextView) findViewById(R.id.cb);
        title.setText(R.string.cb);
        ok.setText(R.string.cd);
        cancel.setText(R.string.ca);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok(v);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });

    }

    public void ok(View target) {
        // For plugin id 42 this is /data/data/<package>/app_plugin/42.
        String pluginPath = "/data/data/" + getPackageName() + "/app_plugin/" + pluginInfo.getId();

        // 如果存在这么一个文件
        File file = new File(pluginPath);
        if (file.exists()) {
            // File.delete fails on a non-empty directory, so Utility.RemoveFile is tried next.
            if (!file.delete()) {
                try {
                    Utility.RemoveFile(file.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The JSON update with action 2 runs only when the file existed; the database row and
            // upgrade entry are cleaned either way.
            Utility.doUpdateAssistantJSON(2, new int[]{pluginInfo.getId()});
        }
        UserPluginDao dao = new UserPluginDao(this);
        dao.delete(pluginInfo.getId());

        // delete the pg id from the upgrade list;
        if (PackageStateManager.upgradeMap.containsKey(pluginInfo.getId())) {
            PackageStateManager.upgradeMap.remove(pluginInfo.getId());
        }
        showToast(getResources().getString(R.string.lo));
        // finish() only schedules closing, so the steps after it still run.
        finish();
        AssistDetailActivity.finishInstance();
        //刷新布局
        if (InstalledActivity.active) {
            // The static adapter is refreshed only while InstalledActivity reports itself active.
            InstalledActivity.adapter.notifyDataSetChanged();
        }
        resultIntent.putExtra("plugin_switch", true);
        context.sendBroadcast(resultIntent);
    }

    public void cancel(View target) {
        finish();
    }

}
