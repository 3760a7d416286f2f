/*
 * Backs the hardware test panel: it shows the receiver channels from ReceiverManagerService and a
 * table with the latest response per device, built from PollingService notifications. Responses
 * are kept in an observable list shown by the table and in a map from device id to the same row
 * objects, so a repeat device updates its row instead of adding one. A PollingMessage notification
 * clears both collections and resets the count label. Changes to the collections and labels made
 * on notification are posted with Platform.runLater.
 */
package com.quatatec.remotepollclient.hardwaretest;

import com.quatatec.remotepollclient.TranslationService;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The {@link HardwareTestController} class is responsible for supporting the hardware test panel in the remote polling
 * client.
 */
@Controller
public class HardwareTestController implements Observer {

    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareTestController.class);

    @FXML
    Label receiverChannelsLabel;

    @FXML
    Label responsesReceivedLabel;

    @FXML
    TableColumn<ResponseData, String> deviceIdColumn;

    @FXML
    TableColumn<ResponseData, String> responseColumn;

    @FXML
    TableView<ResponseData> responseTableView;

    /**
     * Rows shown in the table; rows are added only by responseReceived and removed only when a
     * PollingMessage arrives.
     */
    ObservableList<ResponseData> responses = FXCollections.observableArrayList();

    /**
     * Maps each device id to its row in responses; both collections are filled and cleared
     * together so they stay in step.
     */
    HashMap<String, ResponseData> deviceLookup = new HashMap<>();

    @Autowired
    private ReceiverManagerService receiverManagerService;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private TranslationService translationService;

    private PollingMessage currentState;

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object object) {
        // receiver details
        if (observable instanceof ReceiverManagerService) {
            // Receiver notifications only refresh the channel text.
            Platform.runLater(() -> receiverChannelsLabel.setText(receiverManagerService.getChannels()));
        } else if (observable instanceof PollingService) {
            // A ResponseModel goes to responseReceived, while a PollingMessage starts over, so 5
            // rows become 0 and the label shows 0.
            if (object instanceof ResponseModel) {
                responseReceived((ResponseModel) object);
            } else if (object instanceof PollingMessage) {
                Platform.runLater(() -> {
                    responses.clear();
                    deviceLookup.clear();
                    responsesReceivedLabel.setText(Integer.toString(responses.size()));
                });
            }
        }
    }

    /**
     * This method is called by the FXMLLoader after all variables are created and injected into the controller.
     */
    @FXML
    private void initialize() {
        pollingService.addObserver(this);
        receiverChannelsLabel.setText(receiverManagerService.getChannels());

        // The device id column reads getDeviceId, while the response column binds to the row's
        // property, so setResponse updates the cell in place.
        deviceIdColumn.setCellValueFactory(new PropertyValueFactory<ResponseData, String>("deviceId"));
        responseColumn.setCellValueFactory(cellData -> cellData.getValue().responseProperty());

        responseTableView.setItems(responses);

        receiverManagerService.addObserver(this);

    }

    /**
     * Handles a response being received.
     * 
     * @param response
     *        The received response.
     */
    public void responseReceived(ResponseModel response) {
        // Only the first entry of getResponses is shown; a known device has its row's response
        // replaced and a new one gets a new row, so the count is the number of distinct devices:
        // responses from A, B, then A give 2.
        Platform.runLater(() -> {
            if (deviceLookup.containsKey(response.getDeviceId())) {
                deviceLookup.get(response.getDeviceId()).setResponse(response.getResponses().get(0));
            } else {
                ResponseData newResponse = new ResponseData(response.getDeviceId(),
                        response.getResponses().get(0));
                deviceLookup.put(newResponse.getDeviceId(), newResponse);
                responses.add(newResponse);
            }

            responsesReceivedLabel.setText(Integer.toString(responses.size()));
        });
    }
}
