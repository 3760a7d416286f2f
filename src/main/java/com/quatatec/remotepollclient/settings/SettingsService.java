package com.quatatec.remotepollclient.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.api.RegionApi;
import com.quatatec.remotepollclient.api.models.region.Region;
import com.quatatec.remotepollclient.utility.RPJsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Used to get and set backend settings.
 *
 */
@Service
public class SettingsService extends Observable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsService.class);

    /** Preferences for the application package. */
    private Preferences prefs = Preferences.userNodeForPackage(RemotePollClientApplication.class);

    /** Regions. */
    private List<Region> regions = new ArrayList<>();

    /** The current selected region. */
    private Region currentRegion;

    /**
     * Gets the application's id, if one doesn't exist it creates a new one.
     *
     * @return the application's id
     */
    public String getAppId()
    {
        // An empty value means no id exists yet; the first call creates and stores a random UUID,
        // and later calls return that same id.
        String appId = prefs.get(SettingKey.appId.toString(), "");
        if(appId.length() == 0)
        {
            appId = UUID.randomUUID().toString();
            prefs.put(SettingKey.appId.toString(), appId);
            // Syncing right away writes the new id to the backing store so it survives restarts.
            sync();
        }

        return appId;
    }

    /**
     * Gets the default domain.
     *
     * @return the default domain
     */
    public String getDefaultDomain(){
        return prefs.get(SettingKey.domain.toString(), "");
    }

    /**
     * Sets the default domain.
     *
     * @param  defaultDomain  the default domain
     */
    public void setDefaultDomain(String defaultDomain)
    {
        prefs.put(SettingKey.domain.toString(), defaultDomain);
        sync();
    }

    /**
     * Gets the default port.
     *
     * @return the default port
     */
   public int getDefaultPort()
   {
      // Port 1025 is used when nothing is stored.
      return prefs.getInt(SettingKey.port.toString(), 1025);
   }

    /**
     * Sets the default port.
     *
     * @param  port  the port number
     */
    public void setDefaultPort(int port)
    {
        prefs.putInt(SettingKey.port.toString(), port);
        sync();
    }

    /**
     * Gets the default description.
     *
     * @return the default description
     */
    public String getDefaultDescription()
    {
        return prefs.get(SettingKey.description.toString(), "");
    }

    /**
     * Sets the default description.
     *
     * @param  defaultDescription  the default description
     */
    public void setDefaultDescription(String defaultDescription)
    {
        prefs.put(SettingKey.description.toString(), defaultDescription);
        sync();
    }

    /**
     * Gets the default channel for the given slot.
     *
     * @param  slot  the slot index
     * @return the default channel
     */
    public int getDefaultChannel(int slot)
    {
        // The key is the channel name plus the slot, for example slot 2 gives "channel2"; an unset
        // slot defaults to channel 41.
        return prefs.getInt(SettingKey.channel.toString() + slot, 41);
    }

    /**
     * Sets the default channel for the given slot.
     *
     * @param  slot  the slot index
     * @param  channel  the channel
     */
    public void setDefaultChannel(int slot, int channel)
    {
        prefs.putInt(SettingKey.channel.toString() + slot, channel);
        sync();
    }

    /**
     * Gets the default session id.
     *
     * @return the session id
     */
    public String getDefaultSessionId()
    {
        return prefs.get(SettingKey.sessionId.toString(), "");
    }

    /**
     * Sets the default session id.
     *
     * @param  sessionId the session id
     */
    public void setDefaultSessionId(String sessionId)
    {
        prefs.put(SettingKey.sessionId.toString(), sessionId);
        sync();
    }

    /**
     * Gets the default web description.
     *
     * @return the default web description
     */
    public String getDefaultWebDescription()
    {
        return prefs.get(SettingKey.webDescription.toString(), "");
    }

    /**
     * Sets the default web description.
     *
     * @param  defaultWebDescription  the default web description
     */
    public void setDefaultWebDescription(String defaultWebDescription)
    {
        prefs.put(SettingKey.webDescription.toString(), defaultWebDescription);
        sync();
    }

    /**
     * Checks whether app should automatically check for updates.
     *
     * @return whether to check for updates
     */
    public boolean getAutoUpdateCheck()
    {
        // Off unless it has been stored as true.
        return prefs.getBoolean(SettingKey.autoUpdateCheck.toString(), false);
    }
    /**
     * sets whether the app should automatically check for updates.
     * @param  autoUpdateCheck  true to automatically check for updates, false otherwise
     */
    public void setAutoUpdateCheck(boolean autoUpdateCheck)
    {
        prefs.putBoolean(SettingKey.autoUpdateCheck.toString(), autoUpdateCheck);
        sync();
    }

    /**
     * Whether to use the test region server.
     * 
     * @return whether to use the test region server
     */
    public boolean useTestRegionServer()
    {
        // Read only here, and false when unset.
        return prefs.getBoolean(SettingKey.useTestRegionServer.toString(), false);
    }

    /**
     * Gets all of the regions.
     * 
     * @return all the regions
     */
    public List<Region> getRegions()
    {
        // Returns the current list object; updateRegions replaces it with a new list rather than
        // changing it.
        return regions;
    }

    /**
     * Gets the stored user selected region.
     * 
     * @return the stored user selected region
     */
    public Region getCurrentRegion()
    {
        // Loaded lazily from stored JSON. If parsing fails, the error is logged and null is
        // returned, and because the field stays null the next call tries again.
        if (currentRegion == null)
        {
            String regionJson = prefs.get(SettingKey.selectedRegion.toString(), "");
            if (!regionJson.isEmpty())
            {
                try
                {
                    currentRegion = RPJsonUtils.convertToObject(regionJson, Region.class);
                }
                catch (IOException e)
                {
                    LOGGER.error("Exception getting current region", e);
                }
            }
        }
        return currentRegion;
    }

    /**
     * Sets the current user selected region.
     * 
     * @param region
     *            the current user selected region
     */
    public void setCurrentRegion(Region region)
    {
        currentRegion = region;

        // A null region, or a serialization failure, stores an empty string, which
        // getCurrentRegion reads as no selection.
        String jsonString = "";
        if (currentRegion != null)
        {
            try
            {
                jsonString = RPJsonUtils.convertToJson(currentRegion);
            }
            catch (JsonProcessingException e)
            {
                LOGGER.error("Exception setting current region", e);
            }
        }
        prefs.put(SettingKey.selectedRegion.toString(), jsonString);
        sync();
    }

    /**
     * Updates the list of regions with the remote region API.
     */
    public void updateRegions()
    {
        // The stored region is read before the list is replaced, so it can be matched by id
        // against the fresh regions.
        Region storedRegion = getCurrentRegion();

        // Retrieve the regions from the API and notify observers.
        RegionApi regionApi = new RegionApi(useTestRegionServer());
        regions = regionApi.getRegions();

        for (Region region : regions)
        {
            // With no stored region, the fixed default id is chosen. With a stored one, the fresh
            // region with the same id replaces the stored copy. If nothing matches, the current
            // region is left as it was.
            if ((storedRegion == null && region.getId().equals("turningtechnologies.com"))
                    || (storedRegion != null && storedRegion.getId().equals(region.getId())))
            {
                setCurrentRegion(region);
                break;
            }
        }

        // setChanged is required, otherwise notifyObservers sends nothing; observers receive the
        // new list.
        setChanged();
        notifyObservers(regions);
    }

    /**
     * Syncs the preferences, forcing them to be persisted.
     */
    private void sync()
    {
        // A failed sync is only logged, and the value stays in the in-memory preferences.
        try
        {
            prefs.sync();
        }
        catch (BackingStoreException e)
        {
            LOGGER.error("Exception syncing preferences", e);
        }
    }
}
