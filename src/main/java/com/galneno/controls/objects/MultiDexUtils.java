/*
 * Lists the classes packed in an app's extracted secondary dex files and reports which of them the
 * app's ClassLoader has already loaded. getSourcePaths builds the APK path plus one zip per
 * secondary dex from the count stored in the "multidex.version" preferences, getExternalDexClasses
 * opens each secondary file and collects its class names, and getLoadedExternalDexClasses filters
 * those through ClassLoader.findLoadedClass and returns them as class file paths.
 */
package com.galneno.controls.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MultiDexUtils {

    private final static String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";

    private final static String EXTRACTED_SUFFIX = ".zip";
    private final static String EXTRACTED_NAME_EXT = ".classes";

    private final static String PREFS_FILE = "multidex.version";
    private final static String KEY_DEX_NUMBER = "dex.number";

    private SharedPreferences getMultiDexPreferences(Context context) {
        // MODE_MULTI_PROCESS makes the read see values written from another process of the same
        // app.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    public List<String> getSourcePaths(Context context) throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        File sourceApk = new File(applicationInfo.sourceDir);
        File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);

        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir); //include the default dex file

        //and add the remaining extracted paths
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        // Defaults to 1 when the key is absent, so then only the APK path is returned.
        int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);

        // For an APK named base.apk and a count of 3 this expects base.apk.classes2.zip and
        // base.apk.classes3.zip in dataDir/code_cache/secondary-dexes.
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            //for each dex file, ie: test.classes2.zip, test.classes3.zip...
            String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
            File extractedFile = new File(dexDir, fileName);
            if (extractedFile.isFile()) {
                sourcePaths.add(extractedFile.getAbsolutePath());
            } else {
                // Any expected file that is absent aborts the whole listing.
                throw new IOException("Missing extracted secondary dex file '" + extractedFile.getPath() + "'");
            }
        }

        return sourcePaths;
    }

    public List<String> getExternalDexClasses(Context context) throws PackageManager.NameNotFoundException, IOException {
        List<String> sourcePaths = getSourcePaths(context);
        // Null rather than an empty list marks an app with no secondary dex files.
        if (sourcePaths.size() <= 1) {
            //there is no external dex files
            return null;
        }
        sourcePaths.remove(0); //remove the default source

        List<String> classList = new ArrayList<>();
        for (String sourcePath : sourcePaths) {
            try {
                DexFile dexFile;
                if (sourcePath.endsWith(EXTRACTED_SUFFIX)) {
                    //zip-packed dex files are loaded with a separate output path
                    dexFile = DexFile.loadDex(sourcePath, sourcePath + ".tmp", 0);
                } else {
                    dexFile = new DexFile(sourcePath);
                }
                Enumeration<String> classNames = dexFile.entries();
                while (classNames.hasMoreElements()) {
                    classList.add(classNames.nextElement());
                }
            } catch (IOException e) {
                throw new IOException("Error at loading dex file '" + sourcePath + "'");
            }
        }
        return classList;
    }

    public List<String> getLoadedExternalDexClasses(Context context) {
        try {
            List<String> externalDexClasses = getExternalDexClasses(context);
            if (externalDexClasses != null && !externalDexClasses.isEmpty()) {
                List<String> loadedExternalClasses = new ArrayList<>();
                // findLoadedClass is protected, so reflection is needed; it returns a class only
                // if this loader already loaded it, without loading it.
                Method findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
                findLoadedClass.setAccessible(true);
                ClassLoader classLoader = context.getClassLoader(); //get current class loader
                for (String className : externalDexClasses) {
                    //check only for loaded ones
                    if (findLoadedClass.invoke(classLoader, className) != null) {
                        //store as class file path
                        loadedExternalClasses.add(className.replaceAll("\\.", "/").replaceAll("$", ".class"));
                    }
                }
                return loadedExternalClasses;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures, including the IOExceptions thrown above, end here, so null also stands for an
        // error.
        return null;
    }

}
