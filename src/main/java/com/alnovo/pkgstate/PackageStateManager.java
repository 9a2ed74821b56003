/*
 * Collects installed apps that have a version name on a background thread and marks each one as
 * already seen or new through a preferences entry. It then posts that list to the package-state
 * service and rewrites the local game table from the reply. Each server package is added or
 * updated in the table. Installed apps older than the server version go into serverPackageMap, and
 * games whose stored plugin is older go into upgradeMap. getSortedPackages later orders games from
 * that table by category, and the counters read the two static maps.
 */
package com.alnoVo.pkgstate;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;
import com.proto.model.ForumProto;
import com.proto.model.GameProto;
import com.proto.model.PluginProto;
import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.AppInfo2;
import com.alnoVo.Model.PackageStateItem;
import com.alnoVo.Model.ProtoHolder;
import com.alnoVo.Utils.RequestHeaders;
import com.alnoVo.Utils.UserInfoBuilder;
import com.alnoVo.View.xxApplication;
import com.alnoVo.database.UserGameDao;
import com.alnoVo.database.UserPluginDao;
import com.alnoVo.download.http.HttpClient2;
import com.alnoVo.download.http.RequestCallback;
import com.garrofen.utils.VersionComparator;
import com.garrofen.utils.log.Logger;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PackageStateManager {

    /**
     * Static and shared across instances. It is replaced with a fresh map on every non-null
     * response and is keyed by package name, holding entries for installed apps whose version is
     * older than the server's.
     */
    public static HashMap serverPackageMap = new HashMap();
    /**
     * Static and not cleared by this class, so entries from successive responses accumulate. It is
     * keyed by the index of the stored plugin holder.
     */
    public static HashMap upgradeMap = new HashMap();
    private UserGameDao packageDb;
    private UserPluginDao packageRecordDb;
    /**
     * Package list from the last parsed response. It is null until then, which
     * getServerPackageCount reports as 0.
     */
    private List serverPackages;
    /**
     * Names read from the game table after each response, plus server packages newly inserted into
     * it.
     */
    private ArrayList localPackageNames;

    /**
     * Both DAOs must be opened before reportInstalledPackages, because the response handler uses
     * them. Construction returns at once and the work runs on a new thread.
     */
    public PackageStateManager(Context context, PackageStateCallback callback) {
        this.localPackageNames = new ArrayList();
        this.packageDb = new UserGameDao(context);
        this.packageRecordDb = new UserPluginDao(context);
        reportInstalledPackages(callback);
    }

    /**
     * Leaves both DAOs null. hasLocalPackage and removeLocalPackage create packageDb from their
     * context when it is missing, and getSortedPackages opens its own.
     */
    public PackageStateManager() {
    }

    /**
     * The installed list is read on the calling thread and the loop runs on a new thread, skipping
     * apps without a version name. For example, an app seen in an earlier run is sent with state
     * 1. An app seen for the first time is sent with state 0 and its name is stored, so the next
     * run sends it with state 1.
     */
    private void reportInstalledPackages(final PackageStateCallback callback) {
        final List<AppInfo> installedAppInfoList = xxApplication.appContext.getInstalledAppStore().getApps();

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PluginProto.PluginPackageItem> pluginPkgItemList = new ArrayList();

                for (AppInfo appInfo : installedAppInfoList) {
                    String pkgName = appInfo.getPackageName();
                    if (appInfo.getVersionName() != null) {

                        boolean isFirstRun = false;
                        // A stored value under the package name means an earlier run already
                        // reported this app.
                        if (SharedPrefs.get(pkgName, null, SharedPrefs.PACKAGE_PREFS) != null) {

                            isFirstRun = true;
                        }

                        if (isFirstRun) {

                            PluginProto.NativePackage nativePkg = PluginProto.NativePackage.newBuilder()
                                    .setName(appInfo.getAppName())
                                    .setVersion(appInfo.getVersionName())
                                    .setPackageName(appInfo.getPackageName())
                                    .build();

                            PluginProto.PluginPackageItem pluingPkgItem = PluginProto.PluginPackageItem.newBuilder()
                                    .setState(1)
                                    .setType(PluginProto.SoftwareType.SWT_NormalApp)
                                    .setNativePackage(nativePkg)
                                    .build();

                            pluginPkgItemList.add(pluingPkgItem);
                        } else {

                            PluginProto.NativePackage nativePkg = PluginProto.NativePackage.newBuilder()
                                    .setName(appInfo.getAppName())
                                    .setVersion(appInfo.getVersionName())
                                    .setPackageName(appInfo.getPackageName())
                                    .build();

                            PluginProto.PluginPackageItem pluingPkgItem = PluginProto.PluginPackageItem.newBuilder()
                                    .setState(0)
                                    .setType(PluginProto.SoftwareType.SWT_NormalApp)
                                    .setNativePackage(nativePkg)
                                    .build();

                            pluginPkgItemList.add(pluingPkgItem);
                            SharedPrefs.put(pkgName, pkgName, SharedPrefs.PACKAGE_PREFS);
                        }
                    }
                }
                // Called even when the list is empty, so a request is still sent.
                uploadPackageStates(pluginPkgItemList, callback);
            }
        }).start();
    }

    /**
     * Returns games from the local table grouped as switch-on, error, switch-off, plugin, empty
     * plugin, no plugin, then auto-added. Within each group the table's order is kept. When the
     * package table is empty, the games are never read and an empty list is returned.
     */
    public ArrayList getSortedPackages() {
        ArrayList<AppInfo2> sortedGameList = new ArrayList();
        ArrayList<AppInfo2> switchOnGameList = new ArrayList();
        ArrayList<AppInfo2> switchOffGameList = new ArrayList();
        ArrayList<AppInfo2> noPluginGameList = new ArrayList();
        ArrayList<AppInfo2> emptyPluginGameList = new ArrayList();
        ArrayList<AppInfo2> haveGameList = new ArrayList();
        ArrayList<AppInfo2> errorGameList = new ArrayList();
        ArrayList<AppInfo2> autoGameList = new ArrayList();

        UserGameDao packageDb = new UserGameDao(xxApplication.appContext);
        ArrayList<String> currentPackages = (ArrayList) packageDb.getAllPackages();
        if (currentPackages.size() != 0) {
            List<AppInfo2> gameList = packageDb.getAllGames();
            for (AppInfo2 game : gameList) {
                // Auto-added games skip the category checks and always go last.
                if (game.isAuto()) {
                    autoGameList.add(game);
                } else {
                    // Matching uses equality on the game's package name. The matching package name
                    // decides the category, and a match found in none of the sets drops the game.
                    Iterator pkgNameIterator = currentPackages.iterator();
                    while (pkgNameIterator.hasNext()) {
                        String pkgName = (String) pkgNameIterator.next();
                        if (game.getSoftData().getPackageName().equals(pkgName)) {
                            // The sets are checked in this order, so a package in several sets
                            // lands in the first match. For example, a package in both
                            // noPluginPackages and switchOnPackages goes to the no-plugin group.
                            if (packageDb.noPluginPackages.contains(pkgName)) {
                                noPluginGameList.add(game);
                                break;
                            } else if (packageDb.emptyPluginPackages.contains(pkgName)) {
                                emptyPluginGameList.add(game);
                                break;
                            } else if (packageDb.pluginPackages.contains(pkgName)) {
                                haveGameList.add(game);
                                break;
                            } else if (packageDb.errorPackages.contains(pkgName)) {
                                errorGameList.add(game);
                                break;
                            } else if (packageDb.switchOnPackages.contains(pkgName)) {
                                switchOnGameList.add(game);
                                break;
                            } else if (packageDb.switchOffPackages.contains(pkgName)) {
                                switchOffGameList.add(game);
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            sortedGameList.addAll(switchOnGameList);
            sortedGameList.addAll(errorGameList);
            sortedGameList.addAll(switchOffGameList);
            sortedGameList.addAll(haveGameList);
            sortedGameList.addAll(emptyPluginGameList);
            sortedGameList.addAll(noPluginGameList);
            sortedGameList.addAll(autoGameList);
        }
        return sortedGameList;
    }

    /**
     * Sends the items with a request header and user info. The reply arrives in onResponse, which
     * syncs the local game table with the server list.
     */
    private void uploadPackageStates(List<PluginProto.PluginPackageItem> pluginPkgItemList, final PackageStateCallback callback) {
        ForumProto.RequestHeader resHader = RequestHeaders.build("REQUEST_PACKAGE_STATEV2");
        ForumProto.UserInfo userInfo = UserInfoBuilder.getUserInfo(xxApplication.appContext);

        HttpClient2.postAsync("https://api.appservice.example/packagestatev2.php", PluginProto.PackageStateRequest.newBuilder()
                .setHeader(resHader)
                .setUserInfo(userInfo)
                .addAllItems(pluginPkgItemList)
                .build()
                .toByteArray(), new RequestCallback() {
            @Override
            public void onResponse(byte[] response) {

                // A null response refreshes the local names and reports failure with null. A parse
                // failure below is logged and reports failure with null.
                if (response == null) {
                    // The local name list is refreshed from the table even on this failure path.
                    localPackageNames = (ArrayList) packageDb.getAllPackages();
                    callback.onFailure(null);
                } else {
                    // Reset before parsing, so a parse failure leaves it empty rather than holding
                    // the previous response's entries.
                    serverPackageMap = new HashMap();
                    try {
                        GameProto.PackageStateResponse pRpl = GameProto.PackageStateResponse.parseFrom(response);
                        serverPackages = pRpl.getPackageList();
                        localPackageNames = (ArrayList) packageDb.getAllPackages();
                        // When the table holds more auto-added packages than the server returned,
                        // the auto-added ones are cleared before the loop writes the server
                        // packages. For example, 5 auto-added against 3 server packages clears
                        // them.
                        if (packageDb.getAutoAddedPackages().size() > serverPackages.size()) {
                            packageDb.clearAutoAdded();
                        }
                        for (GameProto.SoftData rspAppPackageInfo : (List<GameProto.SoftData>) serverPackages) {
                            PackageStateItem pPackageStateItem = new PackageStateItem();
                            // A game installed in an older version than the server's is an update,
                            // keyed by package (UpdateManagerActivity lists them, the detail page
                            // offers it).
                            AppInfo installedApp = xxApplication.appContext.getInstalledAppStore().find(rspAppPackageInfo.getPackageName());
                            // VersionComparator.compare is negative when the installed version
                            // sorts before the server's; only then is an entry stored. Apps not
                            // installed on the device are skipped.
                            if (installedApp != null && VersionComparator.compare(installedApp.getVersionName(),
                                    rspAppPackageInfo.getSoftInfo().getBaseInfo().getVersionName()) < 0) {
                                PackageStateItem gameUpdate = new PackageStateItem();
                                gameUpdate.setPackageInfo(rspAppPackageInfo);
                                serverPackageMap.put(rspAppPackageInfo.getPackageName(), gameUpdate);
                            }
                            if (packageDb.getGameByPackage(rspAppPackageInfo.getPackageName()) != null) {
                                // An upgrade is recorded only when packageRecordDb holds the
                                // plugin and its stored version sorts before the server's. The
                                // item is keyed by the holder's index.
                                if (rspAppPackageInfo.hasPlugin()) {
                                    ProtoHolder pPkgItemHolder = packageRecordDb.getPlugin(rspAppPackageInfo.getPlugin().getId());
                                    if ((pPkgItemHolder != null) && (VersionComparator.compare(pPkgItemHolder.getProto().getVersionInfo().getVersionName(), rspAppPackageInfo.getPlugin().getVersionInfo().getVersionName()) < 0)) {
                                        pPackageStateItem.setPackageInfo(rspAppPackageInfo);
                                        pPackageStateItem.setUpgradable(true);
                                        upgradeMap.put(pPkgItemHolder.getIndex(), pPackageStateItem);
                                    }
                                }
                                // Known games are overwritten with the serialized server entry.
                                // getPlugin().getId() is read even when hasPlugin() is false, in
                                // which case protobuf returns the default plugin's id.
                                packageDb.updateGame("", "", rspAppPackageInfo.getPackageName(), 104, rspAppPackageInfo.getPlugin().getId(), rspAppPackageInfo.toByteArray());
                            } else {
                                // New server packages are inserted and appended to
                                // localPackageNames at most once.
                                packageDb.add("", "", rspAppPackageInfo.getPackageName(), 104, rspAppPackageInfo.getPlugin().getId(), rspAppPackageInfo.toByteArray());
                                if (!localPackageNames.contains(rspAppPackageInfo.getPackageName())) {
                                    localPackageNames.add(rspAppPackageInfo.getPackageName());
                                }
                            }

                        }

                        // Success carries no result; callers read the maps or the table instead.
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        Logger.error("dev", Logger.getStackTrace(e));
                        if (callback != null) {
                            callback.onFailure(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Number of packages in the last parsed response, or 0 before any parse.
     */
    public int getServerPackageCount() {
        if (this.serverPackages != null) {
            return this.serverPackages.size();
        }
        return 0;
    }

    /**
     * Sum of both map sizes; a game present in both maps counts once in each. For example, 2
     * plugin upgrades and 3 app updates give 5.
     */
    public int getTotalPackageCount() {
        int i = 0;
        if (upgradeMap != null) {
            i = 0 + upgradeMap.size();
        }

        if (serverPackageMap != null) {
            i += serverPackageMap.size();
        }

        return i;
    }

    /**
     * True only when the table has a row for the package and that row is auto-added. A missing row
     * or a manually added one gives false.
     */
    public boolean hasLocalPackage(Context mContext, GameProto.SoftData serverPkgInfo) {
        boolean hasPackage = false;
        if (this.packageDb == null) {
            this.packageDb = new UserGameDao(mContext);
        }
        AppInfo2 localModel = this.packageDb.getGameByPackage(serverPkgInfo.getPackageName());
        if ((localModel != null) && (localModel.isAuto())) {
            hasPackage = true;
        }
        return hasPackage;
    }

    /**
     * Returns the DAO's delete result, or false when the package has no row.
     */
    public boolean removeLocalPackage(Context mContext, GameProto.SoftData serverPkgInfo) {
        if (this.packageDb == null) {
            this.packageDb = new UserGameDao(mContext);
        }

        AppInfo2 localModel = this.packageDb.getGameByPackage(serverPkgInfo.getPackageName());
        if (localModel != null) {
            return this.packageDb.delete(localModel.getPackageName());
        }
        return false;
    }

    /**
     * This class passes null to both methods.
     */
    public static abstract interface PackageStateCallback {
        public abstract void onSuccess(Object result);

        public abstract void onFailure(Object result);
    }
}
