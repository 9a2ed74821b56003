/*
 * Fetches splash ad definitions from the server at most once per server-given interval, merges
 * them with the list cached on disk, saves the merged list and downloads the pictures.
 * pickSplashToShow rotates through the cache from the position stored in preferences. It takes the
 * next entry that has a picture, has not expired and has shows left, raises its show count and
 * rewrites the cache. The cache is a Java-serialized list of StoredSplashInfo objects, with each
 * splash protobuf held as bytes. A merge that finds new or dropped entries resets the rotation
 * position.
 */
package com.alnoVo.pkgstate;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.msg.SplashProto;
import com.alnoVo.Model.StoredSplashInfo;
import com.alnoVo.download.SplashRequester;
import com.alnoVo.net.http.ResultCallback;
import com.garrofen.utils.BitmapSaver;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SplashAdManager {

    /**
     * An unset SPLASH_PULL_TIME reads as 0, so the first call sends a request. Before the stored
     * time, only pictures still missing from the cache are downloaded. An error leaves the pull
     * time unchanged, so the next call requests again.
     */
    public static void requestSplash() {
        Logger.debug("SplashADManager", "begin to request");

        long nowTime = System.currentTimeMillis();
        if (nowTime > SharedPrefs.get("SPLASH_PULL_TIME", 0L)) {
            Logger.debug("SplashADManager", "need to request");
            SplashRequester.requestSplashList(new ResultCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(int i, Object res) {
                    // Only result code 0 is handled; any other code reaching onResult is ignored.
                    if (i == 0) { //成功
                        Logger.debug("SplashADManager", "");
                        SplashProto.SplashResponse rsp = (SplashProto.SplashResponse) res;
                        ArrayList<SplashProto.SplashScreen> netInfos = new ArrayList<>(rsp.getSplashList());
                        ArrayList<SplashInfo> newSplashInfos = convertNetSplashes(netInfos);

                        for (SplashInfo tempinfo : newSplashInfos) {
                            Logger.debug("SplashADManager", "getNet SplashInfo:" + tempinfo.netSplash.getName());
                        }

                        Logger.debug("SplashADManager", "time interval:" + rsp.getInterval());

                        ArrayList<SplashInfo> localInfos = loadLocalSplashInfos();
                        for (SplashInfo tempinfo : localInfos) {
                            Logger.debug("SplashADManager", "local splash :" + tempinfo.netSplash.getName());
                        }

                        Logger.debug("SplashADManager", "start deleteDuplicate");
                        //开始删除重复
                        newSplashInfos = mergeSplashInfos(newSplashInfos, localInfos);

                        Logger.debug("SplashADManager", "start saveSplashScreenInfosAtLocal");
                        //开始存储
                        saveSplashInfos(newSplashInfos);

                        Logger.debug("SplashADManager", "start downloadSplashScreenInfosPic");
                        //开始下载,保存数据
                        downloadSplashPics(newSplashInfos);

                        //保存下次拉取时间
                        long nextTime = System.currentTimeMillis() + (rsp.getInterval() * 1000L);
                        SharedPrefs.put("SPLASH_PULL_TIME", nextTime);
                    }
                }

                @Override
                public void onError(int i, Object obj) {
                }
            });
        } else { //不需要网络请求就下载图片
            downloadSplashPics(loadLocalSplashInfos());
        }
    }

    /**
     * Only entries with an empty picPath are downloaded, each into a file named after the splash
     * id. Each success sets the path and rewrites the whole cache immediately, so a later failure
     * does not lose earlier downloads.
     */
    private static void downloadSplashPics(ArrayList<SplashInfo> splashInfos) {
        File splassPicFolder = new File("/data/data/com.xmodlite/splash_pic/");

        if (!splassPicFolder.exists()) {
            splassPicFolder.mkdirs();
        }

        for (int i = 0; i < splashInfos.size(); i++) {
            Logger.debug("SplashADManager", "download pic:" + i);
            if (splashInfos.get(i).picPath.equals("")) {

                boolean res = BitmapSaver.download(splashInfos.get(i).netSplash.getPicture().getUrl(),
                        "/data/data/com.xmodlite/splash_pic/" + splashInfos.get(i).netSplash.getId());

                if (res) {
                    splashInfos.get(i).picPath = "/data/data/com.xmodlite/splash_pic/" + splashInfos.get(i).netSplash.getId();

                    saveSplashInfos(splashInfos);
                } else {
                    Logger.debug("SplashADManager", "download pic false:" + i);
                }
            } else {
                Logger.debug("SplashADManager", "download pic false:" + i);
            }
        }
    }

    /**
     * Overwrites the cache file with the complete list; write errors are printed and dropped.
     */
    private static void saveSplashInfos(ArrayList<SplashInfo> splashInfos) {
        ArrayList<StoredSplashInfo> storedSplashInfos = new ArrayList<>();

        for (SplashInfo tempInfo : splashInfos) {
            storedSplashInfos.add(toStoredInfo(tempInfo));
        }

        ObjectOutputStream out = null;
        FileOutputStream ous = null;
        File cacheFile = new File("/data/data/com.xmodlite/splash_info");
        try {
            ous = new FileOutputStream(cacheFile);
            out = new ObjectOutputStream(ous);
            out.writeObject(storedSplashInfos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

                if (ous != null) {
                    ous.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any failure, including a missing cache file, yields an empty list, so callers see no cache
     * as no splashes.
     */
    private static ArrayList<SplashInfo> loadLocalSplashInfos() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        ArrayList<SplashInfo> oldSplashInfos = new ArrayList<>();

        try {
            fis = new FileInputStream("/data/data/com.xmodlite/splash_info");
            ois = new ObjectInputStream(fis);
            ArrayList<StoredSplashInfo> storedSplashInfos = (ArrayList<StoredSplashInfo>) ois.readObject();

            Logger.debug("SplashADManager", "local list size:" + storedSplashInfos.size());

            if (storedSplashInfos != null) {
                oldSplashInfos = new ArrayList<>();
                for (StoredSplashInfo temp : storedSplashInfos) {
                    oldSplashInfos.add(fromStoredInfo(temp));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }

                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oldSplashInfos;
    }

    private static StoredSplashInfo toStoredInfo(SplashInfo splashInfo) {
        StoredSplashInfo storedInfo = new StoredSplashInfo();
        storedInfo.showCount = splashInfo.showCount;
        storedInfo.expireTime = splashInfo.expireTime;
        storedInfo.picPath = splashInfo.picPath;
        storedInfo.splashData = splashInfo.netSplash.toByteArray();
        return storedInfo;
    }

    /**
     * A parse failure leaves netSplash null while the other fields are still copied.
     */
    private static SplashInfo fromStoredInfo(StoredSplashInfo storedInfo) {
        SplashInfo splashInfo = new SplashInfo();
        splashInfo.showCount = storedInfo.showCount;
        try {
            splashInfo.netSplash = SplashProto.SplashScreen.parseFrom(storedInfo.splashData);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        splashInfo.expireTime = storedInfo.expireTime;
        splashInfo.picPath = storedInfo.picPath;
        return splashInfo;
    }

    /**
     * Each entry starts with zero shows and no picture. Expiry is now plus the valid seconds; for
     * example, 86400 gives now plus one day.
     */
    private static ArrayList<SplashInfo> convertNetSplashes(ArrayList<SplashProto.SplashScreen> netSplashes) {
        ArrayList<SplashInfo> localSplashInfos = new ArrayList<>();
        for (SplashProto.SplashScreen tmep : netSplashes) {
            Logger.debug("SplashADManager", "net splash :" + tmep.getName());
        }
        for (SplashProto.SplashScreen temp : netSplashes) {
            SplashInfo newSplashInfo = new SplashInfo();
            newSplashInfo.showCount = 0;
            newSplashInfo.netSplash = temp;
            newSplashInfo.expireTime = System.currentTimeMillis() + (temp.getValidSeconds() * 1000L);
            Logger.debug("SplashADManager", "out of data" + temp.getName() + "," + (temp.getValidSeconds() * 1000L));
            localSplashInfos.add(newSplashInfo);
        }

        return localSplashInfos;
    }

    /**
     * Matches entries by splash id. A match copies the cached show count. It keeps the cached
     * expiry only when the valid seconds are unchanged, and the cached picture path only when the
     * picture URL is unchanged, so a changed URL forces a new download. Cached entries missing
     * from the server list are dropped.
     */
    private static ArrayList<SplashInfo> mergeSplashInfos(ArrayList<SplashInfo> newSplashInfos, ArrayList<SplashInfo> oldSplashInfos) {
        ArrayList<SplashInfo> duplicateInfos = new ArrayList<>();

        for (int i = 0; i < newSplashInfos.size(); i++) {
            for (int k = 0; k < oldSplashInfos.size(); k++) {

                if (oldSplashInfos.get(k).netSplash.getId().equals(newSplashInfos.get(i).netSplash.getId())) {
                    SplashInfo temp = oldSplashInfos.get(k);
                    SplashInfo shouldEqual = newSplashInfos.get(i);

                    duplicateInfos.add(temp);
                    shouldEqual.showCount = temp.showCount;

                    if (temp.netSplash.getValidSeconds() == shouldEqual.netSplash.getValidSeconds()) {
                        shouldEqual.expireTime = temp.expireTime;
                    }

                    if (temp.netSplash.getPicture().getUrl().equals(shouldEqual.netSplash.getPicture().getUrl())) {
                        shouldEqual.picPath = temp.picPath;
                    }
                    break;
                }
            }
        }

        // Resets the position when some new entry had no cached match or the cached count differs.
        // For example, 3 new against 3 cached with only 2 matches resets it, and 3 matched against
        // 4 cached also resets it.
        if ((duplicateInfos.size() != newSplashInfos.size()) || (oldSplashInfos.size() != newSplashInfos.size())) {
            Logger.debug("SplashADManager", "new ad");
            SharedPrefs.put("SPLASH_SHOW_POSITION", -1);
        }


        return newSplashInfos;
    }

    /**
     * Starts one past the stored position, using 0 when none is stored or the end is passed, and
     * checks each entry at most once. For example, a stored 2 with 3 entries starts at 0; if 0
     * fails, 1 and then 2 are tried. Returns null when nothing qualifies or the cache is empty.
     */
    public static SplashInfo pickSplashToShow() {
        ArrayList<SplashInfo> splashInfos = SplashAdManager.loadLocalSplashInfos();
        int nowPositon = SharedPrefs.get("SPLASH_SHOW_POSITION", -1);
        int searchCount = 0;
        if (nowPositon < 0) {
            nowPositon = 0;
        } else {
            // Wraps here so the first candidate is in range; the loop wraps again for later
            // candidates.
            if (nowPositon + 1 >= splashInfos.size()) {
                nowPositon = 0;
            } else {
                nowPositon++;
            }
        }
        SplashInfo splashInfo = null;

        while (searchCount < splashInfos.size()) {
            //检查是否有效，如果有效则直接使用，开始只需要遍历一次
            //越界判断
            if (nowPositon >= splashInfos.size()) {
                nowPositon = 0;
            }

            Logger.debug("SplashADManager", "position:" + nowPositon);
            //有图片路径
            boolean canUse1 = false;
            boolean canUse2 = false;
            boolean canUse3 = false;

            if (!splashInfos.get(nowPositon).picPath.equals("")) {
                canUse1 = true;
            }

            //时间有效
            if (System.currentTimeMillis() < splashInfos.get(nowPositon).expireTime) {
                canUse2 = true;
            }

            Logger.debug("SplashADManager", "time:" + System.currentTimeMillis() + ", " + splashInfos.get(nowPositon).expireTime);

            //展示次数有效
            if (splashInfos.get(nowPositon).showCount < splashInfos.get(nowPositon).netSplash.getMaxShowCount()) {
                canUse3 = true;
            }

            if (canUse1 && canUse2 && canUse3) {
                splashInfo = splashInfos.get(nowPositon);

                //更新play position，显示数加1
                SharedPrefs.put("SPLASH_SHOW_POSITION", nowPositon);
                // The count is raised on the loaded list and saved, so maxShowCount limits shows
                // across launches.
                splashInfo.showCount++;
                SplashAdManager.saveSplashInfos(splashInfos);

                break;

            } else {
                Logger.debug("SplashADManager", "不符合条件" + splashInfos.get(nowPositon).netSplash.getName());
                Logger.debug("SplashADManager", canUse1 + "," + canUse2 + "," + canUse3);
            }
            nowPositon++;
            searchCount++;
        }

        if (splashInfo != null) {

            Logger.debug("SplashADManager", "get splash!position:" + SharedPrefs.get("SPLASH_SHOW_POSITION", -1)
                    + ", name" + splashInfo.netSplash.getName() + ", nowCount:" + splashInfo.showCount);

        } else {
            Logger.debug("SplashADManager", "can not get splash");
        }

        return splashInfo;
    }

    /**
     * In-memory form of a cached splash. picPath stays empty until the picture is downloaded, and
     * both the download and pick code test for that.
     */
    public static class SplashInfo {
        public int showCount;
        public SplashProto.SplashScreen netSplash;
        public long expireTime;
        public String picPath = "";
    }
}
