/*
 * Gson model of the bootstrap JSON: the configs object with its remote settings, and the list of
 * apps the update check compares with the installed packages; sections missing from the JSON stay
 * null.
 */
package com.wetek.services.newapiretrofit.models;

import java.util.List;

/**
 * The device's bootstrap: its configuration and the apps it must have.
 */
public class BootstrapData {

    private Configs configs;
    private List<AppData> apps;

    public Configs getConfigs() {
        return configs;
    }

    public List<AppData> getApps() {
        return apps;
    }

    public static class Configs {

        private Remote remote;

        public Remote getRemote() {
            return remote;
        }
    }

    public static class Remote {

        private boolean toastActions;

        /**
         * false when the JSON leaves the key out.
         */
        public boolean getToastActions() {
            return toastActions;
        }
    }
}
