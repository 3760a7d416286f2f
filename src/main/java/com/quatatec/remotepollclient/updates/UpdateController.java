package com.quatatec.remotepollclient.updates;

import com.quatatec.remotepollclient.TranslationService;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Provides the controller for the application's update view for checking, downloading, and installing updates.
 *
 */
@Controller
public class UpdateController implements Observer
{
    /** Provides services for checking, downloading, and installing updates. */
    @Autowired private UpdateService updateService;

    /** translates strings to the selected language. */
    @Autowired private TranslationService translationService;

    /** Displays the first line of the message. */
    @FXML Label line1Text;
    /** Displays the second line of the message. */
    @FXML Label line2Text;
    
    /** Button to close the view. */
    @FXML Button cancelButton;
    /** Button to update the application, this is only displayed when an update is available. */
    @FXML Button updateButton;

    /**
     * Initializes the view, registers the window listener to set the title, and checks for updates.
     */
    @FXML
    private void initialize()
    {
        // Register observer so we receive notifications
        updateService.addObserver(this);
        
        // Register property listener to get the window title
        Platform.runLater(() ->
        {
            // Deferred because the scene is not yet in a window during initialize. The first
            // window gets the title and a minimum size of 500 by 200.
            Stage stage = (Stage) line1Text.getScene().getWindow();
            stage.setTitle(translationService.getTranslation("update"));
            stage.setMinWidth(500);
            stage.setMinHeight(200);

            // A later window change sets the same title and size again and runs another update
            // check.
            line1Text.getScene().windowProperty().addListener(new ChangeListener<Window>()
            {
                @Override
                public void changed(ObservableValue<? extends Window> observable, Window oldValue, Window newValue)
                {
                    if (newValue != null)
                    {
                        Platform.runLater(() ->
                        {
                            Stage stage = (Stage) newValue;
                            stage.setTitle(translationService.getTranslation("update"));
                            stage.setMinWidth(500);
                            stage.setMinHeight(200);

                            // Everything is setup, start the update check.
                            checkForUpdates();
                        });
                    }
                }
            });
        });

        // This check starts right away, separate from any check the window listener triggers.
        checkForUpdates();
    }
    
    /**
     * Closes the window without performing the update.
     * 
     * @param actionEvent
     *            - the object that triggered this event
     */
    @FXML
    private void cancelClicked(ActionEvent actionEvent)
    {
        // Get the stage by getting the window from the source and close.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }
    
    /**
     * Starts the download process.
     * 
     * @param actionEvent
     *            - the object that triggered this event
     */
    @FXML
    private void updateClicked(ActionEvent actionEvent)
    {
        line1Text.setText(translationService.getTranslation("downloading.update"));
        line2Text.setText("");
        cancelButton.setText(translationService.getTranslation("close"));
        updateButton.setVisible(false);
        // The result comes back through update() as a DownloadStatus.
        updateService.downloadUpdate();
    }

    @Override
    public void update(Observable observable, Object object)
    {
        // Check was updated
        if (object instanceof UpdateCheckStatus)
        {
            // Notifications come from UpdateService worker threads, so UI changes must go through
            // runLater.
            Platform.runLater(() ->
            {
                UpdateCheckStatus status = (UpdateCheckStatus) object;
                switch (status)
                {
                    case NO_UPDATE_AVAILABLE:
                        line1Text.setText(translationService.getTranslation("no.update"));
                        cancelButton.setText(translationService.getTranslation("close"));
                        break;
                    
                    case UPDATE_AVAILABLE:
                        showUpdateAvailable();
                        break;
                    
                    case ERROR:
                        line1Text.setText(translationService.getTranslation("update.error"));
                        cancelButton.setText(translationService.getTranslation("close"));
                        break;
                }
            });
        }
        // Download was updated
        else if (object instanceof DownloadStatus)
        {
            Platform.runLater(() ->
            {
                DownloadStatus status = (DownloadStatus) object;
                switch (status)
                {
                    case SUCCESS:
                        // If successfully downloaded install the update.
                        updateService.installUpdate();
                        break;
                    
                    case ERROR:
                        line1Text.setText(translationService.getTranslation("update.error"));
                        cancelButton.setText(translationService.getTranslation("close"));
                        break;
                }
            });
        }
        // Update was started, we can exit the client now
        else if (object == null)
        {
            Platform.runLater(() ->
            {
                System.exit(0);
            });
        }
    }

    /**
     * Checks for updates with the update service.
     */
    private void checkForUpdates()
    {
        // If the system property is set, an update is already known
        // to be available; otherwise check for updates.
        if (System.getProperty("autoUpdateAvailable") != null)
        {
            showUpdateAvailable();
            System.clearProperty("autoUpdateAvailable");
        }
        else
        {
            line1Text.setText(translationService.getTranslation("checking.for.updates"));
            line2Text.setText("");
            // The update button stays hidden until a result reports UPDATE_AVAILABLE.
            updateButton.setVisible(false);
            updateService.checkForUpdates();
        }
    }

    /**
     * Show the user that an update is available.
     */
    private void showUpdateAvailable()
    {
        line1Text.setText(translationService.getTranslation("new.version"));
        line2Text.setText(translationService.getTranslation("update.confirmation"));
        updateButton.setVisible(true);
    }
}
