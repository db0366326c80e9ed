/*
 * Plain holder of one apps-table row, filled through setters and read by AppDatabase.insert, whose
 * columns mirror its getters one for one.
 */
package com.android.devicecontrol.database;

/**
 * An app installed from the bootstrap, as stored in the apps table.
 */
public class AppEntity {

    private String id;
    private String packageName;
    /**
     * Written to the INTEGER version_code column; an entity whose version was never set stores 0.
     */
    private int versionCode;
    /**
     * Stored as free text in whatever format the caller supplies.
     */
    private String installationDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(String installationDate) {
        this.installationDate = installationDate;
    }
}
