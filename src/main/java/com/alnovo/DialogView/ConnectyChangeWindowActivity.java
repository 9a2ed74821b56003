/*
 * Asks whether to go on with downloads after a connection change, working on the task map returned
 * by ConnectionManager.getStates() in onCreate. Confirm restarts each task that is in state 3 and
 * not yet complete; cancel pauses every task in the map. Both then close the dialog.
 */
package com.alnoVo.DialogView;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xmodlite.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.ad.ConnectionManager;
import com.alnoVo.download.DownloadTask;

import java.util.Map;
import java.util.Set;

public class ConnectyChangeWindowActivity extends BaseActivity {
    private TextView titleView;
    private TextView confirmButton;
    private TextView cancelButton;
    private Map connectionStates;
    Set pluginKeys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q);
        titleView = (TextView) findViewById(R.id.c_);
        confirmButton = (TextView) findViewById(R.id.cc);
        cancelButton = (TextView) findViewById(R.id.cb);
        // Keys are task keys handed back to ConnectionManager; values are cast to DownloadTask in
        // ok().
        connectionStates = ConnectionManager.getStates();
        pluginKeys = connectionStates.keySet();
        titleView.setText(R.string.qi);
        confirmButton.setText(R.string.d7);
        cancelButton.setText(R.string.d6);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ok(v);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(v);
            }
        });

    }

    public void ok(View v) {
        if (pluginKeys.size() != 0) {
            for (String key : (Set<String>) pluginKeys) {
                DownloadTask detailState = (DownloadTask) connectionStates.get(key);
                // Restarts only when downloadedBytes differs from totalBytes and state is 3, e.g.
                // 40 of 100 bytes in state 3 restarts, 100 of 100 does not.
                if (detailState.totalBytes != detailState.downloadedBytes && detailState.state == 3)
                    ConnectionManager.startTask(key);
            }
        }
        finish();
    }
    public void cancel(View v) {
        if (pluginKeys.size() != 0) {
            for (String key : (Set<String>) pluginKeys) {
                // Every key is paused, whatever its state or progress.
                ConnectionManager.pauseTask(key);
            }
        }
        finish();
    }

}
