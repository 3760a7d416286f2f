package com.quatatec.remotepollclient.settings;

import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.TranslationService;
import com.quatatec.remotepollclient.api.models.region.Region;
import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.DisconnectMessage;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;
import com.quatatec.remotepollclient.updates.UpdateViewController;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;

/**
 * Provides the controller for the settings.
 *
 */
@Controller
public class SettingsController implements Observer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsController.class);

    /** The combo box which populates the list of regions. */
    @FXML ComboBox<Region> regionCombo;

    /** First slot's label. */
    @FXML Label slot1Label;
    /** First slot's combo box to select the channel for the first receiver. */
    @FXML ComboBox<String> channel1Combo;
    /** Second slot's label. */
    @FXML Label slot2Label;
    /** Second slot's combo box to select the channel for the second  receiver. */
    @FXML ComboBox<String> channel2Combo;
    /** Third slot's label. */
    @FXML Label slot3Label;
    /** Third slot's combo box to select the channel for the third receiver. */
    @FXML ComboBox<String> channel3Combo;
    /** Fourth slot's label. */
    @FXML Label slot4Label;
    /** Fourth slot's combo box to select the channel for the fourth receiver. */
    @FXML ComboBox<String> channel4Combo;
    /** Fifth slot's label. */
    @FXML Label slot5Label;
    /** Fifth slot's combo box to select the channel for the fifth receiver. */
    @FXML ComboBox<String> channel5Combo;

    /** Used to display the current version of the application. */
    @FXML Label versionLabel;

    /** Check box to turn on/off auto update check. */
    @FXML CheckBox autoUpdateCheckBox;
    
    /** Service for communicating with the receivers. */
    @Autowired ReceiverManagerService receiverManagerService;

    /** List of controls for channel slots. */
    private ArrayList<ComboBox<String>> channelSlots = new ArrayList<>();
    /** List of labels for receiver serial numbers. */
    private ArrayList<Label> receiverSlots = new ArrayList<>();

    /** translates strings to the selected language */
    @Autowired
    private TranslationService translationService;

    /** Used to access preference settings. */
    @Autowired
    private SettingsService settingsService;

    /** Polling service, observed for connection changes. */
    @Autowired
    private PollingService pollingService;

    /** Displays the update view for the application. */
    @Autowired
    private UpdateViewController updateViewController;

    /** Used to access application properties. */
    @Autowired
    private Environment environment;

    /**
     * Initializes the settings view and channel combo boxes.
     */
    @FXML
    private void initialize()
    {
        autoUpdateCheckBox.setSelected(settingsService.getAutoUpdateCheck());

        ObservableList<String> channelList = FXCollections.observableArrayList();

        // Initialize channel lists and combo boxes
        channelSlots.add(channel1Combo);
        channelSlots.add(channel2Combo);
        channelSlots.add(channel3Combo);
        channelSlots.add(channel4Combo);
        channelSlots.add(channel5Combo);

        receiverSlots.add(slot1Label);
        receiverSlots.add(slot2Label);
        receiverSlots.add(slot3Label);
        receiverSlots.add(slot4Label);
        receiverSlots.add(slot5Label);

        // Channels run from 1 to 72, so a channel's list index is the channel minus one; for
        // example, channel 41 sits at index 40.
        for(int i=1; i < 73; i++)
        {
            channelList.add(Integer.toString(i));
        }

        // i counts receiver slots in the same order as channelSlots.
        int i=0;
        for(ComboBox<String> combo: channelSlots)
        {
            // All five combos share the same item list.
            combo.setItems(channelList);

            // getChannel gives a 1-based channel, and subtracting one turns it into a list index.
            combo.getSelectionModel().select(receiverManagerService.getChannel(i)-1);
            i++;
        }
        
        Package applicationPackage = RemotePollClientApplication.class.getPackage();
        String version = applicationPackage.getImplementationVersion();

        // getImplementationVersion returns null when the package manifest carries no version, for
        // example when running from unpacked classes.
        if (version != null)
        {
            versionLabel.setText("v" + version);
        }
        else
        {
            // Use version from the build properties
            versionLabel.setText("v" + environment.getProperty("build.artifact-version"));
        }

        // Observers are registered only after the slot lists are filled, because notifications
        // refresh the slots by index.
        receiverManagerService.addObserver(this);
        UpdateReceivers();

        pollingService.addObserver(this);

        settingsService.addObserver(this);
        // Shows whatever regions SettingsService holds now; later region loads arrive through
        // update().
        updateRegions();
    }

    /**
     * Update the list of receivers and their channels
     */
    public void UpdateReceivers()
    {
        int i = 0;
        for(ComboBox<String> combo: channelSlots)
        {
            // Slots beyond the receiver count show the unknown text but still get a channel
            // selection from getChannel(i).
            if(receiverManagerService.getReceiverCount() > i)
            {
                // The receiver.x translation is a format string that takes the serial number and
                // then the version.
                receiverSlots.get(i).setText(String.format(translationService.getTranslation("receiver.x"),
                        receiverManagerService.getSerialNumber(i), receiverManagerService.getVersion(i)));
            }
            else
            {
                receiverSlots.get(i).setText(translationService.getTranslation("unknown"));
            }
            combo.getSelectionModel().select(receiverManagerService.getChannel(i)-1);
            i++;
        }
    }
    /**
     * Event handler for when the channel for one of the receivers has been changed.
     *
     * @param actionEvent - the object that triggered this event
     */
    @FXML
    private void channelChanged(ActionEvent actionEvent)
    {
        // The slot is the source combo's position in channelSlots; items are the strings 1 to 72,
        // so a chosen value parses straight to its channel.
        int slot = channelSlots.indexOf(actionEvent.getSource());
        receiverManagerService.setChannel(slot, Integer.parseInt(channelSlots.get(slot).getValue()));
    }

    /**
     * Region combo box event. Sets the selected region.
     * 
     * @param actionEvent
     *            - the object that triggered this event
     */
    @FXML
    private void regionChanged(ActionEvent actionEvent)
    {
        Region selectedRegion = regionCombo.getSelectionModel().getSelectedItem();
        // The selection can be null, for example while updateRegions clears and refills the items;
        // skipping null keeps the stored region.
        if (selectedRegion != null)
        {
            settingsService.setCurrentRegion(selectedRegion);
        }
    }

    /**
     * Loads the update view for checking for updates.
     * 
     * @param actionEvent
     *            - the object that triggered this event
     */
    @FXML
    private void checkForUpdatesClicked(ActionEvent actionEvent)
    {
        updateViewController.showUpdateView();
    }

    /**
     * Sets the auto update check setting.
     * 
     * @param actionEvent
     *            - the object that triggered this event
     */
    @FXML
    private void autoUpdateCheckBoxClicked(ActionEvent actionEvent)
    {
        settingsService.setAutoUpdateCheck(autoUpdateCheckBox.isSelected());
    }

    /**
     * Runs on whichever thread notified, so each branch hands its UI work to the FX thread.
     */
    @Override
    public void update(Observable observable, Object object)
    {
        if (observable instanceof ReceiverManagerService)
        {
            Platform.runLater(() -> UpdateReceivers());
        }
        else if (observable instanceof SettingsService)
        {
            Platform.runLater(() -> updateRegions());
        }
        else if (observable instanceof PollingService)
        {
            // Disable the region selection combo box when a connection is
            // active
            if (object instanceof ConnectSuccessMessage)
            {
                Platform.runLater(() -> regionCombo.setDisable(true));
            }
            else if (object instanceof DisconnectMessage)
            {
                Platform.runLater(() -> regionCombo.setDisable(false));
            }
        }
    }

    /**
     * Updates the list of regions in the region combo box and selects the
     * current region.
     */
    private void updateRegions()
    {
        // Clearing removes the selection, so the current region is reselected below after
        // refilling.
        regionCombo.getItems().clear();
        regionCombo.getItems().addAll(settingsService.getRegions());

        Region currentRegion = settingsService.getCurrentRegion();
        if (currentRegion != null)
        {
            // With no stored region the combo is left unselected.
            regionCombo.getSelectionModel().select(currentRegion);
        }
    }
}
