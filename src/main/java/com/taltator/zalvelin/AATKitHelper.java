/*
 * Static pass-throughs that report whether AATKit is initialized and register a plugin version
 * under the Xamarin plugin name.
 */
package com.taltator.zalvelin;

public class AATKitHelper {

    public static boolean isInitialized() {
        return AATKit.isInitialized();
    }

    public static void setPluginVersion(String pluginVersion) {
        PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Xamarin, pluginVersion);
    }
}
