/*
 * Holds the tip image list and tips version in static fields that MainActivity fills from its
 * intent.
 */
package com.selsalio.autoapp.module;

import java.util.List;

/**
 * The module config that the app's server sends: the in-game tip images and their version.
 */
public class ModuleManager {
    public static List<String> ingameTips;
    public static String mTipsVersion;
}
