/*
 * Gson-filled description of one bootstrap app, exposed through read-only getters; fields missing
 * from the JSON keep their defaults.
 */
package com.wetek.services.newapiretrofit.models;

/**
 * An app to install, as the bootstrap lists it.
 */
public class AppData {

    private String id;
    private String packageName;
    /**
     * An int, compared in the update check with the installed package's long version code.
     */
    private int versionCode;
    private String versionName;
    private String apkPath;
    /**
     * -1 when the bootstrap gives no size, because Gson builds the object through the no-argument
     * constructor, which runs this initializer.
     */
    private int fileSize = -1;
    private boolean clearData;
    private boolean uninstallPrevious;

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public boolean isClearData() {
        return clearData;
    }

    public boolean isUninstallPrevious() {
        return uninstallPrevious;
    }
}
