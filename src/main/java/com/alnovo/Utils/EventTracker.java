/*
 * Forwards user actions and app-state events to up to three analytics sinks: FlurryAgent, TCAgent
 * and AppEventSender. AppEventSender takes a numeric event code plus an optional label and
 * parameter map. Each static method builds its own parameter maps, often shaped differently for
 * each sink, then calls the sinks one after another, usually Flurry first. A few methods also
 * write a debug line through Logger. Some methods skip sinks: reportStartup reaches only
 * AppEventSender and reportMyGameFloatOpen reaches only TCAgent. Apart from the constant log tag
 * there is no shared state, so the methods can be called in any order and from any caller that
 * holds a Context.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.tendcloud.tenddata.TCAgent;
import com.garrofen.utils.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds static reporting methods and no mutable fields. Each call starts from fresh HashMaps, so
 * one report never affects another made through this class.
 */
public class EventTracker {

	/**
	 * Resolves to "EventTracker". It serves as the tag for the Logger lines in the game-launch,
	 * download and install methods, so renaming the class changes the tag seen in log output.
	 */
	private static final String logTag = EventTracker.class.getSimpleName();

	/**
	 * Passes the numeric code 1000 to AppEventSender with no label and no parameters. Neither
	 * Flurry nor TCAgent receives a startup event from this method.
	 */
	public static void reportStartup(Context ctx) {
		AppEventSender.sendEvent(ctx, 1000);
	}

	public static void reportInstallMod(Context ctx, String pkg) {
		// Sends the package three ways: as the Flurry parameter under "assistName", as the TCAgent
		// label, and as the label of AppEventSender code 1051. For pkg "com.example.game", Flurry
		// gets {"assistName":"com.example.game"} and TCAgent gets label "com.example.game".
		Map<String, String> params = new HashMap<String, String>();
		params.put("assistName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Install_Mod", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Install_Mod", pkg);
		AppEventSender.sendEvent(ctx, 1051, pkg);
	}

	/**
	 * Mirrors reportInstallMod with the uninstall event name and code 1052. Any change to the
	 * "assistName" key or label handling should be made in both methods to keep the two events
	 * comparable.
	 */
	public static void reportUninstallMod(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("assistName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Uninstall_Mod", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Uninstall_Mod", pkg);
		AppEventSender.sendEvent(ctx, 1052, pkg);
	}

	/**
	 * Parameterless click events like this one reach Flurry and TCAgent by name only, with no
	 * AppEventSender code. A backend that reads only the numeric codes never sees them.
	 */
	public static void reportMyGameClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_APP_Click_MyGame");
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_MyGame");
	}

	public static void reportModClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_APP_Click_Mod");
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Mod");
	}

