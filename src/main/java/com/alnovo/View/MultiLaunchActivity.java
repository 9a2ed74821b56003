/*
 * Lists the download tasks held by the AppDownloadManager singleton and lets the user start,
 * install or retry a copy of an app. The adapter is bound to the manager's task list and
 * registered as its listener. A row click asks for a name, stops and resets the manager, then
 * starts a new download on a worker thread. Change broadcasts, onResume, onFileReady and onFailed
 * react to the manager's state.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.xmodlite.R;
import com.alnoVo.Model.DownloadItem;
import com.alnoVo.Widget.ExListView.ExListView;
import com.alnoVo.ad.AppDownloadManager;
import com.alnoVo.adapter.DownloadAdapter;
import com.alnoVo.DialogView.DialogHelper;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.Utils.ReceiverUtils;
import com.garrofen.utils.ApkUtils;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.system.RootChecker;
import com.garrofen.utils.process.ProcessChecker;

import java.io.File;
import java.util.ArrayList;

public class MultiLaunchActivity extends BaseActivity implements View.OnClickListener, DownloadAdapter.DownloadCallback
{
    private ExListView listView;
    private DownloadAdapter adapter;
    private ArrayList dataList;

    /**
     * Rows are redrawn only when the broadcast's package extra equals the manager's current
     * package; other packages or a missing extra are ignored.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String pkgName = intent.getStringExtra("package");
                if(!TextUtils.isEmpty(pkgName) && pkgName.equals(AppDownloadManager.getInstance().getPackageName()))
                {
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e_);

        // reset runs before initList, which then reads the task list and task state from the same
        // singleton.
        AppDownloadManager.getInstance().reset();
        initList();

        ReceiverUtils.registerInApp(this, downloadReceiver, new IntentFilter("com.alnoVo.download_change"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        String currentFilePath = AppDownloadManager.getInstance().getFilePath();
        // Redraws the rows when a current task points at a file path that no longer exists on
        // disk; an empty path or no current task leaves the list as is.
        if(!TextUtils.isEmpty(currentFilePath) && !new File(currentFilePath).exists() && AppDownloadManager.getInstance().getCurrentTask() != null)
        {
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        AppDownloadManager.getInstance().unregister();
    }

    private void initList()
    {
        listView = (ExListView) findViewById(R.id.ve);
        if (listView != null)
        {
            // onClick indexes dataList with a row's tag, so each row must be tagged with its
            // position in this list.
            dataList = (ArrayList) AppDownloadManager.getInstance().getTaskList();
            adapter = new DownloadAdapter(this, this, this, dataList);
            listView.setAdapter(adapter);

            listView.setPullLoadEnable(false);
            listView.setPullRefreshEnable(false);

            // Without an existing task the adapter is attached as listener later, on the worker
            // thread that starts a download from onClick.
            if(AppDownloadManager.getInstance().hasTask())
            {
                AppDownloadManager.getInstance().setListener(adapter);
            }
        }
    }

    public void back(View view)
    {
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // A row without an Integer tag makes this unboxing throw.
        int tag = (Integer)view.getTag();
        final DownloadItem item = (DownloadItem) dataList.get(tag);

        DialogHelper.showInputDialog(this, getString(R.string.oc), getString(R.string.of), getString(R.string.ix), getString(R.string.a8), new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // Any running download is stopped and the manager reset before the new download
                // starts.
                AppDownloadManager.getInstance().stop();
                AppDownloadManager.getInstance().reset();

                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // The name typed for the copy comes from the confirming view's tag and is
                        // null when it has none.
                        String dir = (view != null && view.getTag() != null) ? (String)view.getTag() : null;
                        AppDownloadManager.getInstance().setListener(adapter);
                        AppDownloadManager.getInstance().startDownload(xxApplication.appContext, item.getAppInfo().getPackageName(), dir);
                    }
                }.start();
            }
        }, item.getAppInfo().getAppName(), 50);
    }

    @Override
    public void onFileReady(final String filePath)
    {
        if(!TextUtils.isEmpty(filePath))
        {
            // On a rooted device, a getInstallState result of 1 ends handling with neither install
            // nor queueing.
            if(RootChecker.isRooted() && ApkUtils.getInstallState(this, filePath) == 1)
            {
                return;
            }

            // If the process check for this app's own package fails, the path is queued on the
            // manager; otherwise installation starts at once.
            if(!ProcessChecker.isProcessRunning(this, getPackageName()))
            {
                AppDownloadManager.getInstance().enqueue(filePath);
            }
            else
            {
                ApkUtils.install(this, new File(filePath));
            }
        }
    }

    @Override
    public void onFailed()
    {
        // The toast shows the manager's count followed by a string resource, and the manager is
        // then stopped and reset as before a new download.
        ToastHelper.show(xxApplication.appContext, AppDownloadManager.getInstance().getCount() + getString(R.string.og));

        AppDownloadManager.getInstance().stop();
        AppDownloadManager.getInstance().reset();
    }
}
