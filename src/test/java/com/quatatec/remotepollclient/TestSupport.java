package com.quatatec.remotepollclient;

import com.quatatec.remotepollclient.models.ResponseModel;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;

/**
 * Waiting, FX-thread calls and observers for the tests.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Waits up to 20 s for the condition, then fails naming what was awaited. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Runs the call on the FX thread and gives its result. */
    public static <T> T onFx(Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the action on the FX thread and waits for it. */
    public static void onFx(Runnable action) {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    public static ResponseModel response(String deviceId, String... answers) {
        ResponseModel response = new ResponseModel();
        response.setDeviceId(deviceId);
        response.setResponses(List.of(answers));
        return response;
    }

    /** Keeps every argument an Observable notifies with. */
    public static class Recorder implements Observer {
        public final List<Object> args = new CopyOnWriteArrayList<>();

        @Override
        public void update(Observable o, Object arg) {
            args.add(arg == null ? "null" : arg);
        }

        public <T> List<T> of(Class<T> type) {
            return args.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }
}
