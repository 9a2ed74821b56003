package com.alnoVo.Utils;

import android.content.Context;

import com.alnoVo.database.UserPluginDao;
import com.garrofen.utils.log.Logger;

import java.io.File;

public class PluginCleaner {

    /**
     * Removes each plugin folder app_plugin/<uid> that no UserPlugin row records (left by an
     * install that stopped half-way), and its entry in assistant.json.
     */
    public static void cleanupPlugins(Context context) {
        File[] folders = new File("/data/data/" + context.getPackageName() + "/app_plugin").listFiles();
        if (folders == null) {
            return;
        }
        UserPluginDao dao = new UserPluginDao(context);
        for (File folder : folders) {
            try {
                int uid = Integer.parseInt(folder.getName());
                if (dao.getSwitch(uid) == -1) {
                    Utility.RemoveFile(folder.getPath());
                    Utility.doUpdateAssistantJSON(2, new int[]{uid});
                }
            } catch (Exception e) {
                Logger.error("PluginCleaner", e);
            }
        }
    }
}
