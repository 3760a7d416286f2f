package com.quatatec.remotepollclient.updates;

import java.io.File;
import java.util.Observable;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Handles checking, downloading, and installing updates using the update node.
 *
 */
@Service
public class UpdateService extends Observable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateService.class);

    /** Update node returns 0 when no update is available. */
    private static final int UPDATE_NODE_NO_UPDATE_AVAILABLE = 0;
    /** Update node returns 1 when an update is available.  */
    private static final int UPDATE_NODE_UPDATE_AVAILABLE = 1;
    /** Update node returns >= 100 when an error occurs.  */
    private static final int UPDATE_NODE_ERROR = 100;
    
    /** Update node returns 0 when download is successful. */
    private static final int UPDATE_NODE_DOWNLOAD_SUCCESS = 0;

    /** Path to update node. */
    private String updateNodePath;
    /** Path to update node config. */
    private String updateNodeConfig;

    /**
     * Determines the path to update node.
     */
    @PostConstruct
    private void initialize()
    {
        // For a packed jar, the location ends in "!/BOOT-INF/classes!/", and that suffix is
        // stripped to leave the jar path.
        String applicationDirectory = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        applicationDirectory = applicationDirectory.replace("!/BOOT-INF/classes!/", "");
        
        int directoryRemoveCount = 0;
        String pathSeparator = "";
        String unclientPath = "";
        String unclientConfigPath = "";
        // Any OS name not containing "os x" is handled as Windows.
        String os = System.getProperty("os.name").toLowerCase();
        
        // OS X and windows have different paths to the executable.

        if (os.contains("os x"))
        {
            // Three parent steps climb from the jar to the bundle root, for example
            // /A.app/Contents/Java/c.jar becomes /A.app.
            directoryRemoveCount = 3;
            pathSeparator = "/";
            unclientPath = "Contents/Resources/unclient";
            unclientConfigPath = "Contents/Resources/unclient.cfg";
        }
        else
        {
            // Two parent steps climb from the jar to the folder that holds the executable.
            directoryRemoveCount = 2;
            pathSeparator = "\\";
            unclientPath = "unclient.exe";
            unclientConfigPath = "unclient.cfg";
        }

        // Remove the portions of the path we don't want.
        for (int i = 0; i < directoryRemoveCount; i++)
        {
            applicationDirectory = new File(applicationDirectory).getParent();
        }

        // Make sure we have the trailing separator
        if (!applicationDirectory.endsWith(pathSeparator))
        {
            applicationDirectory += pathSeparator;
        }

        // Get rid of %20 for spaces, that works in file explorer but not
        // process builder.
        applicationDirectory = applicationDirectory.replace("%20", " ");
        // The longer prefix is removed first so that "file:\" does not leave a stray backslash.
        applicationDirectory = applicationDirectory.replace("file:\\", "");
        applicationDirectory = applicationDirectory.replace("file:", "");

        updateNodePath = applicationDirectory + unclientPath;
        updateNodeConfig = applicationDirectory + unclientConfigPath;

        LOGGER.info("updatenode path: {}", updateNodePath);
        LOGGER.info("updatenode config path: {}", updateNodeConfig);
    }

    /**
     * Checks for updates in a background thread notifying observers with {@link UpdateCheckStatus} of the result.
     */
    public void checkForUpdates()
    {
        new Thread(() ->
        {
            ProcessBuilder processInfo = new ProcessBuilder(updateNodePath, "-check", "-s", "-config", updateNodeConfig);

            try
            {
                Process process = processInfo.start();
                // Blocks only this worker thread until the update node exits.
                process.waitFor();
                int status = process.exitValue();
                LOGGER.info("unclient update check status: {}", status);

                // Exit codes 2 to 99 match no branch and leave this null.
                UpdateCheckStatus updateCheckStatus = null;

                if (status == UPDATE_NODE_NO_UPDATE_AVAILABLE)
                {
                    updateCheckStatus = UpdateCheckStatus.NO_UPDATE_AVAILABLE;
                }
                else if (status == UPDATE_NODE_UPDATE_AVAILABLE)
                {
                    updateCheckStatus = UpdateCheckStatus.UPDATE_AVAILABLE;
                }
                else if (status >= UPDATE_NODE_ERROR)
                {
                    updateCheckStatus = UpdateCheckStatus.ERROR;
                }

                // Each notify needs setChanged first, or observers are not called.
                setChanged();
                notifyObservers(updateCheckStatus);
            }
            catch (Exception e)
            {
                LOGGER.error("Error checking for updates", e);
                setChanged();
                notifyObservers(UpdateCheckStatus.ERROR);
            }
        }).start();
    }

    /**
     * Downloads the current update in a background thread notifying observers with {@link DownloadStatus} of the
     * result.
     */
    public void downloadUpdate()
    {
        new Thread(() ->
        {
            ProcessBuilder processInfo = new ProcessBuilder(updateNodePath, "-download", "-s", "-config",
                    updateNodeConfig);

            try
            {
                Process process = processInfo.start();
                process.waitFor();
                int status = process.exitValue();
                LOGGER.info("unclient download status: {}", status);

                DownloadStatus downloadStatus = null;
                // Any nonzero exit code counts as an error.
                if (status == UPDATE_NODE_DOWNLOAD_SUCCESS)
                {
                    downloadStatus = DownloadStatus.SUCCESS;
                }
                else
                {
                    downloadStatus = DownloadStatus.ERROR;
                }

                setChanged();
                notifyObservers(downloadStatus);
            }
            catch (Exception e)
            {
                LOGGER.error("Error downloading update", e);
                setChanged();
                notifyObservers(DownloadStatus.ERROR);
            }
        }).start();
    }

    /**
     * Installs the current update in a background thread notifying observers with null when complete.
     */
    public void installUpdate()
    {
        new Thread(() ->
        {
            ProcessBuilder processInfo = new ProcessBuilder(updateNodePath, "-execute", "-r", "-config",
                    updateNodeConfig);

            try
            {
                Process process = processInfo.start();
                process.waitFor();

                setChanged();
                // With no argument, observers receive null, which UpdateController treats as the
                // install starting. A failure below is only logged, with no notification.
                notifyObservers();
            }
            catch (Exception e)
            {
                LOGGER.error("Error installing update", e);
            }
        }).start();
    }
}
