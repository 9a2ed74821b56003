/*
 * Shows a client update prompt from intent extras: an AvatarPayload parsed from "object", a
 * version string and a description. ok hands the payload and version to ClientUpdateDownloader and
 * closes, cancel just closes, and back is ignored. An "update_control" value of 103 switches to a
 * reduced layout.
 */
package com.alnoVo.DialogView;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.xmodlite.R;
import com.alnoVo.View.Base.BaseActivity;
import com.alnoVo.download.ClientUpdateDownloader;

/**
 * 客户端升级通知
 */
public class ClientUpdateDialogActivity extends BaseActivity {

    private TextView titleView;
    private TextView sizeView;
    RelativeLayout updateLayout;
    ProgressBar progressBar;
    TextView versionText;
    TextView descriptionText;
    View bottomPanel;
    Context context;

    String versionName = null;//版本号
    /**
     * Stays null when extras are missing or the payload fails to parse.
     */
    ForumProto.AvatarPayload updateInfo = null;//升级信息
    String versionCode = null;//版本名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r);
        context = this;
        titleView = (TextView) findViewById(R.id.ch);
        sizeView = (TextView) findViewById(R.id.ci);
        progressBar = (ProgressBar) findViewById(R.id.ck);
        updateLayout = (RelativeLayout) findViewById(R.id.cj);
        versionText = (TextView) findViewById(R.id.cl);
        descriptionText = (TextView) findViewById(R.id.cf);
        bottomPanel = findViewById(R.id.cg);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            try {
                // A parse failure skips the version, description and control setup, leaving the
                // default layout.
                updateInfo = ForumProto.AvatarPayload.parseFrom(data.getByteArray("object"));
                versionName = updateInfo.getName();
                versionCode = data.getString("version");
                descriptionText.setText(data.getString("description"));

                // Defaults to 0 when absent, which leaves the layout unchanged.
                final int controlId = data.getInt("update_control", 0);
                applyUpdateControl(controlId);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    public void ok(View target) {
        ClientUpdateDownloader.getInstance(context).startDownload(updateInfo, versionCode);

        finish();
    }

    public void cancel(View v) {
        finish();
    }

    /**
     * Only 103 changes anything: it hides the title, gives the size view the ib background and
     * hides view c6.
     */
    private void applyUpdateControl(int controlId) {
        switch (controlId) {
            case 103:
                titleView.setVisibility(View.GONE);
                sizeView.setBackgroundResource(R.drawable.ib);
                findViewById(R.id.c6).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Without calling super, back does not close the dialog, leaving ok and cancel as the only
     * exits.
     */
    @Override
    public void onBackPressed() {
        //禁止返回
    }
}
