/*
 * Checks how UpdateService turns each run of an external update node into the status it sends to
 * its observers. Before each test an executable script from stubs/unclient is copied to the node
 * path that UpdateService reads. The config file beside it sets the answer the node gives for each
 * operation. outcome writes that config, runs one UpdateService call and returns the first
 * argument the call notifies. After each test the node, its config and its log are deleted.
 */
package com.quatatec.remotepollclient.updates;

import static com.quatatec.remotepollclient.TestSupport.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.quatatec.remotepollclient.RemotePollClientApplication;
import com.quatatec.remotepollclient.TestSupport.Recorder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Updates through the update node stand-in, put at the path UpdateService computes.
 */
@SpringBootTest(classes = RemotePollClientApplication.class)
class UpdateServiceTest {

    @Autowired
    private UpdateService updateService;

    private Path node;
    private Path config;

    @BeforeEach
    void installNode() throws Exception {
        // Both paths are read from UpdateService's private fields, so the node and config land
        // exactly where the service will look; the casts require both fields to hold Strings.
        node = Path.of((String) ReflectionTestUtils.getField(updateService, "updateNodePath"));
        config = Path.of((String) ReflectionTestUtils.getField(updateService, "updateNodeConfig"));
        // REPLACE_EXISTING overwrites a node left behind by an earlier failed run, and the
        // executable bit is needed for UpdateService to launch the file.
        Files.copy(Path.of("stubs/unclient"), node, StandardCopyOption.REPLACE_EXISTING);
        node.toFile().setExecutable(true);
    }

    @AfterEach
    void removeNode() throws Exception {
        // deleteIfExists is used because the test deletes the node itself, and the config or log
        // may never have been written.
        Files.deleteIfExists(node);
        Files.deleteIfExists(config);
        Files.deleteIfExists(node.resolveSibling("unclient.log"));
    }

    /** Runs the action with the node reporting what the config says, and gives the notification. */
    private Object outcome(String configText, Runnable action) throws Exception {
        Files.writeString(config, configText);
        Recorder recorder = new Recorder();
        // The recorder is registered before the action runs so an early notification is not
        // missed, and it is removed in finally so recorders do not pile up across calls.
        updateService.addObserver(recorder);
        try {
            action.run();
            await("update node", () -> !recorder.args.isEmpty());
            return recorder.args.get(0);
        } finally {
            updateService.deleteObserver(recorder);
        }
    }

    @Test
    void theNodesExitCodesBecomeTheStatusesTheDialogShows() throws Exception {
        assertThat(outcome("check=0", updateService::checkForUpdates)).isEqualTo(UpdateCheckStatus.NO_UPDATE_AVAILABLE);
        assertThat(outcome("check=1", updateService::checkForUpdates)).isEqualTo(UpdateCheckStatus.UPDATE_AVAILABLE);
        assertThat(outcome("check=100", updateService::checkForUpdates)).isEqualTo(UpdateCheckStatus.ERROR);
        assertThat(outcome("check=1\ndownload=0", updateService::downloadUpdate)).isEqualTo(DownloadStatus.SUCCESS);
        assertThat(outcome("download=3", updateService::downloadUpdate)).isEqualTo(DownloadStatus.ERROR);
        // With an empty config, installUpdate notifies the string "null" rather than a status
        // value.
        assertThat(outcome("", updateService::installUpdate)).isEqualTo("null");
        // The log is read once after all six calls, so it must show that the node was run for
        // check, download and execute.
        assertThat(Files.readString(node.resolveSibling("unclient.log"))).contains("-check", "-download", "-execute");

        // Once the node file is gone, checkForUpdates must still notify, and it reports ERROR.
        Files.delete(node);
        assertThat(outcome("check=0", updateService::checkForUpdates)).isEqualTo(UpdateCheckStatus.ERROR);
    }
}
