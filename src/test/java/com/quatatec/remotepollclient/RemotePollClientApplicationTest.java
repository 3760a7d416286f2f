/*
 * Runs the whole program once through its main method and checks it from the window down, against
 * a local stub of the web polling service. The tests run in a fixed order and share one running
 * application: each one starts from the state the previous one left. Helpers read and change
 * JavaFX nodes only through onFx, on the FX thread. They wait with await rather than fixed sleeps.
 * The last test closes the Spring context, so it has to come last.
 */
package com.quatatec.remotepollclient;

import static com.quatatec.remotepollclient.TestSupport.await;
import static com.quatatec.remotepollclient.TestSupport.onFx;
import static org.assertj.core.api.Assertions.assertThat;

import com.quatatec.remotepollclient.hardwaretest.ResponseData;
import com.quatatec.remotepollclient.polling.PollingService;
import com.quatatec.remotepollclient.receiver.ReceiverManagerService;
import com.quatatec.remotepollclient.settings.SettingKey;
import com.quatatec.remotepollclient.settings.SettingsService;
import com.quatatec.responsecardsdk.Device;
import com.quatatec.responsecardsdk.Response;
import com.quatatec.responsecardsdk.presentation.Presentation;
import com.quatatec.responsecardsdk.receiver.Receiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.WebPollingService;

