/*
 * Shows one plugin's details, such as name, size, version, date, description, changelog and an
 * optional tutorial link, from a SoftData set through setPluginInfo. setPluginInfo must run before
 * onCreateView, which picks a layout by whether the data has an assist part. Without an assist
 * part it returns a separate layout; with one it fills each field and hides empty sections. If any
 * step of filling fails, it returns an unfilled copy of the detail layout instead.
 */
package com.alnoVo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.proto.model.PluginProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.alnoVo.Utils.EventTracker;
import com.alnoVo.View.WebviewActivity;
import com.garrofen.utils.StringUtils;
import com.garrofen.utils.log.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PluginDetailFragment extends Fragment implements PluginInfoReceiver {
    public TextView nameView;
    public TextView sizeView;
    public TextView versionView;
    public TextView dateView;
    public TextView descriptionView;
    public TextView changelogView;
    public TextView linkView;
    Context context;
    /**
     * Null until setPluginInfo runs; onCreateView reads it only once.
     */
    private GameProto.SoftData pluginInfo = null;
    private View changelogContainer;
    private View descriptionContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The application context is kept, so the link click must add FLAG_ACTIVITY_NEW_TASK to
        // start an activity.
        context = getActivity().getApplicationContext();
        getArguments();
        PluginProto.PluginInfo assist = null;
        View view = null;

        if (pluginInfo != null) {
            if (!pluginInfo.hasAssist()) {
                return View.inflate(getActivity(), R.layout.aw, null);
            } else {
                assist = pluginInfo.getAssist();
                view = View.inflate(getActivity(), R.layout.ar, null);
            }
        }

        try {
            linkView = (TextView) view.findViewById(R.id.hd);
            // The link is shown only for a non-empty URL containing "http"; otherwise it is
            // removed from layout with GONE.
            if (assist.getTutorialUrl() != null && !assist.getTutorialUrl().equals("") && assist.getTutorialUrl().contains("http")) {
                linkView.setVisibility(View.VISIBLE);
                linkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                linkView.getPaint().setAntiAlias(true);
                final PluginProto.PluginInfo detailCopy = assist;
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pluginInfo!=null){
                            EventTracker.reportTutorialClick(context, pluginInfo.getAssist().getBaseInfo().getId());
                        }
                        Intent intent = new Intent(context, WebviewActivity.class);
                        intent.putExtra("url", detailCopy.getTutorialUrl());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            } else {
                linkView.setVisibility(View.GONE);
            }

            changelogContainer = view.findViewById(R.id.he);
            descriptionContainer = view.findViewById(R.id.hb);

            nameView = (TextView) view.findViewById(R.id.h8);
            nameView.setText(assist.getBaseInfo().getName());

            sizeView = (TextView) view.findViewById(R.id.h_);
            // Bytes are divided by 1,000,000 and cut to one decimal, not rounded: 2,345,678
            // becomes "2.345678", then "2.3M".
            String size = BigDecimal.valueOf((double) assist.getBaseInfo().getFileInfo().getSize() / (double) 1000000).toPlainString();
            size = size.substring(0, size.indexOf(".") + 2);
            sizeView.setText(size + "M");

            versionView = (TextView) view.findViewById(R.id.ha);
            versionView.setText(assist.getBaseInfo().getVersion());

            dateView = (TextView) view.findViewById(R.id.h9);
            // The cast to long comes before the multiply, so seconds become milliseconds without
            // int overflow.
            Date date = new Date((long) assist.getBaseInfo().getUpdateTime() * 1000);
            SimpleDateFormat format = new SimpleDateFormat(
                    "M/d/yyyy");
            dateView.setText(format.format(date));

            descriptionView = (TextView) view.findViewById(R.id.hc);
            Logger.debug("NewPluginDetailFragment", "assist.getDescription()\n" + assist.getDescription());
            descriptionView.setText(StringUtils.formatText(assist.getDescription()));

            changelogView = (TextView) view.findViewById(R.id.hf);
            changelogView.setText(StringUtils.formatText(assist.getChangelog()));

            // Each section is hidden when its formatted text is empty, so no blank header is left.
            if(descriptionView.getText().toString().isEmpty()) {
                descriptionContainer.setVisibility(View.GONE);
            }

            if(TextUtils.isEmpty(changelogView.getText())) {
                changelogContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any exception while filling discards the partial view and returns a fresh, unfilled
            // detail layout.
            view = View.inflate(getActivity(), R.layout.ar, null);
        }
        return view;
    }

    @Override
    public void setPluginInfo(GameProto.SoftData pluginInfo) {
        this.pluginInfo = pluginInfo;
    }
}
