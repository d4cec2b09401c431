/*
 * Copies the plugin jars in the app's "up_android" asset folder into a private directory, compares
 * each copy with its asset by MD5, and adds the copy's dex elements to the app's own class loader
 * so its classes resolve like bundled ones. loadAllDexes and loadDexList pick the jars, get a
 * target directory from getDexDir, and call loadJarFromAssets per jar, which on success goes
 * through loadDexFile to injectDexElements. appClassLoader, filled by initApkClassLoader, becomes
 * the parent of every new DexClassLoader, so that call belongs before loading. spaceOverflow is
 * set by a copy that fails for lack of disk space; it switches getDexDir to fallback directories
 * and makes the callers retry that jar once.
 */
package com.up.ads.dexload;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.utils.Md5Utils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DexLoadHelper {

    /**
     * Class loader of the running package's LoadedApk, read by reflection; while it stays null,
     * injectDexElements uses the system class loader as parent instead.
     */
    private static ClassLoader appClassLoader = null;
    /**
     * Turned on by the first out-of-space copy failure and never turned off here; once on,
     * getDexDir goes straight to the fallback directories and any further copy failure returns -1,
     * which ends the load loops.
     */
    private static boolean spaceOverflow = false;


    /**
     * Returns 1 when the jar was loaded, 0 when it was skipped or its copy or hash failed, 2 for
     * the first out-of-space failure and -1 for any failure after that; step records progress and
     * is sent with the failure report.
     */
    private static int loadJarFromAssets(Context context, File jarDir, String jarName) {
        int ret = 0;
        // Empty names, names not ending in ".jar" and names DexFilter excludes return 0 before any
        // file work.
        if (TextUtils.isEmpty(jarName)
                || !jarName.endsWith(".jar")
                || DexFilter.isExcluded(jarName)) {
            return ret;
        }
        File jarFile = new File(jarDir, jarName);
        InputStream in = null;
        FileOutputStream out = null;
        String assetFileMd5 = null;
        String jarFileMd5 = null;
        int step = 0;
        try {
            step = 14;
            in = context.getAssets().open("up_android" + File.separator + jarName);
            step = 16;
            // A directory occupying the jar's path is deleted and the copy is written under the
            // prefixed name instead, so the FileOutputStream below is not opened on a directory.
            if (jarFile.isDirectory()) {
                jarFile.delete();
                if (jarName.startsWith("/")) {
                    jarName = jarName.substring(1);
                }
                jarFile = new File(jarDir, "up_random_rename_1111101_" + jarName);
            }
            step = 18;
            if (jarFile.exists()) {
                // If the prefixed path is itself a directory too, the jar is skipped.
                if (jarFile.isDirectory()) {
                    return 0;
                }
                // Hashing reads the asset stream to its end; the copy below depends on in.reset()
                // rewinding it to the start.
                assetFileMd5 = Md5Utils.fileMd5(in, false);
                step = 19;
                try {
                    jarFileMd5 = Md5Utils.fileMd5(jarFile);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // an unreadable jar is discarded and copied again
                    if (jarFileMd5 == null) {
                        jarFile.delete();
                    }
                }
                // A null hash on either side skips both branches, so the jar is simply copied
                // again.
                if (assetFileMd5 != null && jarFileMd5 != null) {
                    // An unchanged copy is loaded straight away without rewriting the file.
                    if (assetFileMd5.equals(jarFileMd5)) {
                        step = 20;
                        in.close();
                        step = 21;
                        loadDexFile(context, jarFile);
                        return 1;
                    }
                    step = 22;
                    // On a hash mismatch the stale jar goes, and so does its optimized output: for
                    // "dex_x.jar" the substring keeps "dex_x." and the file removed from
                    // optimized_dex is "dex_x.dex", so the class loader cannot reuse output built
                    // from the old bytes.
                    jarFile.delete();
                    if (jarName.endsWith(".jar")) {
                        String dexName = jarName.substring(0, jarName.length() - 3) + "dex";
                        File optDex = context.getDir("optimized_dex", Context.MODE_PRIVATE);
                        if (optDex.exists()) {
                            File dexFile = new File(optDex, dexName);
                            if (dexFile.exists()) {
                                dexFile.delete();
                            }
                        }
                    }
                }
            }
            try {
                in.reset();
                out = new FileOutputStream(jarFile);
                // Copies in 4096-byte chunks until read returns -1; a short read writes only
                // readLen bytes.
                byte[] buffer = new byte[4096];
                while (true) {
                    int readLen = in.read(buffer);
                    if (readLen == -1) {
                        break;
                    }
                    out.write(buffer, 0, readLen);
                }
                out.close();
            } catch (Throwable copyError) {
                // a partly written jar is removed in the error handling below
                step = 31;
                throw copyError;
            }
            step = 33;
            // When no earlier copy existed the asset hash is still missing, so the stream is
            // rewound and hashed here.
            if (assetFileMd5 == null) {
                in.reset();
                step = 34;
                assetFileMd5 = Md5Utils.fileMd5(in, false);
            }
            step = 35;
            in.close();
            step = 36;
            try {
                jarFileMd5 = Md5Utils.fileMd5(jarFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The copy is loaded when the hashes match, and also when the asset hash is empty or
            // null and there is nothing to compare; a mismatch deletes the new copy and the method
            // returns 0.
            if (TextUtils.isEmpty(assetFileMd5) || assetFileMd5.equals(jarFileMd5)) {
                step = 38;
                loadDexFile(context, jarFile);
                return 1;
            }
            step = 37;
            if (jarFile.exists()) {
                jarFile.delete();
            }
        } catch (Throwable e) {
            // Streams are closed here because the exception skipped the closes inside the try.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
            // Step 31 means the copy itself failed, so the partly written jar is removed.
            if (step == 31 && jarFile.exists()) {
                jarFile.delete();
            }
            String errLog = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            // A message counts as out of space only if its lowercase form holds all of "disk",
            // "space" and "overflow", or all of "no", "space" and "left". For example "No space
            // left on device" matches the second set: on the first such failure nothing is
            // reported, spaceOverflow turns on and 2 is returned. Any other message, or any
            // failure once the flag is already on, is reported.
            if (spaceOverflow
                    || ((!errLog.contains("disk") || !errLog.contains("space") || !errLog.contains("overflow"))
                    && (!errLog.contains("no") || !errLog.contains("space") || !errLog.contains("left")))) {
                Map<String, String> param = new HashMap<>();
                param.put("jar_name", jarName);
                param.put("jar_dir", jarDir.getAbsolutePath());
                param.put("dir_exist", jarDir.exists() + "");
                param.put("jar_exist", jarFile.exists() + "");
                param.put("step", step + "");
                param.put("overflow", spaceOverflow + "");
                param.put("space", jarDir.getUsableSpace() + "");
                param.put("exception", e.getMessage());
                TrackingHelper.build().addParams(param).setKey("DEX_LOAD_FAIL").log();
                ret = spaceOverflow ? -1 : 0;
            } else {
                spaceOverflow = true;
                ret = 2;
            }
        }
        // Reached after the catch or after a final hash mismatch, since each successful load
        // returns inside the try; closing a stream that is already closed does nothing for these
        // streams.
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (step == 31 && jarFile.exists()) {
            jarFile.delete();
        }
        return ret;
    }

    /**
     * Builds a new array of array1's component type holding array1's elements first, then
     * array2's; with lengths 2 and 1, index 2 receives array2[0].
     */
    private static Object concatArrays(Object array1, Object array2) {
        int len1 = Array.getLength(array1);
        int len2 = Array.getLength(array2);
        Object sum = Array.newInstance(array1.getClass().getComponentType(), len1 + len2);
        for (int i = 0; i < len1 + len2; i++) {
            if (i < len1) {
                Array.set(sum, i, Array.get(array1, i));
            } else {
                Array.set(sum, i, Array.get(array2, i - len1));
            }
        }
        return sum;
    }

    /**
     * Follows ActivityThread.currentActivityThread into its mPackages map, takes the weak
     * reference stored under this package name, and reads the LoadedApk's mClassLoader. It runs
     * only while appClassLoader is null, and any failure, including a missing map entry or a
     * cleared reference, is logged and leaves the field null.
     */
    public static void initApkClassLoader(Context context) {
        try {
            if (appClassLoader == null) {
                String pkgName = context.getPackageName();
                ClassLoader pathClassloader = ClassLoader.getSystemClassLoader();
                Class atClass = pathClassloader.loadClass("android.app.ActivityThread");
                Class loadedApkClass = pathClassloader.loadClass("android.app.LoadedApk");
                Object atObj = atClass.getMethod("currentActivityThread").invoke(null);
                Field mPackages = atClass.getDeclaredField("mPackages");
                mPackages.setAccessible(true);
                Map packages = (Map) mPackages.get(atObj);
                WeakReference weakObj = (WeakReference) packages.get(pkgName);
                Field mClassLoader = loadedApkClass.getDeclaredField("mClassLoader");
                mClassLoader.setAccessible(true);
                appClassLoader = (ClassLoader) mClassLoader.get(weakObj.get());
            }
        } catch (Throwable t) {
            AdLog.infoLog("====> invokeTheApkClassLoader fail : " + t);
            t.printStackTrace();
        }
    }

    private static void loadDexFile(Context context, File jarFile) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        injectDexElements(context, jarFile.getAbsolutePath());
    }

    /**
     * Lets a DexClassLoader parse the jar and write its optimized output to the private
     * optimized_dex directory, then copies that loader's dexElements onto the end of the app
     * loader's own DexPathList. It needs context.getClassLoader() to be a PathClassLoader;
     * otherwise the cast throws to the caller, who treats it as a failed load.
     */
    private static void injectDexElements(Context context, String jar) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        String optimizedDir = context.getDir("optimized_dex", Context.MODE_PRIVATE).getAbsolutePath();
        DexClassLoader dexClassLoader = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            dexClassLoader = new DexClassLoader(jar, optimizedDir, null, appClassLoader == null ? ClassLoader.getSystemClassLoader() : appClassLoader);
        }
        if (dexClassLoader != null) {
            PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
            Class baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
            Field pathList = baseDexClassLoaderClass.getDeclaredField("pathList");
            pathList.setAccessible(true);
            Class dexPathListClass = Class.forName("dalvik.system.DexPathList");
            Field dexElements = dexPathListClass.getDeclaredField("dexElements");
            dexElements.setAccessible(true);
            Object pathListObj = pathList.get(pathClassLoader);
            // The app's own elements stay first; class lookup walks the elements in order, so on a
            // name clash the class already in the app wins over the one in the jar.
            dexElements.set(pathListObj, concatArrays(dexElements.get(pathListObj), dexElements.get(pathList.get(dexClassLoader))));
        }
    }

    /**
     * Null or empty types load every dex_ jar; otherwise each type name maps to one jar, some
     * names map to none, and any other name x becomes "dex_x.jar", which is loaded only if the
     * asset folder holds that file.
     */
    public static void loadDexList(Context context, List<String> types) {
        if (types == null || types.size() == 0) {
            loadAllDexes(context);
        } else {
            try {
                String[] jars = context.getAssets().list("up_android");
                if (jars != null && jars.length > 0) {
                    List<String> assets = new ArrayList<>();
                    for (String jarName : jars) {
                        assets.add(jarName);
                    }
                    File jarDir = getDexDir(context);
                    if (jarDir == null || !jarDir.exists()) {
                        AdLog.infoLog("DexLoadHelper jarDir is wrong: " + jarDir);
                    } else {
                        for (String type : types) {
                            String jar = null;
                            if (type.equals("playable_inner_promotion") || type.equals("playableads")) {
                                jar = "dex_playable.jar";
                            } else if (type.equals("inner")) {
                                // no jar is loaded for this type
                            } else if (type.equals("admob2") || type.equals("admob")) {
                                // no jar is loaded for this type
                            } else if (type.equals("unity")) {
                                jar = "dex_unityads.jar";
                            } else if (type.equals("ironsource_reward_interstitial") || type.equals("ironsource")) {
                                jar = "dex_ironsource.jar";
                            } else {
                                jar = "dex_" + type + ".jar";
                            }
                            if (jar != null && assets.contains(jar)) {
                                // If this call was the one that turned spaceOverflow on, the same
                                // jar is retried once in the fallback directory; retrying returns
                                // 1, 0 or -1 but never 2, since the flag is already on by then.
                                // With no fallback directory the loop stops.
                                boolean cacheOverflow = spaceOverflow;
                                int ret = loadJarFromAssets(context, jarDir, jar);
                                if (!cacheOverflow && spaceOverflow) {
                                    jarDir = getDexDir(context);
                                    if (jarDir == null || !jarDir.exists()) {
                                        break;
                                    }
                                    ret = loadJarFromAssets(context, jarDir, jar);
                                }
                                if (ret < 0) {
                                    break;
                                }
                            }
                        }
                    }
                    // The broadcast goes out whenever the asset folder lists any file, even if the
                    // directory was unusable or every jar failed.
                    sendDexLoadedBroadcast(context);
                }
            } catch (Throwable t) {
                AdLog.infoLog("DexLoadHelper Throwable: " + t);
                t.printStackTrace();
            }
        }
    }

    /**
     * Loads a jar from any path through the SDK's stored context and returns true only when
     * injection finished without throwing; a null context or a missing file gives false. With
     * initOptDir the old optimized file is deleted first, and its name comes from cutting the last
     * three characters: "a.jar" gives "a.dex".
     */
    public static boolean loadDex(String jar, boolean initOptDir) {
        boolean ret = false;
        Context context = UPAdsSdk.getContext();
        if (context != null) {
            File file = new File(jar);
            if (file.exists() && file.isFile()) {
                try {
                    if (initOptDir) {
                        File optimized = context.getDir("optimized_dex", Context.MODE_PRIVATE);
                        if (optimized.exists()) {
                            String name = file.getName();
                            name = name.substring(0, name.length() - 3) + "dex";
                            File optimizedFile = new File(optimized, name);
                            if (optimizedFile.exists()) {
                                optimizedFile.delete();
                            }
                        }
                    }
                    injectDexElements(context, jar);
                    ret = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Loads every asset whose name starts with "dex_" and ends with ".jar", in listing order
     * except for the two names moved to the front below.
     */
    public static void loadAllDexes(Context context) {
        int step = 0;
        String[] jars = null;
        AssetManager am = context.getAssets();
        try {
            step = 11;
            jars = am.list("up_android");
            step = 12;
            if (jars != null && jars.length > 0) {
                File jarDir = getDexDir(context);
                step = 13;
                if (jarDir != null && jarDir.exists()) {
                    ArrayList<String> assets = new ArrayList<>();
                    for (String jarName : jars) {
                        if (jarName.startsWith("dex_") && jarName.endsWith(".jar")) {
                            assets.add(jarName);
                        }
                    }

                    // Each of these moves inserts at index 0, so the second name ends up first and
                    // this one second; later jars are appended to the class path after them.
                    if(assets.contains("dex_facebook_exo_player.jar")) {
                        assets.remove("dex_facebook_exo_player.jar");
                        assets.add(0, "dex_facebook_exo_player.jar");
                    }

                    if (assets.contains("dex_support_gson27.jar")) {
                        assets.remove("dex_support_gson27.jar");
                        assets.add(0, "dex_support_gson27.jar");
                    }

                    // Uses the same one-retry-on-overflow and stop-on-negative rule as
                    // loadDexList.
                    for (String jarName : assets) {
                        boolean cacheOverflow = spaceOverflow;
                        int ret = loadJarFromAssets(context, jarDir, jarName);
                        if (!cacheOverflow && spaceOverflow) {
                            jarDir = getDexDir(context);
                            if (jarDir == null || !jarDir.exists()) {
                                break;
                            }
                            ret = loadJarFromAssets(context, jarDir, jarName);
                        }
                        if (ret < 0) {
                            break;
                        }
                    }
                }
                // Sent whenever the asset folder lists any file, even when no directory was
                // usable.
                sendDexLoadedBroadcast(context);
            }
        } catch (Throwable t) {
            // Failures of the listing or directory step are reported with the last step reached.
            Map<String, String> param = new HashMap<>();
            param.put("exception", t.getMessage());
            param.put("step", step + "");
            TrackingHelper.build().addParams(param).setKey("DEX_LOAD_START").log();
        }
    }

    /**
     * Returns a directory for the copies, or null after reporting the failure. It prefers an
     * existing files/dexes, otherwise files/up_dexes_files, created if absent; less than 5 MiB
     * free makes that choice invalid, for example 4194304 bytes / 1048576 = 4.0 < 5.0. A
     * usable-space result of 0 does not count as too small.
     */
    private static File getDexDir(Context context) {
        File dexDir = null;
        boolean pathInvalid = false;
        int step = 0;
        long dexSpace = 9999999;
        String jarPath = null;
        if (!spaceOverflow) {
            dexDir = new File(context.getFilesDir(), "dexes");
            if (!dexDir.exists()) {
                step = 100;
                dexDir = new File(context.getFilesDir(), "up_dexes_files");
                if (!dexDir.exists()) {
                    step = 200;
                    dexDir.mkdirs();
                }
            }
            dexSpace = dexDir.getUsableSpace();
            jarPath = dexDir.getAbsolutePath();
            if (dexSpace > 0 && (((float) dexSpace) / 1048576.0f) < 5.0f) {
                pathInvalid = true;
                step = 300;
            }
        }
        // The fallback order is code_cache/up_dexes_files, then the no-backup files directory
        // itself, then cache/up_dexes_files, and finally files/up_dexes_files; each is created if
        // missing.
        if (spaceOverflow || pathInvalid) {
            // step of the fallback directory search, added to the step above
            int dirStep;
            dexDir = null;
            // The fallback dirs are the app's own internal ones: a jar on shared storage could be
            // replaced by another app between its hash check and its loading.
            File codeCacheDir = context.getCodeCacheDir();
            if (codeCacheDir != null && !codeCacheDir.exists()) {
                codeCacheDir.mkdirs();
            }
            if (codeCacheDir == null || !codeCacheDir.exists()) {
                dirStep = 10;
                File noBackupDir = context.getNoBackupFilesDir();
                if (noBackupDir != null && !noBackupDir.exists()) {
                    dirStep = 11;
                    noBackupDir.mkdirs();
                }
                if (noBackupDir != null && noBackupDir.exists()) {
                    dexDir = noBackupDir;
                } else {
                    File cacheDir = context.getCacheDir();
                    if (cacheDir != null && !cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    dirStep = 15;
                    if (cacheDir != null && cacheDir.exists()) {
                        dirStep = 16;
                        dexDir = new File(cacheDir, "up_dexes_files");
                        if (dexDir != null && !dexDir.exists()) {
                            dirStep = 17;
                            dexDir.mkdirs();
                        }
                    }
                }
            } else {
                dirStep = 3;
                dexDir = new File(codeCacheDir, "up_dexes_files");
                if (!dexDir.exists()) {
                    dirStep = 4;
                    dexDir.mkdirs();
                }
            }
            if (dexDir == null || !dexDir.exists()) {
                dirStep = 20;
                dexDir = new File(context.getFilesDir(), "up_dexes_files");
                if (dexDir != null && !dexDir.exists()) {
                    dexDir.mkdirs();
                }
            }
            // The fallback needs only 2.5 MiB free; below that null is returned, so a retried jar
            // in the callers gets no directory and the loop stops.
            if (dexDir.exists()) {
                dexSpace = dexDir.getUsableSpace();
                jarPath = dexDir.getAbsolutePath();
                if (dexSpace > 0 && (((float) dexSpace) / 1048576.0f) < 2.5f) {
                    dirStep = 21;
                    dexDir = null;
                }
            } else {
                jarPath = null;
            }
            // Fallback progress adds to the primary step, so the report shows how far both
            // searches got.
            step += dirStep;
        }
        // Only a missing or rejected directory is reported; autocheck tells whether the primary
        // directory was turned down for low space.
        if (dexDir == null || !dexDir.exists()) {
            Map<String, String> param = new HashMap<>();
            param.put("jar_dir", jarPath + "");
            param.put("step", step + "");
            param.put("space", dexSpace + "");
            param.put("autocheck", pathInvalid + "");
            param.put("exception", "Fail to createDexFileDir");
            TrackingHelper.build().addParams(param).setKey("DEX_LOAD_FAIL").log();
        }
        return dexDir;
    }

    /**
     * Announces the end of a load pass with this action string; no extras are attached.
     */
    private static void sendDexLoadedBroadcast(Context context) {
        Intent intent = new Intent("avidly.ad_sdk.dex.loaded");
        context.sendBroadcast(intent);
    }
}
