/*
 * Hosts the main window's tabs and switches the polling tab between the connect view and the
 * polling view as connection messages arrive. When FXML loading calls initialize, it subscribes to
 * polling-service notifications, loads each sub-view once, mounts the sub-views into their tab
 * panes and installs the window close guard. Connection changes reach update, which swaps views on
 * the JavaFX thread and locks the hardware test tab while a polling connection is open. Selecting
 * the hardware test tab opens a hardware-test connection and leaving it drops that connection.
 * Update checks run only when enabled in settings, and only their first result is handled.
 */
package com.quatatec.remotepollclient;

import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.remotepollclient.updates.UpdateCheckStatus;
import com.quatatec.remotepollclient.updates.UpdateService;
import com.quatatec.remotepollclient.updates.UpdateViewController;
import com.quatatec.remotepollclient.utility.RPView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class MainController implements Observer {

	private static final Logger LOGGER = LoggerFactory.getLogger(MainController.class);

	@FXML
	private AnchorPane pollingCenterPane;

	@FXML
	private AnchorPane settingsCenterPane;

	@FXML
	private AnchorPane hardwareTestCenterPane;

	@FXML
	private Tab hardwareTestTab;

	@Autowired
	private RPView connectView;

	@Autowired
	private RPView pollingView;

	@Autowired
	private RPView settingsView;

	@Autowired
	private RPView hardwareTestView;

	@Autowired
	private TranslationService translationService;

	@Autowired
	private PollingService pollingService;

	@Autowired
	private UpdateService updateService;

	@Autowired
	private SettingsService settingsService;

	@Autowired
	private UpdateViewController updateViewController;

	@FXML
	public void initialize() throws Exception {

		pollingService.addObserver(this);

		// Each view is loaded once here; update later re-mounts these same instances instead of
		// reloading FXML.
		connectView.loadView("/fxml/connect.fxml", List.of("/css/connect.css"));
		pollingView.loadView("/fxml/polling.fxml", List.of("/css/polling.css"));
		settingsView.loadView("/fxml/settings.fxml", List.of("/css/settings.css"));
		hardwareTestView.loadView("/fxml/hardwaretest.fxml", List.of("/css/hardwaretest.css"));

		// The polling tab starts on the connect view; update replaces it with the polling view
		// after a successful connection.
		loadPane(pollingCenterPane, connectView.getView());
		loadPane(settingsCenterPane, settingsView.getView());
		loadPane(hardwareTestCenterPane, hardwareTestView.getView());

		// The application's start stores the stage before main.fxml is loaded, so getStage returns
		// the main window here.
		RemotePollClientApplication.getStage().setOnCloseRequest((WindowEvent e) -> {

			// With no open connection the window closes without a prompt.
			if (pollingService.isConnected()) {
				// Ask for confirmation; consuming the event keeps the window open
				Alert closeConfirmation = new Alert(Alert.AlertType.CONFIRMATION,
						translationService.getTranslation("exit.warning"));
				closeConfirmation.initOwner(RemotePollClientApplication.getStage());

				closeConfirmation.setHeaderText(null);
				DialogPane pane = closeConfirmation.getDialogPane();
				pane.getStylesheets().add(getClass().getResource("/css/myDialogs.css").toExternalForm());
				pane.getStyleClass().add("myDialog");

				Optional<ButtonType> closeResponse = closeConfirmation.showAndWait();
				// Only OK lets the close go ahead; Cancel or closing the dialog blocks it.
				if (!ButtonType.OK.equals(closeResponse.get())) {
					e.consume();
				}

			}

		});

		if (settingsService.getAutoUpdateCheck()) {
			// The observer is added only when the auto check is on, and update removes it on the
			// first status, so at most one update dialog comes from this check.
			updateService.addObserver(this);
			updateService.checkForUpdates();
		}

		// Region refresh runs on its own thread so initialize, which runs on the JavaFX thread,
		// returns without waiting for it.
		new Thread(() -> {
			settingsService.updateRegions();
		}).start();

	}

	/**
	 * Pins the view to all four edges at zero so it fills the pane and resizes with it.
	 */
	private void loadPane(AnchorPane pane, Parent fxmlView) {
		pane.getChildren().add(fxmlView);
		AnchorPane.setTopAnchor(fxmlView, 0.0);
		AnchorPane.setLeftAnchor(fxmlView, 0.0);
		AnchorPane.setBottomAnchor(fxmlView, 0.0);
		AnchorPane.setRightAnchor(fxmlView, 0.0);
	}

	public void pollingTabSelected(Event event) {

	}

	public void hardwareTestTabChanged(Event event) {

		// The handler fires on both selection and deselection, so the tab's current state decides
		// between connecting and disconnecting.
		if (hardwareTestTab.isSelected()) {
			pollingService.makeHardwareTestConnection();
		} else {
			pollingService.disconnect();
		}

	}

	@Override
	public void update(Observable o, Object arg) {
		if (o instanceof PollingService) {

			if (arg instanceof ConnectSuccessMessage) {
				Platform.runLater(() -> {
					// The hardware test tab cannot be selected while a polling connection is open.
					hardwareTestTab.setDisable(true);
					pollingCenterPane.getChildren().clear();
					loadPane(pollingCenterPane, pollingView.getView());
				});
			} else if (arg instanceof DisconnectMessage) {
				Platform.runLater(() -> {
					hardwareTestTab.setDisable(false);
					pollingCenterPane.getChildren().clear();
					loadPane(pollingCenterPane, connectView.getView());
				});
			}

		} else if (o instanceof UpdateService && arg instanceof UpdateCheckStatus) {
			// Unsubscribes on the first status of any kind, so only one check result is acted on.
			updateService.deleteObserver(this);
			UpdateCheckStatus status = (UpdateCheckStatus) arg;
			if (status == UpdateCheckStatus.UPDATE_AVAILABLE) {
				Platform.runLater(() -> {
					System.setProperty("autoUpdateAvailable", "true");
					updateViewController.showUpdateView();
				});
			}
		}
	}

}
