/*
 * Lists plugins for a uid taken from the launching intent. SearchAssistLoader loads them and
 * reports back through handler, whose message codes switch between the list, the empty view and
 * the error view. onCreate registers the download receiver, binds the views, sets the context and
 * then starts the first load. Tapping a row stores its PluginInfo in LinkLauncher.LaunchState and
 * opens AssistDetailActivity. PluginStateReceiver shows or hides the downloading overlay for the
 * adapter's file, and while that overlay is visible neither Back nor the back button closes the
 * screen.
 */
package com.alnoVo.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.proto.model.PluginProto;
import com.xmodlite.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.adapter.AssistListAdapter;
import com.alnoVo.download.SearchAssistLoader;
import com.alnoVo.ad.LinkLauncher;
import com.garrofen.utils.ToastHelper;

import java.util.List;

public class HistoryPluginActivity extends BaseActivity {

    private View downloadingView;
    private View progressView;
    private ListView listView;
    /**
     * Filled from handler message 1; item clicks index into it by list position.
     */
    private List pluginList;
    /**
     * Null until a non-empty result arrives, so onResume and the receiver check it first.
     */
    public AssistListAdapter pluginAdapter;
    private PluginStateReceiver stateReceiver;
    private View errorView;
    private View loadingView;
    private Context context;
    /**
     * Plugin owner id read from the intent extras; stays 0 when there are no extras.
     */
    private int uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dy);

        // The receiver reads downloadingView, which bindClickListeners assigns next.
        registerStateReceiver();

        bindClickListeners();

        initContext();

        initList();
    }

    private void bindClickListeners() {
        findViewById(R.id.be).setOnClickListener(new
                                                         View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View v) {
                                                                 // Closes only when no download overlay is showing.
                                                                 if (downloadingView.getVisibility() == View.GONE) {
                                                                     finish();
                                                                 }
                                                             }
                                                         });

        loadingView = findViewById(R.id.u7);
        downloadingView = findViewById(R.id.u5);
        progressView = findViewById(R.id.u6);
        errorView = findViewById(R.id.u8);
        // Tapping the error view starts the load again.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlugins();
            }
        });
    }

    public void reConnect(View view) {
        loadPlugins();
    }

    private void initContext() {
        context = this;

    }

    private void initList() {
        listView = (ListView) findViewById(R.id.u4);
        // pluginAdapter is still null at this point; handler message 1 sets the real adapter.
        listView.setAdapter(pluginAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from a bad cast or an index outside the list is printed, and the
                // tap is ignored.
                try {
                    PluginProto.PluginInfo p = (PluginProto.PluginInfo) pluginList.get(position);
                    Intent intent = new Intent(HistoryPluginActivity.this, AssistDetailActivity.class);
                    // The selected plugin goes through the LaunchState singleton rather than the
                    // intent; the extra tells the detail screen where it was opened from.
                    LinkLauncher.LaunchState.getInstance().setDetailInfo(p);
                    intent.putExtra("fromHistoryPluginActivity", true);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (getIntent().getExtras() != null) {
            // Bundle.getInt gives 0 when the key is missing.
            uid = getIntent().getExtras().getInt("uid");
        }

        loadPlugins();

    }

    private void loadPlugins() {
        // Hides the error and empty views and shows progress; handler hides progress again after
        // any reply.
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        SearchAssistLoader.requestSearchAssist(this, uid, handler);
    }

    public void onClickNoAssistLayout(View v) {
        loadPlugins();
    }

    private void registerStateReceiver() {
        stateReceiver = new PluginStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alnoVo.download_change");
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (downloadingView.getVisibility() == View.GONE) {
                finish();
            }
            // Back is consumed even when a download keeps the screen open.
            return true;
        }
        // Only Back is consumed; it finishes only when no download is shown.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pluginAdapter != null) {
            // Redraws rows on return so changes made elsewhere show up.
            pluginAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if registration happened.
        if (stateReceiver != null)
            unregisterReceiver(stateReceiver);
    }

    /**
     * Created during construction with no Looper argument, so it runs its messages on the thread
     * that created the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Success: a non-empty list gets a new adapter, while a null or empty list shows
                // loadingView, which serves here as the empty-state view.
                case 1:
                    errorView.setVisibility(View.GONE);

                    pluginList = (List) msg.obj;
                    if (pluginList != null && pluginList.size() > 0) {
                        pluginAdapter = new AssistListAdapter(HistoryPluginActivity.this,
                                pluginList, loadingView, downloadingView);
                        listView.setAdapter(pluginAdapter);
                    } else {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Failure: shows a toast and the error view, which retries when tapped.
                case 2:
                    ToastHelper.show(context, getResources()
                            .getString(R.string.io));

                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    break;
                // Code 3 and any unknown code show the empty view.
                case 3:
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    break;
                default:
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    break;
            }
            // Progress is hidden whichever message arrived.
            progressView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class PluginStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getExtras().getString("name");
            // Acts only on broadcasts whose "name" equals the adapter's file key; anything else,
            // or a broadcast before any adapter exists, is ignored.
            if (name != null && pluginAdapter != null && pluginAdapter.getFileKey() != null && name.equals(pluginAdapter.getFileKey())) {
                // State 0 shows the overlay; states 3 and 1 hide it, refresh the rows and toast a
                // message; state 1 also broadcasts plugin_switch with true; any other state just
                // hides the overlay and refreshes.
                if (intent.getExtras().getInt("state") == 0) {
                    if (downloadingView.getVisibility() != View.VISIBLE) {
                        downloadingView.setVisibility(View.VISIBLE);
                    }
                } else if (intent.getExtras().getInt("state") == 3) {
                    downloadingView.setVisibility(View.GONE);
                    pluginAdapter.notifyDataSetChanged();
                    ToastHelper.show(HistoryPluginActivity.this.context, R.string.h2);
                } else if (intent.getExtras().getInt("state") == 1) {
                    downloadingView.setVisibility(View.GONE);
                    pluginAdapter.notifyDataSetChanged();
                    ToastHelper.show(HistoryPluginActivity.this.context, R.string.h3);
                    Intent intent2 = new Intent("com.alnoVo.plugin_switch");
                    intent2.putExtra("plugin_switch", true);
                    sendBroadcast(intent2);
                } else {
                    downloadingView.setVisibility(View.GONE);
                    pluginAdapter.notifyDataSetChanged();
                }
            }

        }

    }

}
