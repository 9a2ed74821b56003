// Stand-in game: the host's part of a game. install() puts a game package into Robolectric's package
// manager with this activity as its launcher activity (so the app's launch intent for the package
// resolves here), with its apk file where one is given, and sends the system's "package added"
// broadcast; uninstall() removes it again.
// The activity shows "<label> is running" and remembers which game was started last. As the host of
// the app's game-speed library it opens the in-game speed window (GameSpeedView.init) and keeps the
// last speed the app sent it on the game-speed channel.
package com.xmodlite.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.alnoVo.GameSpeed.GameSpeedView;
import com.alnoVo.GameSpeed.XXIpcGameSpeedController;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

public class StandInGameActivity extends Activity {

    /** Package of the game whose activity was created last. */
    public static String lastStarted;
    /** The last speed the app set for the running game, in thousandths (1000: normal). */
    public static int speed = 1000;

    private TextView text;
    private final BroadcastReceiver speedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            speed = intent.getIntExtra(XXIpcGameSpeedController.EXTRA_SPEED, 1000);
            text.setText(text.getText().toString().replaceAll(" at speed .*", "") + " at speed " + speed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentName game = getIntent().getComponent();
        lastStarted = game == null ? null : game.getPackageName();
        text = new TextView(this);
        try {
            text.setText(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(lastStarted, 0)) + " is running");
        } catch (Exception e) {
            text.setText(lastStarted + " is not installed");
        }
        setContentView(text);
        registerReceiver(speedReceiver, new IntentFilter(XXIpcGameSpeedController.ACTION_SET_SPEED), RECEIVER_EXPORTED);
        GameSpeedView.init(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(speedReceiver);
        super.onDestroy();
    }

    public static void install(Context context, String packageName, String label, String version) {
        install(context, packageName, label, version, null);
    }

    /** Installs the game from the stand-in server's apk of it (at server's /files/). */
    public static void installFromServer(Context context, String server, String packageName, String label, String version)
            throws IOException {
        File apk = File.createTempFile(packageName, ".apk");
        try (InputStream in = new URL(server + "/files/" + packageName + "_" + version + ".apk").openStream()) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        install(context, packageName, label, version, apk.getPath());
    }

    /** Installs the game from the apk file at apk (its source path on the phone). */
    public static void install(Context context, String packageName, String label, String version, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName activity = new ComponentName(packageName, StandInGameActivity.class.getName());
        pm.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, launcher);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    public static void uninstall(Context context, String packageName) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.removeActivity(new ComponentName(packageName, StandInGameActivity.class.getName()));
        pm.removePackage(packageName);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }
}