	public static void reportMoreClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_APP_Click_More");
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_More");
	}

	/**
	 * Reports the same launch to three sinks in three different shapes. For packageName
	 * "com.example.game" with hasAssist true: Flurry gets {"com.example.game":"1"}, TCAgent gets
	 * label "com.example.game" with {"hasAssist":"1"}, and AppEventSender code 1056 gets
	 * {"appName":"com.example.game","hasAssist":"1"}.
	 */
	public static void reportGameLaunch(Context ctx, String packageName, boolean hasAssist) {
		Map<String, String> params = new HashMap<String, String>();
		// For Flurry the package name itself is the parameter key and the flag is the value. Each
		// launched package therefore shows up as its own parameter column rather than as a value
		// of one fixed key.
		params.put(packageName, hasAssist ? "1" : "0");
		FlurryAgent.onEvent("Xmodgames_APP_Launch_Game", params);
		// TCAgent takes the package as its label argument, so this map needs only the flag under
		// the fixed key "hasAssist".
		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("hasAssist", hasAssist ? "1" : "0");
		TCAgent.onEvent(ctx, "Xmodgames_APP_Launch_Game", packageName, params1);
		// The event name, package and boolean are joined with no separator after the package. For
		// example, "com.example.game" with true logs "...Launch_Game com.example.gametrue".
		Logger.log(logTag, "Xmodgames_APP_Launch_Game " + packageName + hasAssist);

		// AppEventSender gets a null label, and both the package and the flag sit in the map. This
		// is the only sink that receives both values as named parameters.
		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", packageName);
		params2.put("hasAssist", hasAssist ? "1" : "0");
		AppEventSender.sendEvent(ctx, 1056, null, params2);

	}

	/**
	 * Uses the same three-map shape as reportGameLaunch, with a different event name and code
	 * 1226. The "1"/"0" encoding of hasAssist appears in all three maps, so changing it means
	 * editing each one.
	 */
	public static void reportModDetailLaunch(Context ctx, String pkg, boolean hasAssist) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(pkg, hasAssist ? "1" : "0");
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_Launch", params);

		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("hasAssist", hasAssist ? "1" : "0");
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_Launch", pkg, params1);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", pkg);
		params2.put("hasAssist", hasAssist ? "1" : "0");
		AppEventSender.sendEvent(ctx, 1226, null, params2);

	}

	/**
	 * Same shape as reportModDetailLaunch, with code 1227. Here the appName argument plays the
	 * part of the package: it is the Flurry key, the TCAgent label and the "appName" value for
	 * AppEventSender.
	 */
	public static void reportToolLaunch(Context ctx, String appName, boolean hasAssist) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(appName, hasAssist ? "1" : "0");
		FlurryAgent.onEvent("Xmodgames_Tool_ToolList_Launch_AppID", params);

		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("hasAssist", hasAssist ? "1" : "0");
		TCAgent.onEvent(ctx, "Xmodgames_Tool_ToolList_Launch_AppID", appName, params1);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", appName);
		params2.put("hasAssist", hasAssist ? "1" : "0");
		AppEventSender.sendEvent(ctx, 1227, null, params2);
	}

	/**
	 * The download and install-click methods that follow send the value under Flurry key
	 * "appName", pass it as the TCAgent label and add a Logger line. None of them calls
	 * AppEventSender.
	 */
	public static void reportDownloadClick(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Download", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Download", pkg);
		Logger.log(logTag, "Xmodgames_APP_Click_Download " + pkg);
	}

	public static void reportDownloadSucceed(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Download_Succeed", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Download_Succeed", pkg);
		Logger.log(logTag, "Xmodgames_APP_Click_Download_Succeed " + pkg);
	}

	public static void reportDownloadCancel(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Download_Cancel", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Download_Cancel", pkg);
		Logger.log(logTag, "Xmodgames_APP_Click_Download_Cancel " + pkg);
	}

	/**
	 * The argument is a file path, yet it is stored under the Flurry key "appName" and used as the
	 * TCAgent label. Values in that column for this event are therefore paths, not package names.
	 */
	public static void reportInstallClick(Context ctx, String filePath) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", filePath);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Install", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Install", filePath);
		Logger.log(logTag, "Xmodgames_APP_Click_Install " + filePath);
	}

	/**
	 * Same shape as reportInstallClick, but here the value passed is a package name rather than a
	 * path.
	 */
	public static void reportInstallSucceed(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_APP_Click_Install_Succeed", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Click_Install_Succeed", pkg);
		Logger.log(logTag, "Xmodgames_APP_Click_Install_Succeed " + pkg);
	}

	/**
	 * The MyGame-screen clicks without arguments, this one and reportMyGameTool, go only to Flurry
	 * and TCAgent by event name.
	 */
	public static void reportMyGameAdd(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_MyGame_Click_Add");
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_Add");
	}

	public static void reportMyGameTool(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_MyGame_Click_Tool");
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_Tool");
	}

	/**
	 * Reports the package under Flurry key "appName" and as the TCAgent label, without an
	 * AppEventSender code.
	 */
	public static void reportMyGameModDetail(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_MyGame_Click_ModDetail", params);
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_ModDetail", pkg);
	}

	/**
	 * Calls TCAgent before Flurry, the reverse of most methods. The int index becomes a string
	 * through concatenation: index 2 with name "Summer" gives TCAgent label "Summer" with
	 * {"index":"2"}.
	 */
	public static void reportMyGameBanner(Context ctx, int index, String name) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("index", index + "");
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_Banner", name, params);

		Map<String, String> params1 = new HashMap<String, String>();
		// For Flurry the banner name is the key and the index string is the value. The same call
		// therefore yields {"Summer":"2"}.
		params1.put(name, index + "");
		FlurryAgent.onEvent("Xmodgames_MyGame_Click_Banner", params1);
	}

	/**
	 * Same package-under-"appName" shape as reportMyGameModDetail, for the Mod screen's detail
	 * click.
	 */
	public static void reportModDetailClick(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_Mod_Click_ModDetail", params);
		TCAgent.onEvent(ctx, "Xmodgames_Mod_Click_ModDetail", pkg);
	}

	/**
	 * Flurry and TCAgent receive only the package. The version reaches only AppEventSender code
	 * 1220, alongside "appName". A null version is kept as a null map value, since HashMap permits
	 * null values.
	 */
	public static void reportModDetailInstall(Context ctx, String pkg, String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_Install_Mod", params);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_Install_Mod", pkg);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", pkg);
		params2.put("version", version);
		AppEventSender.sendEvent(ctx, 1220, null, params2);

	}

	/**
	 * Same as reportModDetailInstall but with the update event name and code 1222. The version
	 * again appears only in the AppEventSender map.
	 */
	public static void reportModDetailUpdate(Context ctx, String pkg, String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_Update_Mod", params);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_Update_Mod", pkg);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", pkg);
		params2.put("version", version);
		AppEventSender.sendEvent(ctx, 1222, null, params2);
	}

	/**
	 * Reports the package to Flurry and TCAgent under the event name exactly as spelled in the
	 * string. Analytics queries match on that literal text.
	 */
	public static void reportTutorialClick(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Clilck_Tutorial", params);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Clilck_Tutorial", pkg);
	}

	/**
	 * Sends the package under "appName" to Flurry and as the TCAgent label. There is no
	 * AppEventSender code for uninstalls made from this screen.
	 */
	public static void reportManageModUninstall(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_More_ManageMod_Uninstall_Mod", params);
		TCAgent.onEvent(ctx, "Xmodgames_More_ManageMod_Uninstall_Mod", pkg);
	}

	/**
	 * The boolean is encoded as "1" or "0". That one string is both the Flurry value under
	 * "switch" and the TCAgent label, so turning the switch on yields label "1".
	 */
	public static void reportAcceleratorSwitch(Context ctx, boolean on) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("switch", on ? "1" : "0");
		FlurryAgent.onEvent("Xmodgames_More_Accelerator_ClickSwitch", params);
		TCAgent.onEvent(ctx, "Xmodgames_More_Accelerator_ClickSwitch", on ? "1" : "0");
	}

	/**
	 * The version travels under three different keys. For pkg "com.example.game" and version
	 * "2.1": Flurry gets {"com.example.game":"2.1"}, TCAgent gets label "com.example.game" with
	 * {"appVersion":"2.1"}, and AppEventSender code 1221 gets
	 * {"appName":"com.example.game","version":"2.1"}.
	 */
	public static void reportHistoryInstall(Context ctx, String pkg, String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(pkg, version);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_history_Install_Mod", params);
		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("appVersion", version);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_history_Install_Mod", pkg, params1);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", pkg);
		params2.put("version", version);
		AppEventSender.sendEvent(ctx, 1221, null, params2);
	}

	/**
	 * The More-screen events from here through reportManageModClick carry no parameters and reach
	 * only Flurry and TCAgent, by event name alone.
	 */
	public static void reportIntroductionClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_Introduction_Click");
		TCAgent.onEvent(ctx, "Xmodgames_More_Introduction_Click");
	}

	public static void reportFaqClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_FAQ_Click");
		TCAgent.onEvent(ctx, "Xmodgames_More_FAQ_Click");
	}

	public static void reportFeedbackSend(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_Feedback_Send");
		TCAgent.onEvent(ctx, "Xmodgames_More_Feedback_Send");
	}

	public static void reportAboutClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_About_Click");
		TCAgent.onEvent(ctx, "Xmodgames_More_About_Click");
	}

	public static void reportCheckUpdateClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_About_CheckUpdate_Click");
		TCAgent.onEvent(ctx, "Xmodgames_More_About_CheckUpdate_Click");
	}

	public static void reportManageModClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_More_ManageMod_Click");
		TCAgent.onEvent(ctx, "Xmodgames_More_ManageMod_Click");
	}

	/**
	 * Stores the package under Flurry key "appName" and passes it as the TCAgent label. There is
	 * no AppEventSender code for this detail click.
	 */
	public static void reportToolDetailClick(Context ctx, String PackageName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", PackageName);
		FlurryAgent.onEvent("Xmodgames_Tool_Click_ToolDetail", params);
		TCAgent.onEvent(ctx, "Xmodgames_Tool_Click_ToolDetail", PackageName);
	}

	/**
	 * Floating-window clicks carry no parameters. Of this run only reportFloatForumClick also
	 * sends an AppEventSender code, 2003.
	 */
	public static void reportFloatFClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_F");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_F");
	}

	public static void reportFloatModClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Mod");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Mod");
	}

	public static void reportFloatSpeedClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Speed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Speed");
	}

	/**
	 * This is the one floating-window click in its run that also reaches AppEventSender, with code
	 * 2003 and no label.
	 */
	public static void reportFloatForumClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Forum");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Forum");
		AppEventSender.sendEvent(ctx, 2003);
	}

	public static void reportFloatCaptureClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Capture");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Capture");
	}

	public static void reportFloatRecordClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Record");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Record");
	}

	public static void reportFloatSettingClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Click_Setting");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Click_Setting");
	}

	/**
	 * Flurry keys the "1"/"0" flag by the tag string, while TCAgent takes the tag as its label
	 * with the flag under "enable". Tag "video" switched on gives Flurry {"video":"1"}.
	 */
	public static void reportShareImmediately(Context ctx, String tag, boolean on) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(tag, on ? "1" : "0");
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_ShareImmediately", params);
		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("enable", on ? "1" : "0");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_ShareImmediately", tag, params1);
	}

	public static void reportSettingHelpClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Help");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Help");
	}

	/**
	 * Sends the package under "appName" to Flurry and as the TCAgent label. There is no
	 * AppEventSender code for this feedback send.
	 */
	public static void reportFloatFeedbackSend(Context ctx, String PackageName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", PackageName);
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Feedback_Send", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Feedback_Send", PackageName);
	}

	/**
	 * For fid "12" and tid "345": Flurry gets {"12":"345"}, TCAgent gets label "12" with
	 * {"tid":"345"}, and AppEventSender code 2009 gets {"fid":"12","tid":"345"}.
	 */
	public static void reportForumDetailClick(Context ctx, String fid, String tid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(fid, tid);
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_ClickDetail", params);
		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("tid", tid);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_ClickDetail", fid, params1);

		Map<String, String> post = new HashMap<String, String>();
		post.put("fid", fid);
		post.put("tid", tid);
		// The label passed here is an empty string, not null as in the launch methods. Code that
		// reads the label should expect both forms.
		AppEventSender.sendEvent(ctx, 2009, "", post);
	}

	/**
	 * Reports to Flurry and TCAgent in the same shapes as reportForumDetailClick. The forum id is
	 * the Flurry key and the TCAgent label, and the thread id is under "tid".
	 */
	public static void reportForumComment(Context ctx, String fid, String tid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(fid, tid);
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_Detail_Comment", params);
		Map<String, String> params1 = new HashMap<String, String>();
		params1.put("tid", tid);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_Detail_Comment", fid, params1);

		Map<String, String> post = new HashMap<String, String>();
		post.put("fid", fid);
		post.put("tid", tid);
	}

	/**
	 * Capture success and share both send the package under "appName" to Flurry and as the TCAgent
	 * label, with no AppEventSender code.
	 */
	public static void reportCaptureSuccess(Context ctx, String PackageName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", PackageName);
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Success", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Success", PackageName);
	}

	public static void reportCaptureShare(Context ctx, String PackageName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", PackageName);
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Share", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Share", PackageName);
	}

	/**
	 * The index, turned into a string, is the key in both maps and the title is its value. TCAgent
	 * gets an empty label. Index 3 with title "Spring" gives {"3":"Spring"} to each sink.
	 */
	public static void reportActivityClick(Context ctx, int index, String title) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(index + "", title);
		FlurryAgent.onEvent("Xmodgames_More_Activity_Clilck", params);

		Map<String, String> params1 = new HashMap<String, String>();
		params1.put(index + "", title);
		TCAgent.onEvent(ctx, "Xmodgames_More_Activity_Clilck", "", params1);
	}

	/**
	 * Sends the app-share event by name to Flurry and TCAgent, with no parameters and no numeric
	 * code.
	 */
	public static void reportAppShare(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_App_Share");
		TCAgent.onEvent(ctx, "Xmodgames_App_Share");
	}

	/**
	 * The push id goes under "id" to Flurry and as the TCAgent label. reportPushReceived uses the
	 * same shape for receipt.
	 */
	public static void reportPushLaunch(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		FlurryAgent.onEvent("Xmodgames_Push_LaunchApp_PushID", params);
		TCAgent.onEvent(ctx, "Xmodgames_Push_LaunchApp_PushID", id);
	}

	/**
	 * Appending "" makes a null pkg the four-character string "null" in the Flurry map, while
	 * TCAgent still gets the raw value, which may be null. The recording methods that follow share
	 * this difference.
	 */
	public static void reportRecordVideo(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video", pkg);

	}

	/**
	 * Same recording-event shape as reportRecordVideo: Flurry gets pkg + "" under "appName" and
	 * TCAgent gets the raw pkg.
	 */
	public static void reportRecordStart(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_REC", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_REC", pkg);
	}

	/**
	 * Stop-recording mirrors reportRecordStart. Both use the concatenated value for Flurry and the
	 * raw value for TCAgent.
	 */
	public static void reportRecordStop(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_REC_Stop", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_REC_Stop", pkg);
	}

	/**
	 * Same shape again, for the recording settings entry.
	 */
	public static void reportRecordSetting(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Setting", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Setting", pkg);
	}

	/**
	 * The three share-outcome methods, cancel, save and share-to-forum, use the same two-sink
	 * shape without an AppEventSender code.
	 */
	public static void reportRecordShareCancel(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Share_Cancel", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Share_Cancel", pkg);
	}

	public static void reportRecordShareSave(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Share_Save", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Share_Save", pkg);
	}

	public static void reportRecordShareForum(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Share_Share_to_forum", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Share_Share_to_forum", pkg);
	}

	/**
	 * Last of the recording methods that take a package. The local-video and upload events after
	 * it take no package argument at all.
	 */
	public static void reportRecordSharePlay(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg + "");
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Share_Play", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Share_Play", pkg);
	}

	//录屏，播放本地视频
	public static void reportLocalVideoPlay(Context ctx) {
		// The local-video events send names only, to Flurry and TCAgent. None of them reaches
		// AppEventSender.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Play");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Play");
	}

	//录屏，分享本地视频
	public static void reportLocalVideoShare(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Share");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Share");
	}

	//录屏，取消本地视频
	public static void reportLocalVideoCancel(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Cancel");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Cancel");
	}

	//录屏，上传取消
	public static void reportUploadCancel(Context ctx) {
		// The upload-state events for cancel, pause and resume are separate names with no
		// parameters. Upload progress or an identifier is not reported here.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Uploading_Cancel");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Uploading_Cancel");
	}

	//录屏，上传暂停
	public static void reportUploadPause(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Uploading_Pause");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Uploading_Pause");

	}

	//录屏，上传继续
	public static void reportUploadResume(Context ctx) {
		// The event name passed here is a literal string matched by the analytics backends.
		// Changing its text would start a separate event series.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Uploading_Continnue");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Uploading_Continnue");

	}

	//取消排队
	public static void reportWaitingCancel(Context ctx) {
		// Reports the waiting-queue cancellation by name alone to Flurry and TCAgent.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Waiting_Cancel");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Waiting_Cancel");

	}

	//分享本地视频到论坛
	public static void reportLocalShareForum(Context ctx) {
		// Sends the local-video-to-forum share by name only, to Flurry and TCAgent.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Share_Forum");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Share_Forum");

	}

	//播放分享视频
	public static void reportSharedVideoPlay(Context ctx) {
		// The shared-video events, play, share, the third-party share and share cancel, carry no
		// parameters and reach only Flurry and TCAgent.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Shared_Play");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Shared_Play");

	}

	//分享分享的视频
	public static void reportSharedVideoShare(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Shared_Share");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Shared_Share");

	}

	//分享分享的视频-fb
	public static void reportSharedVideoFacebook(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Shared_Share_Facebook");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Shared_Share_Facebook");

	}

	//取消分享分享的视频
	public static void reportSharedVideoShareCancel(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Shared_Share_Cancel");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Shared_Share_Cancel");

	}

	//前置摄像头
	public static void reportFrontCameraSetting(Context ctx) {
		// The recording-setting toggles report only that the option was used. Unlike
		// reportAcceleratorSwitch, no on or off value is sent.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Setting_FrontCamera");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Setting_FrontCamera");

	}

	//高清
	public static void reportHdSetting(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Setting_HD");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Setting_HD");

	}

	//取消分享本地视频
	public static void reportLocalShareCancel(Context ctx) {
		// Sends the local-share cancellation by name, with no package or video identifier.
		FlurryAgent.onEvent("Xmodgames_FWindow_Record_Video_Local_Share_Cancel");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Record_Video_Local_Share_Cancel");

	}

	/**
	 * The ad-click and ad-show methods share one shape: Flurry gets id + "" under "id", TCAgent
	 * gets the raw id as label, and AppEventSender gets id + "" as label. Clicks use codes 2100 to
	 * 2103 for MyGame, Mod, ModDetail and floating window, and shows use 2104 to 2107 in the same
	 * order.
	 */
	public static void reportAdMyGameClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_MyGame_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_MyGame_Click", id);

		AppEventSender.sendEvent(ctx, 2100, id + "");
	}

	/**
	 * Same ad shape as reportAdMyGameClick, with code 2101. A null id would reach Flurry and
	 * AppEventSender as the string "null" but TCAgent as null.
	 */
	public static void reportAdModClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_Mod_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Mod_Click", id);
		AppEventSender.sendEvent(ctx, 2101, id + "");
	}

	public static void reportAdModDetailClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_ModDetail_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_ModDetail_Click", id);

		AppEventSender.sendEvent(ctx, 2102, id + "");
	}

	public static void reportAdFloatClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_Fwindow_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Fwindow_Click", id);

		AppEventSender.sendEvent(ctx, 2103, id + "");
	}


	/**
	 * First of the show events. Its code, 2104, pairs with the click code 2100 for the same
	 * placement.
	 */
	public static void reportAdMyGameShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_MyGame_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_MyGame_Show", id);

		AppEventSender.sendEvent(ctx, 2104, id + "");
	}

	public static void reportAdModShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_Mod_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Mod_Show", id);

		AppEventSender.sendEvent(ctx, 2105, id + "");
	}

	public static void reportAdModDetailShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_ModDetail_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_ModDetail_Show", id);

		AppEventSender.sendEvent(ctx, 2106, id + "");
	}

	public static void reportAdFloatShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id + "");
		FlurryAgent.onEvent("Xmodgames_AD_Fwindow_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Fwindow_Show", id);

		AppEventSender.sendEvent(ctx, 2107, id + "");
	}

	/**
	 * Reports only to TCAgent. Flurry and AppEventSender receive nothing for this event.
	 */
	public static void reportMyGameFloatOpen(Context ctx) {
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_FWindowOpen");
	}

	/**
	 * Converts the int once with String.valueOf and reuses that string for all three sinks, so
	 * index 2 becomes "2" under Flurry key "lan", as the TCAgent label and as the label of code
	 * 1100.
	 */
	public static void reportLanguageLaunch(Context ctx, int index) {
		String lan = String.valueOf(index);
		Map<String, String> params = new HashMap<String, String>();
		params.put("lan", lan);
		FlurryAgent.onEvent("Xmodgames_Language_Launch", params);
		TCAgent.onEvent(ctx, "Xmodgames_Language_Launch", lan);

		AppEventSender.sendEvent(ctx, 1100, lan);
	}

	/**
	 * Same conversion and shape as reportLanguageLaunch, with the settings event name and code
	 * 1101.
	 */
	public static void reportLanguageSet(Context ctx, int index) {
		String lan = String.valueOf(index);
		Map<String, String> params = new HashMap<String, String>();
		params.put("lan", lan);
		FlurryAgent.onEvent("Xmodgames_More_Language_Set", params);
		TCAgent.onEvent(ctx, "Xmodgames_More_Language_Set", lan);

		AppEventSender.sendEvent(ctx, 1101, lan);
	}

	/**
	 * The chat events from here through reportForumPortraitClick send their name to Flurry and
	 * TCAgent and a fixed code to AppEventSender, 2037 to 2048 in declaration order, with no
	 * parameters.
	 */
	public static void reportChatClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Click");

		AppEventSender.sendEvent(ctx, 2037);
	}

	public static void reportChatGlobalClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_Click");

		AppEventSender.sendEvent(ctx, 2038);
	}

	public static void reportChatGlobalPortraitClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_ClickPortrait");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_ClickPortrait");

		AppEventSender.sendEvent(ctx, 2039);
	}

	public static void reportChatContactClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Lastest_Contact_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Lastest_Contact_Click");

		AppEventSender.sendEvent(ctx, 2040);
	}

	public static void reportChatInfoClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_Info_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_Info_Click");

		AppEventSender.sendEvent(ctx, 2041);
	}

	public static void reportChatMemberClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_Info_Member");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_Info_Member");

		AppEventSender.sendEvent(ctx, 2042);
	}

	public static void reportChatPrivateReport(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Private_PrivateID_Report");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Private_PrivateID_Report");

		AppEventSender.sendEvent(ctx, 2043);
	}

	public static void reportChatPhotoSend(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Photo_Send");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Photo_Send");

		AppEventSender.sendEvent(ctx, 2044);
	}

	public static void reportChatPhotoSendSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Photo_Send_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Photo_Send_Succeed");

		AppEventSender.sendEvent(ctx, 2045);
	}

	public static void reportChatEmojiSend(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Expression_Emoji_Send");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Expression_Emoji_Send");

		AppEventSender.sendEvent(ctx, 2046);
	}

	/**
	 * Emoji and bot-expression sends are counted as two separate events with consecutive codes
	 * 2046 and 2047.
	 */
	public static void reportChatXbotSend(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Expression_Xbot_Send");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Expression_Xbot_Send");

		AppEventSender.sendEvent(ctx, 2047);
	}

	public static void reportForumPortraitClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_ClickPortrait");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_ClickPortrait");

		AppEventSender.sendEvent(ctx, 2048);
	}

	/**
	 * Like the other ad events, but the value is not concatenated with "". A null appName
	 * therefore stays null in the Flurry map and in the AppEventSender label.
	 */
	public static void reportAdToolClick(Context ctx, String appName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", appName);
		FlurryAgent.onEvent("Xmodgames_AD_Tool_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Tool_Click", appName);
		AppEventSender.sendEvent(ctx, 2108, appName);
	}

	public static void reportAdToolShow(Context ctx, String appName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", appName);
		FlurryAgent.onEvent("Xmodgames_AD_Tool_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Tool_Show", appName);
		AppEventSender.sendEvent(ctx, 2109, appName);
	}

	/**
	 * The full-screen ad methods, skip, banner click and show, use codes 2115 to 2117 and send the
	 * raw id to all three sinks.
	 */
	public static void reportAdFlashSkip(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		FlurryAgent.onEvent("Xmodgames_AD_Flash_Click_Skip", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Flash_Click_Skip", id);
		AppEventSender.sendEvent(ctx, 2115, id);
	}

	public static void reportAdFlashBannerClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		FlurryAgent.onEvent("Xmodgames_AD_Flash_Click_Link_Banner", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Flash_Click_Link_Banner", id);
		AppEventSender.sendEvent(ctx, 2116, id);
	}

	public static void reportAdFlashShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		FlurryAgent.onEvent("Xmodgames_AD_Flash_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_Flash_Show", id);
		AppEventSender.sendEvent(ctx, 2117, id);
	}

	public static void reportSocketConnectState(Context ctx, String ip, int code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ip", ip);
		params.put("stateCode", String.valueOf(code));
		params.put("platform", "Android");
		FlurryAgent.onEvent("Xmodgames_Fwindow_Socket_Connect_State", params);
		TCAgent.onEvent(ctx, "Xmodgames_Fwindow_Socket_Connect_State", null, params);
		AppEventSender.sendEvent(ctx, 2118, null, params);
	}

	/**
	 * Same shared-map pattern as reportSocketConnectState with code 2119. This map carries no
	 * "platform" entry, so the two socket events have different parameter sets.
	 */
	public static void reportSocketVerifyState(Context ctx, String ip, int code) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ip", ip);
		params.put("stateCode", String.valueOf(code));
		FlurryAgent.onEvent("Xmodgames_Fwindow_Socket_Verify_User_State", params);
		TCAgent.onEvent(ctx, "Xmodgames_Fwindow_Socket_Verify_User_State", null, params);
		AppEventSender.sendEvent(ctx, 2119, null, params);
	}

	//Xmodgames_APP_Intall_Googleplay
	public static void reportGooglePlayInstall(Context ctx, String stateCode) {
		// The caller's state code goes under Flurry key "install", as the TCAgent label and as the
		// label of code 1102. reportFacebookInstall repeats this with code 1103.
		Map<String, String> params = new HashMap<String, String>();
		params.put("install", stateCode);
		FlurryAgent.onEvent("Xmodgames_APP_Intall_Googleplay", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Intall_Googleplay", stateCode);
		AppEventSender.sendEvent(ctx, 1102, stateCode);
	}

	//Xmodgames_APP_Intall_Facebook
	public static void reportFacebookInstall(Context ctx, String stateCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("install", stateCode);
		FlurryAgent.onEvent("Xmodgames_APP_Intall_Facebook", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Intall_Facebook", stateCode);
		AppEventSender.sendEvent(ctx, 1103, stateCode);
	}

	//Xmodgames_APP_Android_Root
	public static void reportRootStatus(Context ctx, String stateCode) {
		// Same one-string shape with key "root" and code 1104. Whatever format the caller uses for
		// stateCode is passed through unchanged.
		Map<String, String> params = new HashMap<String, String>();
		params.put("root", stateCode);
		FlurryAgent.onEvent("Xmodgames_APP_Android_Root", params);
		TCAgent.onEvent(ctx, "Xmodgames_APP_Android_Root", stateCode);
		AppEventSender.sendEvent(ctx, 1104, stateCode);
	}

	/**
	 * Flurry and TCAgent get only the event name. The banner title and the position, turned into a
	 * string with String.valueOf, reach only AppEventSender code 1200.
	 */
	public static void reportBannerV3Click(Context ctx, String title, int position) {
		FlurryAgent.onEvent("Xmodgames_MyGame_Click_BannerV3");
		TCAgent.onEvent(ctx, "Xmodgames_MyGame_Click_BannerV3");
		Map<String, String> params = new HashMap<String, String>();
		params.put("bannerName", title);
		params.put("index", String.valueOf(position));
		AppEventSender.sendEvent(ctx, 1200, null, params);
	}

	/**
	 * The activity window's show and click methods send the activity id under "id" to Flurry and
	 * as the TCAgent label, without an AppEventSender code.
	 */
	public static void reportActivityWindowShow(Context context, String activityID) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", activityID);
		FlurryAgent.onEvent("Xmodgames_activitywindow_Show_activityID", params);
		TCAgent.onEvent(context, "Xmodgames_activitywindow_Show_activityID", activityID);
	}

	public static void reportActivityWindowClick(Context context, String activityID) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", activityID);
		FlurryAgent.onEvent("Xmodgames_activitywindow_Click_activityID", params);
		TCAgent.onEvent(context, "Xmodgames_activitywindow_Click_activityID", activityID);
	}

	/**
	 * The multi-copy click and copy-success events carry no package or error details. Failures are
	 * reported separately by reportCopyPkgFailed.
	 */
	public static void reportMultiClick(Context context) {
		FlurryAgent.onEvent("Xmodgames_More_Multi_Clilck");
		TCAgent.onEvent(context, "Xmodgames_More_Multi_Clilck");
	}

	public static void reportCopyPkgSucceed(Context context) {
		FlurryAgent.onEvent("Xmodgames_More_Multi_Clilck_Copy_Succeed_PkgID");
		TCAgent.onEvent(context, "Xmodgames_More_Multi_Clilck_Copy_Succeed_PkgID");
	}

	/**
	 * The error code is stored under the key "version" and the app name under "pkg". The same map
	 * goes to both Flurry and TCAgent, with an empty TCAgent label.
	 */
	public static void reportCopyPkgFailed(Context context, String appName, String errorCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pkg", appName);
		params.put("version", errorCode);
		FlurryAgent.onEvent("Xmodgames_More_Multi_Clilck_Copy_Failed", params);
		TCAgent.onEvent(context, "Xmodgames_More_Multi_Clilck_Copy_Failed", "", params);
	}

	/**
	 * Tool download and install both send appName under "appName" to Flurry and as the TCAgent
	 * label, with no AppEventSender code.
	 */
	public static void reportToolDownload(Context ctx, String appName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", appName);
		FlurryAgent.onEvent("Xmodgames_Tool_Download_AppID", params);
		TCAgent.onEvent(ctx, "Xmodgames_Tool_Download_AppID", appName);
	}

	public static void reportToolInstall(Context ctx, String appName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", appName);
		FlurryAgent.onEvent("Xmodgames_Tool_Install_AppID", params);
		TCAgent.onEvent(ctx, "Xmodgames_Tool_Install_AppID", appName);
	}

	/**
	 * The notification and post-management events that follow pair each event name with a fixed
	 * AppEventSender code from 2049 upward, with no parameters.
	 */
	public static void reportNotificationClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click");

		AppEventSender.sendEvent(ctx, 2049);
	}

	public static void reportNotificationCommentClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click_Comment");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click_Comment");

		AppEventSender.sendEvent(ctx, 2050);
	}

	public static void reportNotificationLikeClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click_Like");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click_Like");

		AppEventSender.sendEvent(ctx, 2051);
	}

	public static void reportNotificationCommentDetailClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click_Comment_Detail");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click_Comment_Detail");

		AppEventSender.sendEvent(ctx, 2053);
	}

	/**
	 * This method sends 2052 while the earlier reportNotificationCommentDetailClick sends 2053.
	 * The codes do not follow declaration order, so look a code up by method rather than by
	 * position.
	 */
	public static void reportNotificationNoticeClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click_Notice");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click_Notice");

		AppEventSender.sendEvent(ctx, 2052);
	}

	public static void reportNotificationViewAllClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Click_Comment_Detail_view_all");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Click_Comment_Detail_view_all");

		AppEventSender.sendEvent(ctx, 2054);
	}

	/**
	 * Sends its event name to Flurry and TCAgent and code 2055 to AppEventSender, without
	 * parameters.
	 */
	public static void reportNotificationCommentSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Comment_DetailCcomment_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Comment_DetailCcomment_Succeed");

		AppEventSender.sendEvent(ctx, 2055);
	}

	public static void reportNoticeDetailView(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Notice_Detail");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Notice_Detail");

		AppEventSender.sendEvent(ctx, 2056);
	}

	public static void reportLikeDetailView(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Notification_Like_Detail");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Notification_Like_Detail");

		AppEventSender.sendEvent(ctx, 2057);
	}

	/**
	 * The Mypost and Favorites entry and detail events, 2058 to 2061, report only that the screen
	 * was opened, not which post.
	 */
	public static void reportMyPostClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Mypost");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Mypost");

		AppEventSender.sendEvent(ctx, 2058);
	}

	public static void reportMyPostDetailClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Mypost_Detail");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Mypost_Detail");

		AppEventSender.sendEvent(ctx, 2059);
	}

	public static void reportFavoritesClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Favorites");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Favorites");

		AppEventSender.sendEvent(ctx, 2060);
	}

	public static void reportFavoritesDetailClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Favorites_Detail");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Favorites_Detail");

		AppEventSender.sendEvent(ctx, 2061);
	}

	/**
	 * Favorite and unfavorite on a forum detail are separate events, codes 2062 and 2063, so a net
	 * count needs both.
	 */
	public static void reportForumFavoriteClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_Favorites");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_Favorites");

		AppEventSender.sendEvent(ctx, 2062);
	}

	public static void reportForumUnfavoriteClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_Unfavorites");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_Unfavorites");

		AppEventSender.sendEvent(ctx, 2063);
	}

	/**
	 * The comment-photo events separate adding a photo (2064), a successful add (2065) and a
	 * successful send (2066). Comparing them gives the drop-off between these steps.
	 */
	public static void reportForumCommentPhotoAdd(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Add");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Add");

		AppEventSender.sendEvent(ctx, 2064);
	}

	public static void reportForumCommentPhotoAddSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Add_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Add_Succeed");

		AppEventSender.sendEvent(ctx, 2065);
	}

	public static void reportForumCommentPhotoSendSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Send_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_Comment_Photo_Send_Succeed");

		AppEventSender.sendEvent(ctx, 2066);
	}

	/**
	 * The author-only and show-all toggles on a forum detail send codes 2067 and 2068 with no
	 * thread id.
	 */
	public static void reportForumOnlyAuthorClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_onlybuauthor");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_onlybuauthor");

		AppEventSender.sendEvent(ctx, 2067);
	}

	public static void reportForumShowAllClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Forum_List_Click_Detail_showall");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Forum_List_Click_Detail_showall");

		AppEventSender.sendEvent(ctx, 2068);
	}

	/**
	 * The capture-to-chat events form a sequence of codes from 2069 to 2072: share to chat, chat
	 * id, chat id click, and success.
	 */
	public static void reportCaptureShareChat(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Share_Chat");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Share_Chat");

		AppEventSender.sendEvent(ctx, 2069);
	}

	public static void reportCaptureShareChatId(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Share_Chat_ChatID");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Share_Chat_ChatID");

		AppEventSender.sendEvent(ctx, 2070);
	}

	public static void reportCaptureShareChatIdClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Share_Chat_ChatID_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Share_Chat_ChatID_Click");

		AppEventSender.sendEvent(ctx, 2071);
	}

	public static void reportCaptureShareChatIdSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Capture_Share_Chat_ChatID_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Capture_Share_Chat_ChatID_Succeed");

		AppEventSender.sendEvent(ctx, 2072);
	}

	/**
	 * Chat delete click and delete success are separate codes, 2073 and 2074, as are block and
	 * unblock after them.
	 */
	public static void reportChatDeleteClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_Delete_Click");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_Delete_Click");

		AppEventSender.sendEvent(ctx, 2073);
	}

	public static void reportChatDeleteSucceed(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Golbal_Delete_Succeed");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Golbal_Delete_Succeed");

		AppEventSender.sendEvent(ctx, 2074);
	}

	public static void reportChatBlockClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Private_PrivateID_Block");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Private_PrivateID_Block");

		AppEventSender.sendEvent(ctx, 2075);
	}

	public static void reportChatUnblockClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Chat_Private_PrivateID_Unblock");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Chat_Private_PrivateID_Unblock");

		AppEventSender.sendEvent(ctx, 2076);
	}

	/**
	 * Setting-entry clicks send a name and a fixed code, 2077 for account and 2078 for feedback,
	 * without parameters.
	 */
	public static void reportAccountClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Account");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Account");

		AppEventSender.sendEvent(ctx, 2077);
	}

	public static void reportFeedbackClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_Feedback");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_Feedback");

		AppEventSender.sendEvent(ctx, 2078);
	}

	/**
	 * Unlike the setting clicks around it, this also passes the package as the label of
	 * AppEventSender code 2079, besides Flurry "appName" and the TCAgent label.
	 */
	public static void reportShareFolderClick(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_FWindow_Setting_Click_ShareFolder", params);
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Setting_Click_ShareFolder", pkg);

		AppEventSender.sendEvent(ctx, 2079, pkg);
	}

	/**
	 * These ad methods put the id under Flurry key "title" and pass it raw as the TCAgent label
	 * and the AppEventSender label. List show and click use 2120 and 2121, and the Mod top and
	 * list placements use 2122 to 2125.
	 */
	public static void reportFbMyGameListShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_List_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_List_Show", id);

		AppEventSender.sendEvent(ctx, 2120, id);
	}

	public static void reportFbMyGameListClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_List_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_List_Click", id);

		AppEventSender.sendEvent(ctx, 2121, id);
	}

	public static void reportFbModTopShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_Mod_Top_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_Mod_Top_Show", id);

		AppEventSender.sendEvent(ctx, 2122, id);
	}

	public static void reportFbModTopClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_Mod_Top_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_Mod_Top_Click", id);

		AppEventSender.sendEvent(ctx, 2123, id);
	}

	public static void reportFbModListShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_Mod_List_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_Mod_List_Show", id);

		AppEventSender.sendEvent(ctx, 2124, id);
	}

	public static void reportFbModListClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_Mod_List_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_Mod_List_Click", id);

		AppEventSender.sendEvent(ctx, 2125, id);
	}

	/**
	 * Calls TCAgent first, with label pkg and {"state","error"}. Flurry keys the state by the
	 * package itself, so a pkg equal to "error" would have that entry replaced by the error
	 * string. AppEventSender code 1224 gets all three values under fixed keys.
	 */
	public static void reportModInstallFailed(Context ctx, String pkg, String state, String error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("state", state);
		params.put("error", error);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Install_Mod_failed", pkg, params);

		Map<String, String> params1 = new HashMap<String, String>();
		params1.put(pkg, state);
		params1.put("error", error);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Install_Mod_failed", params1);

		Map<String, String> params2 = new HashMap<String, String>();
		params2.put("appName", pkg);
		params2.put("state", state);
		params2.put("error", error);
		AppEventSender.sendEvent(ctx, 1224, null, params2);
	}

	/**
	 * Flurry and TCAgent receive only the event name. The app name, package, error text,
	 * Build.MODEL and Build.VERSION.RELEASE reach only AppEventSender code 2200.
	 */
	public static void reportModErrorShow(Context ctx, String appName, String pkgName, String errorShow) {
		FlurryAgent.onEvent("Xmodgames_FWindow_Mod_Error_Show");
		TCAgent.onEvent(ctx, "Xmodgames_FWindow_Mod_Error_Show");

		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", appName);
		params.put("pkgName", pkgName);
		params.put("errorShow", errorShow);
		params.put("deviceModel", Build.MODEL);
		params.put("systemVersion", Build.VERSION.RELEASE);
		AppEventSender.sendEvent(ctx, 2200, null, params);
	}

	/**
	 * The app name reaches only AppEventSender as the label of code 1225. The two SDK calls carry
	 * the event name alone.
	 */
	public static void reportModHistoryClick(Context ctx, String appName) {
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_History");
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_History");

		AppEventSender.sendEvent(ctx, 1225, appName);
	}

	/**
	 * Sends the package to all three sinks: Flurry under "appName", TCAgent as label, and
	 * AppEventSender as the label of code 1228.
	 */
	public static void reportModDetailDownload(Context ctx, String pkg) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("appName", pkg);
		FlurryAgent.onEvent("Xmodgames_ModDetail_Click_Download", params);
		TCAgent.onEvent(ctx, "Xmodgames_ModDetail_Click_Download", pkg);

		AppEventSender.sendEvent(ctx, 1228, pkg);
	}

	/**
	 * Receipt uses the same shape as reportPushLaunch, so receipts and launches for one push id
	 * can be matched by the "id" value.
	 */
	public static void reportPushReceived(Context ctx, String pushID) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", pushID);
		FlurryAgent.onEvent("Xmodgames_Push_Received_PushID", params);
		TCAgent.onEvent(ctx, "Xmodgames_Push_Received_PushID", pushID);
	}

	/**
	 * The two Lite-screen clicks send names only and have no AppEventSender code.
	 */
	public static void reportLiteFullVersionClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_Lite_Click_Mod_Get_Full_Version");
		TCAgent.onEvent(ctx, "Xmodgames_Lite_Click_Mod_Get_Full_Version");
	}

	public static void reportLiteRootClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_Lite_Click_Rootnow");
		TCAgent.onEvent(ctx, "Xmodgames_Lite_Click_Rootnow");
	}

	/**
	 * The MyGame banner ad, show and click (2126, 2127), follows the "title" key convention of the
	 * other ad methods of this shape.
	 */
	public static void reportFbMyGameBannerShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Banner_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Banner_Show", id);

		AppEventSender.sendEvent(ctx, 2126, id);
	}

	public static void reportFbMyGameBannerClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Banner_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Banner_Click", id);

		AppEventSender.sendEvent(ctx, 2127, id);
	}

	/**
	 * The launch and exit ad events, codes 2128 to 2131, carry no id, unlike the banner and list
	 * ad events.
	 */
	public static void reportFbMyGameLaunchShow(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Launch_Show");
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Launch_Show");

		AppEventSender.sendEvent(ctx, 2128);
	}

	public static void reportFbMyGameLaunchClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Launch_Click");
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Launch_Click");
		AppEventSender.sendEvent(ctx, 2129);
	}

	public static void reportFbMyGameExitShow(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Exit_Show");
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Exit_Show");

		AppEventSender.sendEvent(ctx, 2130);
	}

	public static void reportFbMyGameExitClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Exit_Click");
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Exit_Click");

		AppEventSender.sendEvent(ctx, 2131);
	}

	/**
	 * The video-ad methods run in groups of five for banner (2136 to 2140), launch (2141 to 2145)
	 * and exit (2146 to 2150): init, init result, play, play finish and play click.
	 */
	public static void reportLoompeBannerInit(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Banner_Init");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Banner_Init");

		AppEventSender.sendEvent(ctx, 2136);
	}

	/**
	 * String.valueOf turns a null state into "null" for the "status" entry, while TCAgent receives
	 * the raw state as its label. An "error" entry is added only when TextUtils.isEmpty is false,
	 * that is, for a non-null, non-empty string.
	 */
	public static void reportLoompeBannerInitResult(Context ctx, String state, String error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", String.valueOf(state));
		if (!TextUtils.isEmpty(error)) {
			params.put("error", error);
		}
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Banner_Init_Result", params);

		// Starts as null and stays null when error is null or empty, so TCAgent then gets a null
		// parameter map. With error "timeout" it becomes {"error":"timeout"}.
		Map<String, String> params1 = null;
		if (!TextUtils.isEmpty(error)) {
			params1 = new HashMap<String, String>();
			params1.put("error", error);
		}
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Banner_Init_Result", state, params1);

		// AppEventSender gets the Flurry map with "status" and, when present, "error", plus an
		// empty-string label. State "ok" with no error sends {"status":"ok"}.
		AppEventSender.sendEvent(ctx, 2137, "", params);
	}

	public static void reportLoompeBannerPlay(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Banner_Play");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Banner_Play");

		AppEventSender.sendEvent(ctx, 2138);
	}

	/**
	 * The state argument is stored under the key "time". It is also the TCAgent label and the
	 * label of code 2139.
	 */
	public static void reportLoompeBannerPlayFinish(Context ctx, String state) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", state);
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Banner_Play_Finish", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Banner_Play_Finish", state);

		AppEventSender.sendEvent(ctx, 2139, state);
	}

	public static void reportLoompeBannerPlayClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Banner_Play_Click");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Banner_Play_Click");

		AppEventSender.sendEvent(ctx, 2140);
	}

	/**
	 * Launch-placement init mirrors reportLoompeBannerInit, with the launch event name and code
	 * 2141.
	 */
	public static void reportLoompeLaunchInit(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Launch_Init");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Launch_Init");

		AppEventSender.sendEvent(ctx, 2141);
	}

	/**
	 * Same rules as reportLoompeBannerInitResult: "status" via String.valueOf, an optional
	 * "error", and a null TCAgent map when error is empty. The code here is 2142.
	 */
	public static void reportLoompeLaunchInitResult(Context ctx, String state, String error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", String.valueOf(state));
		if (!TextUtils.isEmpty(error)) {
			params.put("error", error);
		}
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Launch_Init_Result", params);

		Map<String, String> params1 = null;
		if (!TextUtils.isEmpty(error)) {
			params1 = new HashMap<String, String>();
			params1.put("error", error);
		}
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Launch_Init_Result", state, params1);

		AppEventSender.sendEvent(ctx, 2142, "", params);
	}

	public static void reportLoompeLaunchPlay(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Launch_Play");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Launch_Play");

		AppEventSender.sendEvent(ctx, 2143);
	}

	/**
	 * Same "time" mapping as the banner play-finish, with code 2144. The caller decides the format
	 * of the value.
	 */
	public static void reportLoompeLaunchPlayFinish(Context ctx, String state) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", state);
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Launch_Play_Finish", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Launch_Play_Finish", state);

		AppEventSender.sendEvent(ctx, 2144, state);
	}

	public static void reportLoompeLaunchPlayClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Launch_Play_Click");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Launch_Play_Click");

		AppEventSender.sendEvent(ctx, 2145);
	}

	/**
	 * Exit-placement init, with code 2146. It follows the banner and launch init methods.
	 */
	public static void reportLoompeExitInit(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Exit_Init");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Exit_Init");

		AppEventSender.sendEvent(ctx, 2146);
	}

	/**
	 * Third copy of the init-result logic, with code 2147. A change to the error handling should
	 * be made in all three.
	 */
	public static void reportLoompeExitInitResult(Context ctx, String state, String error) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", String.valueOf(state));
		if (!TextUtils.isEmpty(error)) {
			params.put("error", error);
		}
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Exit_Init_Result", params);

		Map<String, String> params1 = null;
		if (!TextUtils.isEmpty(error)) {
			params1 = new HashMap<String, String>();
			params1.put("error", error);
		}
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Exit_Init_Result", state, params1);

		AppEventSender.sendEvent(ctx, 2147, "", params);
	}

	public static void reportLoompeExitPlay(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Exit_Play");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Exit_Play");

		AppEventSender.sendEvent(ctx, 2148);
	}

	/**
	 * Exit play-finish stores the state under "time" and sends code 2149.
	 */
	public static void reportLoompeExitPlayFinish(Context ctx, String state) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("time", state);
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Exit_Play_Finish", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Exit_Play_Finish", state);

		AppEventSender.sendEvent(ctx, 2149, state);
	}

	public static void reportLoompeExitPlayClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_VideoAD_Loompe_Exit_Play_Click");
		TCAgent.onEvent(ctx, "Xmodgames_AD_VideoAD_Loompe_Exit_Play_Click");

		AppEventSender.sendEvent(ctx, 2150);
	}

	/**
	 * The lucky-entry flow uses codes 2132 to 2134: entry without parameters, then show and click
	 * with the id under "title".
	 */
	public static void reportFbLuckyIn(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Lucky_In");
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Lucky_In");

		AppEventSender.sendEvent(ctx, 2132);
	}

	public static void reportFbLuckyShow(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Lucky_Show", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Lucky_Show", id);

		AppEventSender.sendEvent(ctx, 2133, id);
	}

	public static void reportFbLuckyClick(Context ctx, String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("title", id);
		FlurryAgent.onEvent("Xmodgames_AD_FB_MyGame_Lucky_Click", params);
		TCAgent.onEvent(ctx, "Xmodgames_AD_FB_MyGame_Lucky_Click", id);

		AppEventSender.sendEvent(ctx, 2134, id);
	}

	/**
	 * Sends the rate click by name only, to Flurry and TCAgent, with no AppEventSender code.
	 */
	public static void reportRateClick(Context ctx) {
		FlurryAgent.onEvent("Xmodgames_Gprate_Click_Rate");
		TCAgent.onEvent(ctx, "Xmodgames_Gprate_Click_Rate");
	}
}
