/*
 * Fills a detail layout from the PluginInfo inside the stored SoftData: a formatted count, the
 * package size in decimal megabytes, the version, the update date, and the description and
 * changelog, hiding each of those two sections when its text is blank. setPluginInfo only stores
 * the item and onCreateView is its sole reader, so which layout appears is decided once, when the
 * view is built.
 */
package com.alnoVo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.proto.model.PluginProto;
import com.proto.model.GameProto;
import com.xmodlite.R;
import com.garrofen.utils.FormatUtils;
import com.garrofen.utils.StringUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the details of the item given to setPluginInfo. Without an item it shows a layout with a report
 * button.
 */
public class AppInfoFragment extends Fragment implements PluginInfoReceiver {

    /**
     * Assigned only on the detail path, so these stay null when the fallback layout is shown.
     */
    public TextView sizeText,sizeMbText,versionText,dateText,descText,changelogText;
    private View changelogLayout,descLayout;

    private GameProto.SoftData appItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getArguments();

        View rootView;

        // appItem comes only from setPluginInfo, so it must be called before the view is created to get
        // the detail layout.
        if (appItem != null ) {

            PluginProto.PluginInfo pluginInfo = appItem.getPluginInfo();

            rootView = View.inflate(getActivity(), R.layout.at, null);

            changelogLayout = rootView.findViewById(R.id.he);
            descLayout = rootView.findViewById(R.id.hk);

            sizeText = (TextView) rootView.findViewById(R.id.hj);
            // Despite the field name, this text shows the count value from PluginInfo, formatted
            // by FormatUtils.
            sizeText.setText(FormatUtils.formatNumber(
                    pluginInfo.getCount()));
            sizeMbText = (TextView) rootView.findViewById(R.id.h_);
            // Bytes are divided by 1,000,000, so 2,500,000 becomes "2.5" and 12,345,678 becomes
            // "12.345678".
            String sizeMB = BigDecimal.valueOf(pluginInfo.getAppInfo().getPackage().getSize() / 1000000.0).toPlainString();
            // Cuts the string one digit after the point, truncating rather than rounding:
            // "12.345678" becomes "12.3", which is shown as 12.3M.
            sizeMB = sizeMB.substring(0,sizeMB.indexOf(".")+2);
            sizeMbText.setText(sizeMB + "M");
            versionText = (TextView) rootView.findViewById(R.id.ha);
            versionText.setText(pluginInfo.getAppInfo().getVersion());
            dateText = (TextView) rootView.findViewById(R.id.h9);
            // The update time is in seconds and is multiplied by 1000 to get the milliseconds Date
            // expects; the pattern gives month/day/year without zero padding, in the default time
            // zone.
            dateText.setText(new SimpleDateFormat("M/d/yyyy")
                    .format(new Date(pluginInfo.getAppInfo().getUpdateTime()*1000L)));
            descText = (TextView) rootView.findViewById(R.id.hc);
            descText.setText(StringUtils.toDisplayText(
                    pluginInfo.getDescription()));
            changelogText = (TextView) rootView.findViewById(R.id.hf);
            changelogText.setText(StringUtils.toDisplayText(pluginInfo.getChangelog()));

            // Trimming first means a section whose text is only whitespace is hidden as well.
            if (pluginInfo.getDescription().trim().isEmpty()) {
                descLayout.setVisibility(View.GONE);
            }
            if (pluginInfo.getChangelog().trim().isEmpty()) {
                changelogLayout.setVisibility(View.GONE);
            }

        } else {
            rootView = View.inflate(getActivity(), R.layout.aw, null);

            View reportLayout = rootView.findViewById(R.id.hr);
            reportLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.r0), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setPluginInfo(GameProto.SoftData item) {
        this.appItem = item;
    }
}
