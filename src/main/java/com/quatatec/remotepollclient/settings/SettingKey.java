package com.quatatec.remotepollclient.settings;

/**
 * Keys for settings stored in preferences.
 *
 */
public enum SettingKey
{
    /**
     * Each name, via toString, is the stored preference key, so renaming one loses its saved
     * value.
     */
    domain,
    port,
    channel,
    description,
    appId,
    sessionId,
    webDescription,
    autoUpdateCheck,
    useTestRegionServer,
    selectedRegion;
}
