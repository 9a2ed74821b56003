/*
 * Routes an ActivityProto.ActivityInfo to a screen by its link type number. Type 102 opens a
 * dialog activity with the serialized activity content, types 103 to 105 branch on the open mode,
 * and any other type only shows the title in a toast. LaunchState is a process-wide holder for
 * data that a started screen reads back instead of intent extras. Any exception during routing is
 * printed and swallowed, so a malformed message starts nothing.
 */
package com.alnoVo.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.proto.model.GameProto;
import com.proto.data.ActivityProto;
import com.proto.model.PluginProto;
import com.alnoVo.DialogView.BannerActivityDialogActivity;
import com.alnoVo.View.AssistDetailActivity;
import com.alnoVo.View.WebviewActivity;
import com.garrofen.utils.ToastHelper;
import com.garrofen.utils.LinkOpener;

/**
 * 链接跳转统一处理
 */
public class LinkLauncher {

    /**
     * 链接跳转统一处理
     *
     * @param context 上下文对象
     * @param message 跳转消息
     */
    public static void launch(Context context, ActivityProto.ActivityInfo message) {
        try {
            if (message.getLinkType().getNumber() == 102) {//类型102的跳转，在弹窗中实现
                Intent i = new Intent(context, BannerActivityDialogActivity.class);
                // The content travels as protobuf bytes, so the dialog activity must parse it with
                // the same message type.
                i.putExtra("activity_content_key", message.getActivityContent().toByteArray());
                context.startActivity(i);
            } else if (message.getLinkType().getNumber() == 104 || message.getLinkType().getNumber() == 103 || message.getLinkType().getNumber() == 105) {//类型103~105的链接跳转
                if (message.getOpenMode().getNumber() == 1) {//交由WebUtils打开链接
                    LinkOpener.openUrl(context, message.getUrl());
                } else if (message.getOpenMode().getNumber() == 0) {//跳应用内WebView
                    Intent i = new Intent(context, WebviewActivity.class);
                    i.putExtra("title", message.getTitle());
                    i.putExtra("url", message.getUrl());
                    context.startActivity(i);
                } else {//跳软件详情
                    // Reached for every open mode other than 0 and 1.
                    Bundle data = new Bundle();
                    // The mod's detail screen gets its mod info through the LaunchState singleton
                    // rather than intent extras, so this must be set before the activity starts.
                    LaunchState.getInstance().setDetailInfo(message.getModInfo());
                    Intent i = new Intent(context, AssistDetailActivity.class);
                    i.putExtras(data);
                    context.startActivity(i);
                }
            } else {
                // Unknown link types open nothing; the title is only shown as a toast.
                ToastHelper.show(context, "" + message.getTitle());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 跳转状态数据存储单例
     */
    public static class LaunchState {
        /**
         * Set by launch just before AssistDetailActivity starts, and overwritten by each later
         * launch.
         */
        private PluginProto.PluginInfo detailInfo;
        private GameProto.SoftData actionInfo;

        private static LaunchState instance = null;

        private LaunchState() {
        }

        public static LaunchState getInstance() {
            // The instance is created lazily under the class lock. The setters and getters below
            // take no lock.
            synchronized (LaunchState.class) {
                if (instance == null) {
                    instance = new LaunchState();
                }
                return instance;
            }
        }

        public void setDetailInfo(PluginProto.PluginInfo modInfo) {
            this.detailInfo = modInfo;
        }

        public PluginProto.PluginInfo getDetailInfo() {
            return detailInfo;
        }

        public void setActionInfo(GameProto.SoftData softInfo) {
            this.actionInfo = softInfo;
        }

        public GameProto.SoftData getActionInfo() {
            return actionInfo;
        }
    }

}
