/*
 * Base of the startable parts; init returns the addon itself, so a caller can cast and keep it.
 */
package com.android.devicecontrol.addons;

import android.content.Context;

/**
 * A part of the app that is started with a context and stopped with destroy().
 */
public abstract class Addon {

    public abstract Addon init(Context context);

    public abstract void destroy();
}
