/*
 * Accumulates a process-wide, comma-separated list of wrapper plugin names and versions, which
 * getPluginInformation returns for debug output.
 */
package com.taltator.zalvelin;

/**
 * Collects the names and versions of the plugins that wrap AATKit, for the debug info.
 */
public class PluginVersioningTool {
    private static final StringBuilder pluginInformation = new StringBuilder();

    public enum PluginName {
        Xamarin
    }

    public static void appendPluginInformation(PluginName pluginName, String version) {
        // A separator precedes every entry but the first; repeated calls add repeated entries
        // rather than replacing one.
        if (pluginInformation.length() > 0) {
            pluginInformation.append(", ");
        }
        pluginInformation.append(pluginName).append(' ').append(version);
    }

    static String getPluginInformation() {
        return pluginInformation.toString();
    }
}
