/*
 * Backs the connect panel: it fills the host, port, session id and description fields from
 * SettingsService defaults, validates them on every edit, and starts either a TCP socket or a web
 * connection through PollingService. It observes PollingService, and each notification leads to
 * revalidation on the FX thread; a ConnectionFailedMessage also raises a warning dialog. Both
 * connect buttons are disabled when a connection starts and are re-enabled only by
 * validateInformation, which leaves them alone while PollingService reports it is connecting. When
 * the system property webLaunch is "true", initialize connects over the web at once using the
 * webLaunchSession and webLaunchServer properties.
 */
package com.quatatec.remotepollclient.connect;

import com.quatatec.remotepollclient.TranslationService;
import com.quatatec.remotepollclient.api.models.region.Region;
import com.quatatec.remotepollclient.models.ConnectionFailedMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.settings.SettingsService;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The {@link ConnectController} class is responsible for supporting the connect panel in the remote
 * polling client.
 */
@Controller
public class ConnectController implements Observer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectController.class);

    @FXML
    private TextField sessionIdText;

    @FXML
    private TextField webDescriptionText;

    @FXML
    private Button webConnectButton;

    @FXML
    private Button connectButton;

    @FXML
    private TextField domainText;

    @FXML
    private TextField portText;

    @FXML
    private TextField descriptionText;

    @FXML
    private Label errorLabel;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Bound both ways to errorLabel in initialize, so setting this value is how validation errors
     * reach the screen.
     */
    private SimpleStringProperty errorMessageModel = new SimpleStringProperty();

    @FXML
    private void initialize() {
        errorLabel.textProperty().bindBidirectional(errorMessageModel);
        // Strips any non-digit the user types; the setText call fires this listener again with the
        // cleaned text, which then takes the validation branch, so typing 80a8 becomes 808 and is
        // validated once.
        portText.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                portText.setText(newValue.replaceAll("[^\\d]", ""));
            } else {
                validateInformation();
            }
        });

        sessionIdText.textProperty().addListener((observable, oldValue, newValue) -> {
            validateInformation();
        });
        domainText.textProperty().addListener((observable, oldValue, newValue) -> {
            validateInformation();
        });

        // The defaults are loaded after the listeners are attached, so each change made here also
        // runs validation.
        sessionIdText.setText(settingsService.getDefaultSessionId());
        webDescriptionText.setText(settingsService.getDefaultWebDescription());
        domainText.setText(settingsService.getDefaultDomain());
        portText.setText(Integer.toString(settingsService.getDefaultPort()));
        descriptionText.setText(settingsService.getDefaultDescription());

        // Registers for connection notifications, which are handled in update.
        pollingService.addObserver(this);

        if ("true".equals(System.getProperty("webLaunch"))) {
            sessionIdText.setText(System.getProperty("webLaunchSession"));
            LOGGER.info("web launch");
            connectButton.setDisable(true);
            webConnectButton.setDisable(true);
            String pollingServerUrl = "https://" + System.getProperty("webLaunchServer") + "/";
            pollingService.makeWebConnection(pollingServerUrl, sessionIdText.getText(), webDescriptionText.getText());
        }
        // validate the information later on the FX thread, which owns the label and the buttons
        Platform.runLater(this::validateInformation);
    }

    /**
     * Handles when the connect button is clicked.
     * 
     * @param actionEvent
     *        The action event for the connect button.
     */
    @FXML
    public void connectButtonClicked(ActionEvent actionEvent) {
        LOGGER.info("connect button clicked");
        // Disabling both buttons first blocks a second attempt; they come back only through
        // validateInformation once PollingService no longer reports connecting.
        connectButton.setDisable(true);
        webConnectButton.setDisable(true);
        // The port text parses here because the button is enabled only when validateInformation
        // found a number from 1024 to 65535.
        pollingService.makeTcpSocketConnection(domainText.getText(), Integer.parseInt(portText.getText()),
                descriptionText.getText());
    }

    /**
     * Handles when the web connect button is clicked.
     * 
     * @param actionEvent
     *        The action event for the web connect button.
     */
    @FXML
    public void webConnectButtonClicked(ActionEvent actionEvent) {
        LOGGER.info("web connect button clicked");
        connectButton.setDisable(true);
        webConnectButton.setDisable(true);

        // get current region
        String pollingServerUrl = "";
        // Uses the region's first POLLING_SERVER URL; with no current region, or a region without
        // that entry, an empty URL is passed to makeWebConnection.
        Region selectedRegion = settingsService.getCurrentRegion();
        if (selectedRegion != null) {
            pollingServerUrl = selectedRegion.getPollingServerUrl();
        }
        pollingService.makeWebConnection(pollingServerUrl, sessionIdText.getText(), webDescriptionText.getText());
    }

    /**
     * Rebuilds the whole error text on each call, publishes it to the label, and sets both
     * buttons' enabled state unless a connection is in progress.
     */
    private void validateInformation() {
        String errorMessage = "";
        InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();
        DomainValidator domainValidator = DomainValidator.getInstance();

        try {
            // Ports 1024 to 65535 are accepted; both 80 and an empty field (where parsing throws)
            // add the port error line.
            int port = Integer.parseInt(portText.textProperty().getValue());
            if (port < 1024 || port > 65535) {
                errorMessage += translationService.getTranslation("port.error") + "\n";
            }
        } catch (Exception ex) {
            errorMessage += translationService.getTranslation("port.error") + "\n";
        }

        String ipOrDomain = domainText.getText();
        // replace the top-level domain with ".com" before the domain validation
        String domainTest = ipOrDomain.replaceFirst("\\.\\p{Alpha}[\\p{Alnum}-]*\\p{Alnum}$", ".com");

        if (!ipOrDomain.isEmpty() && !domainValidator.isValid(domainTest) && !inetAddressValidator.isValid(ipOrDomain)) {
            errorMessage += translationService.getTranslation("domain.error");
        }

        errorMessageModel.setValue(errorMessage);

        // While connecting, the buttons keep the disabled state set by the click handlers;
        // otherwise connect needs a non-empty host and no errors, and web connect needs only a
        // non-empty session id.
        if (!pollingService.isConnecting()) {
            connectButton.setDisable(ipOrDomain.isEmpty() || errorMessage.length() != 0);
            webConnectButton.setDisable(sessionIdText.getText().isEmpty());
        }
    }

    @Override
    public void update(Observable observable, Object object) {
        if (object instanceof ConnectionFailedMessage) {
            Platform.runLater(() -> {
                // Revalidates before and after the blocking dialog, so the buttons reflect the
                // connection state both while the warning is shown and after it is dismissed.
                validateInformation();

                String message = "";
                ConnectionFailedMessage connectionFailedMessage = (ConnectionFailedMessage) object;
                // IP failures name the host field and WEB failures name the session id, using
                // connection.failed as a one-argument format pattern; a WEB failure with reason
                // CONNECTION_FAILED shows session.lost instead, and any other host type leaves the
                // message empty.
                if (connectionFailedMessage.getPollingHostType() == PollingHostType.IP) {
                    message = String.format(translationService.getTranslation("connection.failed"),
                            domainText.getText());
                } else if (connectionFailedMessage.getPollingHostType() == PollingHostType.WEB) {
                    if (connectionFailedMessage.getReason() == ConnectionFailedMessage.DisconnectReason.CONNECTION_FAILED) {
                        message = translationService.getTranslation("session.lost");
                    } else {
                        message = String.format(translationService.getTranslation("connection.failed"),
                                sessionIdText.getText());
                    }
                }

                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(translationService.getTranslation("not.connected"));
                alert.setHeaderText(null);
                alert.setContentText(message);

                DialogPane dialogPane = alert.getDialogPane();
                // Casts the dialog window to Stage to add the app icon, then applies the dialog
                // stylesheet and the myDialog style class.
                Stage stage = (Stage) dialogPane.getScene().getWindow();
                stage.getIcons().add(new Image(getClass().getResource("/icons/remotepoll-icon.png").toString()));
                dialogPane.getStylesheets().add(getClass().getResource("/css/myDialogs.css").toExternalForm());
                dialogPane.getStyleClass().add("myDialog");
                alert.showAndWait();
                validateInformation();
            });
        } else if (!pollingService.isConnected()) {
            Platform.runLater(this::validateInformation);
        }
    }
}
