package com.alnoVo.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.proto.forum.ForumRecommend;
import com.proto.model.AdProto;
import com.proto.model.AppListProto;
import com.proto.model.PluginProto;
import com.protocol.messages.PromoProto;
import com.alnoVo.download.http.HttpSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The promotions of the remote configuration (xxconfig.php, JSON {"items":[{id, title, icon, link,
 * types}]}), cached in prefs config_manager. Every entry is in list 1, the pool that refills a
 * clicked slot: each read of it turns the pool by one, so its head changes. Lists 2 and 3 hold the
 * entries whose types name them. Each getter gives the entries as the message its screens read.
 */
public class ConfigManager {

    private static final String URL = "http://api.appcenter.example/xxconfig.php";
    private static ConfigManager instance;

    private final SharedPreferences prefs;
    private List<JSONObject> entries = new ArrayList<>();
    private int turn;

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private ConfigManager(Context context) {
        prefs = context.getSharedPreferences("config_manager", Context.MODE_PRIVATE);
        parse(prefs.getString("config_str", ""));
    }

    /** Fetches the configuration on the calling thread; a good answer replaces the lists and the cache. */
    public void load() {
        byte[] reply = HttpSender.post(URL, new byte[0]);
        if (reply != null) {
            String json = new String(reply, StandardCharsets.UTF_8);
            if (parse(json)) {
                prefs.edit().putString("config_str", json).apply();
            }
        }
    }

    private synchronized boolean parse(String json) {
        try {
            JSONArray items = new JSONObject(json).getJSONArray("items");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                list.add(items.getJSONObject(i));
            }
            entries = list;
            turn = 0;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private synchronized List<JSONObject> select(int type) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (type == 1) {
                out.add(entries.get((turn + i) % entries.size()));
            } else if (("," + entries.get(i).optString("types") + ",").contains("," + type + ",")) {
                out.add(entries.get(i));
            }
        }
        if (type == 1) {
            turn++;
        }
        return out;
    }

    /** Mod-list promotions (lists 1 and 2), or the mod-install grid's apps (list 3). */
    public List getList(int type) {
        return getList(type, type == 3);
    }

    /** A list as the mod-install grid's apps (apps true: list 3 and its refills from list 1), or as mod-list promotions. */
    public List getList(int type, boolean apps) {
        List out = new ArrayList();
        for (JSONObject e : select(type)) {
            if (apps) {
                out.add(AppListProto.AppItem.newBuilder().setKey(e.optString("id")).setName(e.optString("title"))
                        .setIconUrl(e.optString("icon")).setTarget(e.optString("link")).build());
            } else {
                out.add(PromoProto.PromoItem.newBuilder().setId(e.optString("id")).setTitle(e.optString("title"))
                        .setIconUrl(e.optString("icon")).setActionUrl(e.optString("link")).build());
            }
        }
        return out;
    }

    /** The My Games ad row. */
    public List getAds(int type) {
        List out = new ArrayList();
        for (JSONObject e : select(type)) {
            out.add(AdProto.AdInfo.newBuilder().setId(e.optString("id")).setName(e.optString("title"))
                    .setTitle(e.optString("title")).setIconUrl(e.optString("icon")).setLinkUrl(e.optString("link")).build());
        }
        return out;
    }

    /** The tool box's pinned entries. */
    public List getPlugins(int type) {
        List out = new ArrayList();
        for (JSONObject e : select(type)) {
            out.add(PluginProto.PluginEntry.newBuilder().setId(e.optString("id")).setTitle(e.optString("title"))
                    .setIconUrl(e.optString("icon")).setLink(e.optString("link")).build());
        }
        return out;
    }

    /** The overlay's ad list: every entry, in order. */
    public synchronized List getUploadTasks() {
        List out = new ArrayList();
        for (JSONObject e : entries) {
            out.add(ForumRecommend.Recommendation.newBuilder().setId(e.optString("id")).setTitle(e.optString("title"))
                    .setImageUrl(e.optString("icon")).setInstallUrl(e.optString("link")).build());
        }
        return out;
    }
}
