package com.alnoVo.fragment;

import com.proto.model.GameProto;

/**
 * A detail tab that takes the detail page's data; TabAdapter hands it over before the tab's view
 * is created.
 */
public interface PluginInfoReceiver {

    void setPluginInfo(GameProto.SoftData softData);
}
