/*
 * Drives the JavaFX polling screen, showing connection details, receiver channels, the open
 * question and a live count of responses. On FXML load, initialize binds the count label,
 * registers as an observer of the polling and receiver services, and replays any connection info
 * and state the polling service already holds, so a view opened mid-session shows that session.
 * After that, update receives service notifications, possibly on other threads, and passes each to
 * Platform.runLater so that stateChanged, updateConnectionInfo and label edits run on the JavaFX
 * thread. The Disconnect button asks for confirmation before calling the polling service.
 */
package com.quatatec.remotepollclient.polling;

import com.quatatec.remotepollclient.TranslationService;
import com.quatatec.remotepollclient.models.AnswerModel;
import com.quatatec.remotepollclient.models.ConnectSuccessMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingHostType;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.models.ReconnectMessage;
import com.quatatec.remotepollclient.models.ResponseModel;
import com.quatatec.remotepollclient.models.ResponseType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;

import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Controller for the Polling View.
 */
@Controller
public class PollingController implements Observer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PollingController.class);

    @FXML private Label receiverChannelsLabel;
    @FXML private Label responsesReceivedLabel;
    @FXML private Label domainLabel;
    @FXML private Label portLabel;
    @FXML private Label portValueLabel;
    @FXML private Label pollingStatus;
    @FXML private WebView htmlWebView;
    /**
     * Painted green while a poll is open and red when it is closed.
     */
    @FXML private Pane pollingRectangle;
    /**
     * Overlay shown when the polling service reports a ReconnectMessage. It is hidden at start and
     * on each successful connection.
     */
    @FXML private StackPane reconnect;
    @FXML private Button disconnect;

    @Autowired
    private PollingService pollingService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private ReceiverManagerService receiverService;

    /**
     * Built once and reused on every state change instead of being rebuilt each time.
     */
    private Background greenBackground = new Background(new BackgroundFill(Color.GREEN, CornerRadii.EMPTY, Insets.EMPTY));
    private Background redBackground = new Background(new BackgroundFill(Color.RED, CornerRadii.EMPTY, Insets.EMPTY));

    /**
     * Backs the responses label through the binding made in initialize. It is reset to 0 for each
     * new open poll and then set from getResponseCount. That count is keyed by device id, so a
     * device answering twice counts once.
     */
    private SimpleIntegerProperty responsesReceivedModel = new SimpleIntegerProperty();

    /**
     * Initializes this controller and current view.
     */
    @FXML
    private void initialize() {
        responsesReceivedLabel.textProperty().bind(responsesReceivedModel.asString());
        // Observers are registered before the current values are read, so a change that arrives in
        // between still reaches update.
        pollingService.addObserver(this);
        receiverService.addObserver(this);
        receiverChannelsLabel.setText(receiverService.getChannels());
        reconnect.setVisible(false);
        ConnectSuccessMessage connectSuccessMessage = pollingService.getCurrentConnectSuccessMessage();
        if (connectSuccessMessage != null) {
            updateConnectionInfo(connectSuccessMessage);
        }
        // State is replayed only while connected. Otherwise the status area keeps its FXML
        // defaults.
        if (pollingService.isConnected()) {
            stateChanged(pollingService.getCurrentState());
        }
    }

    /**
     * Extracts and formats the HTML from the question that can be directly displayed on screen
     * Currently only supports multiple choice questions
     * @param question the question model to be parsed
     */
    private void buildHtml(QuestionModel question) {
        String questionText = question.getQuestionText();

        // Falls back to getText when the question carries no questionText, whether null or empty.
        if (questionText == null || questionText.isEmpty()) {
            questionText = question.getText();
        }
        // Escaping keeps question and answer text from being read as markup. For example, "a < b"
        // becomes "a &lt; b".
        String html = "<h2>" + StringEscapeUtils.escapeHtml(questionText) + "</h2>\n";

        // Only multiple choice adds an answer table. Text questions show just the heading. For
        // example, answers with display values A and B and texts Yes and No give the rows "A. |
        // Yes" and "B. | No".
        switch (question.getType()) {
            case MULTIPLE_CHOICE:
                html += "\n<table>";
                    for (AnswerModel answerDisplay : question.getAnswers()) {
                        html += "\n<tr><td>" + StringEscapeUtils.escapeHtml(String.valueOf(answerDisplay.getDisplayValue())) + ". </td><td>" + StringEscapeUtils.escapeHtml(answerDisplay.getText()) + "</td></tr>";
                    }
                html += "\n</table>";
                break;
            default:
                break;
        }

        // loadContent replaces the whole page, so the previous question's content never lingers.
        htmlWebView.getEngine().loadContent(html);
    }

    /**
     * Updates UI elements when there are changes from the Polling Service about the current question state
     * @param message PollingMessage from Polling Service
     */
    private void stateChanged(PollingMessage message) {
        // Only PRESENTATION_POLLING carries a question. The cast relies on that type always
        // arriving as an OpenPollingMessage, the same cast PollingService makes. Every other type,
        // including the POLLING_CLOSED sent by disconnect, shows the closed state.
        if (message.getType() == MessageType.PRESENTATION_POLLING) {
            QuestionModel question = ((OpenPollingMessage)message).getQuestion();
            // Matches the service clearing its response lookup for each new question.
            responsesReceivedModel.setValue(0);
            switch(question.getType()) {
                case MULTIPLE_CHOICE:
                    pollingStatus.setText(translationService.getTranslation("multiple.choice") + " - " + translationService.getTranslation("open"));
                    pollingRectangle.setBackground(greenBackground);
                    buildHtml(question);
                    break;
                case TEXT:
                    // Text questions are labelled numeric or free text according to their response
                    // type.
                    if(question.getResponseType() == ResponseType.NUMERIC) {
                        pollingStatus.setText(translationService.getTranslation("numeric.response") + " - " + translationService.getTranslation("open"));
                    } else {
                        pollingStatus.setText(translationService.getTranslation("text.response") + " - " + translationService.getTranslation("open"));
                    }
                    pollingRectangle.setBackground(greenBackground);
                    buildHtml(question);
                    break;
                // An unsupported question still counts as open (green), but the page is blanked
                // because no HTML is built for it.
                case UNKNOWN:
                    pollingStatus.setText(translationService.getTranslation("unsupported.question") + " - " + translationService.getTranslation("open"));
                    pollingRectangle.setBackground(greenBackground);
                    htmlWebView.getEngine().loadContent("");
                    break;
                // Any other question type is treated like a closed poll.
                default:
                    pollingStatus.setText(translationService.getTranslation("closed"));
                    pollingRectangle.setBackground(redBackground);
                    htmlWebView.getEngine().loadContent("");
                    break;
            }
        } else {
            pollingStatus.setText(translationService.getTranslation("closed"));
            pollingRectangle.setBackground(redBackground);
            htmlWebView.getEngine().loadContent("");
        }
    }

    /**
     * Displays a dialog when the 'Disconnect' button is clicked giving the user the option to
     * 'Cancel' or 'Disconnect'.
     *
     * @param event Event that triggered this method.
     */
    @FXML
    private void disconnectButtonClicked(ActionEvent event) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(translationService.getTranslation("disconnect"));
        alert.setHeaderText(null);
        alert.setContentText(translationService.getTranslation("disconnect.confirmation"));

        DialogPane dialogPane = alert.getDialogPane();
        // Requires /css/myDialogs.css on the classpath. getResource returns null when the file is
        // absent, and toExternalForm would then throw.
        dialogPane.getStylesheets().add(this.getClass().getResource("/css/myDialogs.css").toExternalForm());
        dialogPane.getStyleClass().add("myDialog");

        // showAndWait blocks until the dialog is dismissed. Only OK disconnects, so Cancel or
        // closing the dialog leaves the session running.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            // The service then notifies POLLING_CLOSED and a DisconnectMessage, and update turns
            // these into the red closed state.
            pollingService.disconnect();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // update runs on whichever thread notifies, and PollingService notifies some messages from
        // freshly started threads. For that reason every UI change here goes through
        // Platform.runLater.
        if (o instanceof ReceiverManagerService) {
            // Receiver updated
            Platform.runLater(() -> {
                receiverChannelsLabel.setText(receiverService.getChannels());
            });
        } else if (o instanceof PollingService) {
            if (arg instanceof PollingMessage) {
                Platform.runLater(() -> {
                    stateChanged((PollingMessage) arg);
                });
            } else if (arg instanceof ConnectSuccessMessage) {
                Platform.runLater(() -> {
                    ConnectSuccessMessage connectSuccessMessage = (ConnectSuccessMessage) arg;
                    updateConnectionInfo(connectSuccessMessage);
                    // A successful connection or reconnection clears the reconnect overlay.
                    reconnect.setVisible(false);
                });
            } else if (arg instanceof ReconnectMessage) {
                Platform.runLater(() -> {
                    reconnect.setVisible(true);
                });
            } else if (arg instanceof ResponseModel) {
                Platform.runLater(() -> {
                    // Reads the service's count at run time rather than using arg. Several queued
                    // updates therefore all settle on the latest total.
                    responsesReceivedModel.setValue(pollingService.getResponseCount());
                });
            }
        }
    }

    /**
     * IP hosts show the server with the port taken from additionalInfo. Web hosts show
     * additionalInfo as the domain and hide the port. Any other host type leaves the labels
     * unchanged.
     */
    private void updateConnectionInfo(ConnectSuccessMessage connectSuccessMessage) {
        if (connectSuccessMessage.getPollingHostType() == PollingHostType.IP) {
            domainLabel.setText(connectSuccessMessage.getServer());
            portLabel.setVisible(true);
            portValueLabel.setText(connectSuccessMessage.getAdditionalInfo());
        } else if (connectSuccessMessage.getPollingHostType() == PollingHostType.WEB) {
            domainLabel.setText(connectSuccessMessage.getAdditionalInfo());
            portLabel.setVisible(false);
            portValueLabel.setText("");
        }
    }
}
