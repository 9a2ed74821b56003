/*
 * Clones an installed app under a new package name: its APK is found through PackageManager,
 * decoded with apktool into a work directory, its app name and manifest package are rewritten, and
 * it is rebuilt with apktool and signed. The new name is the original package plus the current
 * time in milliseconds, so each run gets its own directory under getApkWorkDir. Progress goes to a
 * ProgressListener as fixed percentages from 0 to 100, and onFinished is called with the signed
 * path on success or with false and null when anything throws. withHostAapt adds framework and
 * aapt arguments to each apktool call when a system property is set.
 */
package com.dalrevio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalrevio.config.ApkArtifacts;
import com.dalrevio.util.XmlEditor;
import com.garrofen.utils.log.Logger;

import signing.apk.core.ApkSigner;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class MultiApkBuilder {
    /**
     * Returns the signed APK path, or null on failure; every Throwable, errors from apktool
     * included, is caught, logged and reported through onFinished(false, null).
     */
    public static String repackApk(Context context, String packageName, String gameName, ProgressListener progressListener) {
        // A no-op listener replaces null so the later progress calls need no null checks.
        if (progressListener == null) {
            progressListener = new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinished(boolean success, String skey) {
                }
            };
        }
        String signedApkPath = null;

        try {
            // For example com.example.game at 123 ms becomes com.example.game123, giving the work
            // dir <work root>com.example.game123/package.
            String newPackage = packageName + System.currentTimeMillis();
            String workDir = getApkWorkDir() + newPackage + "/package";
            File distDir = new File(workDir + "/dist");
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether that counts as failure.
            if (!distDir.mkdirs() && !distDir.isDirectory()) {
                throw new Exception("create dist dir failed");
            } else {
                long startTime = System.currentTimeMillis();
                ApkArtifacts artifacts = new ApkArtifacts();
                progressListener.onProgress(0);
                deleteRecursive(new File(MultiApkBuilder.getApkWorkDir()));
                progressListener.onProgress(3);
                Logger.log("MultiApkHelper", "拷贝apk...");
                // The source path is the installed package's sourceDir; fileName is its last
                // segment, so /data/app/x/base.apk gives base.apk, reused for the rebuilt and
                // signed names.
                String sourceApkPath = findInstalledApkPath(context, packageName);
                String fileName = sourceApkPath.substring(sourceApkPath.lastIndexOf("/") + 1, sourceApkPath.length());
                Logger.log("MultiApkHelper", "fileName = " + fileName);
                Logger.log("MultiApkHelper", "拷贝apk成功 cost " + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                progressListener.onProgress(10);
                progressListener.onProgress(12);
                Logger.log("MultiApkHelper", "开始解apk包...");
                // Decodes into workDir, leaving sources undecoded (-s), overwriting existing
                // output (-f) and keeping broken resources (-k).
                brut.apktool.Main.main(withHostAapt(new String[]{"d", sourceApkPath, "-o", workDir, "-s", "-f", "-k"}));
                Logger.log("MultiApkHelper", "解apk包成功 cost " + (System.currentTimeMillis() - startTime));
                startTime = System.currentTimeMillis();
                progressListener.onProgress(46);
                System.gc();
                // A null or empty gameName skips renaming and leaves the app label untouched.
                if (gameName != null && gameName.length() > 0) {
                    progressListener.onProgress(47);
                    Logger.log("MultiApkHelper", "开始修改游戏名为" + gameName + "...");
                    File file = new File(workDir + "/res");
                    // Picks every res directory whose name contains values, so qualified variants
                    // such as values-en are changed too; the name string is set in each one's
                    // strings.xml.
                    File[] valuesFiles = file.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            boolean accept = false;
                            if (filename.contains("values")) {
                                accept = true;
                            }

                            return accept;
                        }
                    });
                    File[] entries = valuesFiles;
                    int count = valuesFiles.length;

                    for (int index = 0; index < count; ++index) {
                        File values = entries[index];
                        String stringsFilePath = values.getAbsolutePath() + "/strings.xml";
                        XmlEditor.setStringValue(stringsFilePath, "name", gameName);
                    }
                    Logger.log("MultiApkHelper", "修改游戏名成功 cost " + (System.currentTimeMillis() - startTime));
                }
                progressListener.onProgress(48);
                Logger.log("MultiApkHelper", "开始修改manifest...");
                String manifestPath = workDir + "/AndroidManifest.xml";
                // The package attribute is rewritten to the timestamped name, which gives the
                // rebuilt APK a package name distinct from the original.
                XmlEditor.setAttribute(manifestPath, "package", newPackage);
                Logger.log("MultiApkHelper", "修改manifest完毕");
                progressListener.onProgress(50);
                progressListener.onProgress(52);
                artifacts.sourcePath = sourceApkPath;
                // The signer reads the rebuilt APK from dist under the source file name, so the
                // build step must leave it there.
                artifacts.repackedPath = workDir + "/dist/" + fileName;
                // The signed file lands beside the package directory, named signed_unalign_ plus
                // the source file name.
                String signApkPath = getApkWorkDir() + newPackage + "/signed_unalign_" + fileName;
                artifacts.signedPath = signApkPath;
                progressListener.onProgress(56);
                progressListener.onProgress(66);
                startTime = System.currentTimeMillis();
                Logger.log("MultiApkHelper", "重新打包...");
                brut.apktool.Main.main(withHostAapt(new String[]{"b", workDir, "-f"}));
                Logger.log("MultiApkHelper", "打包完毕 cost " + (System.currentTimeMillis() - startTime));
                progressListener.onProgress(84);
                System.gc();
                progressListener.onProgress(93);
                startTime = System.currentTimeMillis();
                Logger.log("MultiApkHelper", "开始签名...");
                ApkSigner signer = new ApkSigner();
                // Only the key alias is set on the signer before signing.
                signer.setKeyAlias("testkey");
                signer.sign(artifacts.repackedPath, artifacts.signedPath);
                Logger.log("MultiApkHelper", "签名成功 cost " + (System.currentTimeMillis() - startTime));
                progressListener.onProgress(99);
                System.gc();
                progressListener.onProgress(100);
                // onFinished(true) fires before returning, with the same path the method returns.
                progressListener.onFinished(true, artifacts.signedPath);
                signedApkPath = artifacts.signedPath;
                return signedApkPath;
            }
        } catch (Throwable e) {
            Logger.log("MultiApkHelper", "解包失败" + e.getMessage());
            e.printStackTrace();
            progressListener.onFinished(false, null);
        }

        return signedApkPath;
    }

    /**
     * Scans installed applications and keeps the sourceDir of the last one whose package name
     * matches ignoring case; with no match the result is an empty string.
     */
    private static String findInstalledApkPath(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> listAppcations = packageManager.getInstalledApplications(1);
        String path = "";

        ApplicationInfo appInfo;
        // The update clause runs after each next(), so each assignment tests the appInfo just
        // read.
        for (Iterator iterator = listAppcations.iterator(); iterator.hasNext(); path = appInfo.packageName.equalsIgnoreCase(packageName) ? appInfo.sourceDir : path) {
            appInfo = (ApplicationInfo) iterator.next();
        }

        return path;
    }

    /**
     * apktool carries its aapt for x86-64 only. Where the settings xmod.aapt (an aapt binary) and
     * xmod.framework (a framework-res.apk) name the machine's own, apktool decodes against that
     * framework and builds with that aapt; unset, the arguments stay as they are.
     */
    private static String[] withHostAapt(String[] args) throws Exception {
        String aapt = System.getProperty("xmod.aapt");
        if (aapt == null) {
            return args;
        }
        // The framework is installed once into a fixed folder under java.io.tmpdir; 1.apk existing
        // there marks it done, so later calls skip the install.
        String frameDir = new File(System.getProperty("java.io.tmpdir"), "xmod-apktool-framework").getPath();
        if (!new File(frameDir, "1.apk").exists()) {
            brut.apktool.Main.main(new String[]{"if", System.getProperty("xmod.framework"), "-p", frameDir});
        }
        List<String> all = new java.util.ArrayList<String>(java.util.Arrays.asList(args));
        all.add("-p");
        all.add(frameDir);
        // Only the build command gets -a with the aapt path; for example {b, dir, -f} becomes {b,
        // dir, -f, -p, frameDir, -a, aapt}, while decode gets just -p.
        if (args[0].equals("b")) {
            all.add("-a");
            all.add(aapt);
        }
        return all.toArray(new String[0]);
    }

    /**
     * Returns a fixed path ending in a slash, creating it first if needed, so callers append names
     * directly.
     */
    private static String getApkWorkDir() throws IOException {
        File apkDir = new File("/sdcard/com.xmodlite/apk/");
        if (!apkDir.exists() && !apkDir.mkdirs() && !apkDir.isDirectory()) {
            throw new IOException("make dir fail");
        } else {
            return "/sdcard/com.xmodlite/apk/";
        }
    }

    /**
     * Deletes children depth first, then the directory itself, except one named apk, which is
     * emptied but kept; entries that are neither file nor directory stay.
     */
    private static void deleteRecursive(File file) {
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                File[] entries = files;
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    File f = entries[index];
                    if (f.isDirectory()) {
                        deleteRecursive(f);
                        f.delete();
                    } else if (f.isFile()) {
                        f.delete();
                    }
                }
            }

            // the root "apk" directory itself is kept
            if (!file.getName().equals("apk")) {
                file.delete();
            }

        }
    }

    /**
     * Progress values are percentages from 0 to 100 as sent by repackApk.
     */
    public interface ProgressListener {
        void onProgress(int progress);

        void onFinished(boolean success, String apkPath);
    }
}
