/*
 * The constructor shows the loading state, connects MediaManager and asks it for the channels.
 * When they arrive, showChannels runs on the view, hides the loading state and lists each
 * channel's name in MediaManager's order. A tap then looks the channel up by its position in that
 * same list.
 */
package com.alnoVo.DanMuKu.View.Chat;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xmodlite.R;
import com.alnoVo.DanMuKu.Main.DanmuViewManager;
import com.alnoVo.DanMuKu.View.BaseMiddleView;
import com.alnoVo.DanMuKu.data.chat.ChannelInfo;
import com.alnoVo.DanMuKu.data.chat.MediaManager;

import java.util.List;

/** The game's chat channels (tag 1100), from the main panel's Chat entry: a tap opens the channel's room (1101). */
public class ChannelListView extends BaseMiddleView {

    private final ListView list;

    public ChannelListView(Context context, Object data) {
        super(context, data);
        setActionBarTitle(getResString(R.string.panel_chat));
        list = new ListView(context);
        addContentView(list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position indexes MediaManager's channel list as it is at tap time, so
                // it must not have changed order since the adapter was built.
                DanmuViewManager.showView(1101, MediaManager.getInstance().getChannels().get(position));
            }
        });
        showLoading();
        MediaManager.getInstance().connect();
        MediaManager.getInstance().loadChannels(new Runnable() {
            @Override
            public void run() {
                // The load callback does not touch the list itself; the adapter is set from work
                // posted to the view.
                post(new Runnable() {
                    @Override
                    public void run() {
                        showChannels();
                    }
                });
            }
        });
    }

    private void showChannels() {
        hideLoading();
        List channels = MediaManager.getInstance().getChannels();
        String[] names = new String[channels.size()];
        for (int i = 0; i < names.length; i++) {
            // The list is raw, so each element is cast to ChannelInfo.
            names[i] = ((ChannelInfo) channels.get(i)).getName();
        }
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
    }
}