/**
 * The program started by its main method, with its window under the display, against the web
 * polling service on this machine (port 443, reached through stubs/hosts).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemotePollClientApplicationTest {

    /**
     * Shared by all ordered tests; set once in launch and never replaced.
     */
    private static WebPollingService web;
    private static Stage stage;

    @BeforeAll
    static void launch() throws Exception {
        // Removing the stored region and auto-update choice makes the settings test see the
        // defaults: the first region selected and the auto-update box unchecked.
        Preferences prefs = Preferences.userNodeForPackage(RemotePollClientApplication.class);
        prefs.remove(SettingKey.selectedRegion.toString());
        prefs.remove(SettingKey.autoUpdateCheck.toString());
        String trustStore = "target/test-truststore.p12";
        // The stub gets the trust store path, and the same path and password go into the JVM's SSL
        // properties so the client's HTTPS calls to port 443 accept the stub.
        web = new WebPollingService(443, trustStore);
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", WebPollingService.TRUST_STORE_PASSWORD);
        // The session and an open question exist before the program starts, so the weblaunch join
        // finds a question waiting; the first test expects "Multiple Choice - Open".
        web.startSession("s1");
        web.openQuestion("mc 1 false Launched? | A=1 yes | B=2 no");

        // main does not return while the UI runs, so it gets its own thread. Making that thread a
        // daemon lets the test JVM exit without it.
        Thread main = new Thread(() -> RemotePollClientApplication.main(
                new String[] {"weblaunch", "com-quatatec-remotepoll://polling.clickerhost.example/s1"}));
        main.setDaemon(true);
        main.start();
        // getStage is polled until the window is showing, because main sets it up asynchronously.
        await("main window", () -> RemotePollClientApplication.getStage() != null
                && RemotePollClientApplication.getStage().isShowing());
        stage = RemotePollClientApplication.getStage();
    }

    @AfterAll
    static void stopService() throws Exception {
        web.stop();
    }

    /**
     * Looks beans up in the context the running application built, so tests reach the same service
     * instances the UI uses.
     */
    private static <T> T bean(Class<T> type) {
        return RemotePollClientApplication.getSpringContext().getBean(type);
    }

    /**
     * Scene.lookup returns null when no node has the id, which the connect-view wait relies on;
     * the cast is unchecked, so a wrong target type fails only where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(String id) {
        return (T) onFx(() -> stage.getScene().lookup("#" + id));
    }

    private static String text(String id) {
        return onFx(() -> ((Label) stage.getScene().lookup("#" + id)).getText());
    }

    /** The rows of the hardware test table, as "device=response". */
    private static List<String> rows(TableView<ResponseData> table) {
        // Reads the items on the FX thread and formats each row as device=response, so a whole
        // table can be compared to a list such as ["D1=1", "D2=3"].
        return onFx(() -> table.getItems().stream().map(row -> row.getDeviceId() + "=" + row.getResponse())
                .collect(Collectors.toList()));
    }

    /** The dialog pane of the first other window showing one. */
    private static DialogPane dialog() throws InterruptedException {
        // Waits first, because the dialog is opened by a runLater call and appears some time after
        // the click.
        await("dialog", () -> Window.getWindows().stream().anyMatch(RemotePollClientApplicationTest::isDialog));
        return onFx(() -> (DialogPane) Window.getWindows().stream().filter(RemotePollClientApplicationTest::isDialog)
                .findFirst().get().getScene().getRoot());
    }

    private static boolean isDialog(Window window) {
        // Leaves out the main stage and hidden windows, so only a dialog that is actually showing
        // counts.
        return window != stage && window.isShowing() && window.getScene().getRoot() instanceof DialogPane;
    }

    /** Clicks a button that opens a dialog: the click returns when the dialog closes. */
    private static void clickLater(ButtonBase button) {
        // Firing with runLater leaves the test thread free to find and answer the dialog; onFx
        // would block until the dialog closed.
        Platform.runLater(button::fire);
    }

    @Test
    @Order(1)
    void startsWithItsWindowAndJoinsTheLaunchedSession() throws Exception {
        // The window title and its three tabs show that the full UI was built.
        assertThat(stage.getTitle()).isEqualTo("RemotePoll");
        TabPane tabs = onFx(() -> (TabPane) stage.getScene().getRoot());
        assertThat(onFx(() -> tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList())))
                .containsExactly("Polling", "Settings", "Hardware Test");

        // Being connected and showing the open question proves the weblaunch argument was
        // followed. The "s1" label is the last path segment of the launch URI.
        await("launched session shown", () -> bean(PollingService.class).isConnected());
        await("open question", () -> "Multiple Choice - Open".equals(text("pollingStatus")));
        assertThat(text("domainLabel")).isEqualTo("s1");
        // The Hardware Test tab is disabled while a polling session is connected.
        assertThat(onFx(() -> tabs.getTabs().get(2).isDisable())).isTrue();
    }

    @Test
    @Order(2)
    void closingTheWindowWhileConnectedAsksAndTheDisconnectButtonAsksToo() throws Exception {
        // The close request goes through runLater because its handler asks a modal question.
        // Sending it from onFx would wait for the answer that this thread has to give.
        Platform.runLater(() -> Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        DialogPane closeQuestion = dialog();
        onFx(() -> {
            ((Button) closeQuestion.lookupButton(ButtonType.CANCEL)).fire();
        });
        // Cancel must leave the window open while still connected.
        assertThat(stage.isShowing()).isTrue();

        // The disconnect button shows its confirmation through showAndWait, so it is clicked with
        // clickLater. OK is then fired directly, since firing OK only closes the dialog.
        clickLater(node("disconnect"));
        DialogPane disconnectQuestion = dialog();
        assertThat(disconnectQuestion.getContentText()).isEqualTo("Are you sure you want to disconnect?");
        onFx(() -> {
            ((Button) disconnectQuestion.lookupButton(ButtonType.OK)).fire();
        });
        // After disconnecting, the connect view replaces the polling view and the stub sees the
        // participant leave; later tests start from here.
        await("connect view", () -> node("connectButton") != null);
        await("left the session", () -> web.getParticipantCount() == 0);
    }

    @Test
    @Order(3)
    void theConnectViewValidatesWhatIsTyped() throws Exception {
        TextField domain = node("domainText");
        TextField port = node("portText");
        TextField sessionId = node("sessionIdText");
        Button connect = node("connectButton");
        Button webConnect = node("webConnectButton");

        onFx(() -> {
            domain.setText("127.0.0.1");
            port.setText("80");
        });
        // Port 80 is rejected because the allowed range starts at 1024; the error also disables
        // Connect.
        assertThat(text("errorLabel")).contains("The port must be a number from 1024 to 65535.");
        assertThat(connect.isDisable()).isTrue();

        onFx(() -> {
            port.setText("50a00");
        });
        // Typing "50a00" keeps only the digits and gives 5000, which is in range, so the error
        // clears.
        assertThat(port.getText()).isEqualTo("5000");
        assertThat(text("errorLabel")).isEmpty();
        assertThat(connect.isDisable()).isFalse();

        onFx(() -> {
            domain.setText("not a domain!");
        });
        assertThat(text("errorLabel")).contains("The domain or IP address is not valid.");
        onFx(() -> {
            domain.setText("");
            sessionId.setText("");
        });
        // Empty fields show no error but still disable both connect buttons; a session id alone is
        // enough to enable the web connect button.
        assertThat(text("errorLabel")).isEmpty();
        assertThat(connect.isDisable()).isTrue();
        assertThat(webConnect.isDisable()).isTrue();
        onFx(() -> {
            sessionId.setText("s1");
        });
        assertThat(webConnect.isDisable()).isFalse();
    }

    @Test
    @Order(4)
    void settingsShowTheRegionsReceiversAndVersionAndSaveChoices() throws Exception {
        SettingsService settings = bean(SettingsService.class);
        ComboBox<Object> regions = node("regionCombo");
        // Regions load from the stub asynchronously; two entries arrive, and with no saved choice
        // the first, North America, is selected.
        await("regions", () -> regions.getItems().size() == 2);
        assertThat(onFx(() -> regions.getValue().toString())).isEqualTo("North America");
        onFx(() -> {
            regions.getSelectionModel().select(1);
        });
        // Choosing a region in the combo is saved to the settings service at once, with no save
        // button.
        assertThat(settings.getCurrentRegion().getDisplayName()).isEqualTo("Europe");

        Receiver receiver = new Receiver("R7", "4.2");
        // Calling the listener directly stands in for plugged-in hardware. The first receiver
        // fills slot 1, and slot 5 stays empty.
        bean(ReceiverManagerService.class).receiverAdded(receiver);
        await("receiver slot", () -> "Receiver R7 (firmware 4.2)".equals(text("slot1Label")));
        assertThat(text("slot5Label")).isEqualTo("No receiver");
        ComboBox<String> channel = node("channel1Combo");
        ComboBox<String> lastChannel = node("channel5Combo");
        // Each slot's channel list holds the strings "1" to "72", so the fifth combo is checked
        // even though it has no receiver.
        assertThat(lastChannel.getItems()).hasSize(72).startsWith("1").endsWith("72");
        onFx(() -> {
            channel.setValue("33");
        });
        // Choosing "33" stores it as the default for slot index 0 and also sets it on the receiver
        // in that slot.
        assertThat(settings.getDefaultChannel(0)).isEqualTo(33);
        assertThat(receiver.getChannel()).isEqualTo(33);

        CheckBox autoUpdate = node("autoUpdateCheckBox");
        onFx(() -> {
            autoUpdate.fire();
        });
        // The box starts unchecked because launch cleared the saved value; two clicks show it
        // writes true and then false.
        assertThat(settings.getAutoUpdateCheck()).isTrue();
        onFx(() -> {
            autoUpdate.fire();
        });
        assertThat(settings.getAutoUpdateCheck()).isFalse();
        // The version label has the form v plus three dot-separated numbers.
        assertThat(text("versionLabel")).matches("v\\d+\\.\\d+\\.\\d+");
    }

    @Test
    @Order(5)
    void checkForUpdatesOpensTheUpdateDialog() throws Exception {
        // Puts a stub update client and its config in the working directory for the update check
        // to run; the finally block removes them and the log the stub writes.
        Path node = Path.of(System.getProperty("user.dir") + "\\unclient.exe");
        Path config = Path.of(System.getProperty("user.dir") + "\\unclient.cfg");
        Files.copy(Path.of("stubs/unclient"), node, StandardCopyOption.REPLACE_EXISTING);
        node.toFile().setExecutable(true);
        Files.writeString(config, "check=1");
        try {
            // The button is found by style classes because it has no id; the first button under
            // the settings pane is taken to be Check for updates.
            Button checkForUpdates = onFx(() -> (Button) stage.getScene().lookup(".settings .button"));
            clickLater(checkForUpdates);
            // Any second window is taken to be the update dialog; the test then waits for the
            // stub's result to say a new version is available.
            await("update dialog", () -> Window.getWindows().size() > 1);
            Stage updates = onFx(() -> (Stage) Window.getWindows().stream().filter(window -> window != stage).findFirst().get());
            await("new version", () -> onFx(() -> ((Label) updates.getScene().lookup("#line1Text")).getText())
                    .equals("A new version is available."));
            assertThat(onFx(() -> updates.getScene().lookup("#updateButton").isVisible())).isTrue();
            onFx(() -> {
                ((Button) updates.getScene().lookup("#cancelButton")).fire();
                return null;
            });
            // Cancel closes the update dialog without updating.
            assertThat(updates.isShowing()).isFalse();
        } finally {
            Files.deleteIfExists(node);
            Files.deleteIfExists(config);
            Files.deleteIfExists(node.resolveSibling("unclient.log"));
        }
    }

    @Test
    @Order(6)
    void theHardwareTestTabShowsOneRowPerCard() throws Exception {
        TabPane tabs = onFx(() -> (TabPane) stage.getScene().getRoot());
        ReceiverManagerService receivers = bean(ReceiverManagerService.class);
        onFx(() -> {
            // Selecting the Hardware Test tab starts a presentation on the cards, read here
            // through the service's private presentation field.
            tabs.getSelectionModel().select(2);
        });
        await("hardware test question on the cards", () -> ((Presentation) ReflectionTestUtils.getField(receivers,
                "presentation")).isStarted());
        TableView<ResponseData> table = node("responseTableView");
        // Each letter answer is shown as its position: A as 1, C as 3, B as 2.
        receivers.responseReceivedEvent(new Response(new Device("D1", null), "A"));
        await("first card", () -> rows(table).equals(List.of("D1=1")));
        receivers.responseReceivedEvent(new Response(new Device("D2", null), "C"));
        await("second card", () -> rows(table).equals(List.of("D1=1", "D2=3")));
        receivers.responseReceivedEvent(new Response(new Device("D1", null), "B"));
        // A second answer from D1 replaces its row instead of adding one, so the table keeps one
        // row per card and the count label reads 2.
        await("one row per card", () -> rows(table).equals(List.of("D1=2", "D2=3")));
        assertThat(onFx(() -> ((Label) stage.getScene().lookup(".hardwaretest #responsesReceivedLabel")).getText()))
                .isEqualTo("2");

        onFx(() -> {
            tabs.getSelectionModel().select(0);
        });
        // Going back to the Polling tab must leave the client disconnected, with the polling state
        // id below 30000.
        await("disconnected", () -> !bean(PollingService.class).isConnected()
                && bean(PollingService.class).getCurrentState().getId() < 30000);
    }

    @Test
    @Order(7)
    void analyticsGoToTheSelectedRegionAtExit() throws Exception {
        // Closing the context triggers the analytics upload. The stub records exactly one, and it
        // holds both the software and the connection tables.
        RemotePollClientApplication.getSpringContext().close();
        assertThat(web.getAnalytics()).hasSize(1);
        assertThat(web.getAnalytics().get(0)).contains("\"table_name\":\"software\"", "\"table_name\":\"connection\"",
                "\"direct_ip\":false");
    }
}
