package com.quatatec.remotepollclient.updates;

import com.quatatec.remotepollclient.RemotePollClientApplication;

import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Displays the update view for the application to check for updates, download and install them.
 *
 */
@Component
public class UpdateViewController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RemotePollClientApplication.class);

    /**
     * Displays the update view for the application to check for updates, then download and install them.
     */
    public void showUpdateView()
    {
        FXMLLoader updateFxmlLoader = new FXMLLoader();
        // Controllers come from the Spring context, so UpdateController gets its autowired
        // services.
        updateFxmlLoader.setControllerFactory(RemotePollClientApplication.getSpringContext()::getBean);
        updateFxmlLoader.setResources(ResourceBundle.getBundle("i18n/messages"));
        updateFxmlLoader.setLocation(getClass().getResource("/fxml/updates.fxml"));

        try
        {
            // Set update view style and display
            Parent updateView = updateFxmlLoader.load();
            updateView.getStylesheets().addAll("/css/updates.css", "/css/global.css");

            Stage stage = new Stage();
            // Window-modal over the main stage; showAndWait blocks the caller until the window
            // closes.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initStyle(StageStyle.UTILITY);
            stage.initOwner(RemotePollClientApplication.getStage());
            Scene scene = new Scene(updateView);
            stage.setScene(scene);
            stage.showAndWait();
        }
        catch (Exception ex)
        {
            // A load or display failure is only logged, and no window appears.
            LOGGER.info("Exception showing update view", ex);
        }
    }
}
