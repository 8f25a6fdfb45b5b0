package io.flutter.embedding.engine.dart;

import android.util.Log;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stands in for Flutter's embedding API (io.flutter.embedding.engine.dart.DartExecutor): the
 * engine's messenger. No Dart code exists here: running an entrypoint only records that it runs,
 * and the Dart side is whoever uses getDartSide(), a messenger of its own. A message that the app
 * sends (a plugin's invokeMethod) reaches the handler set on that channel through getDartSide(); a
 * message sent through getDartSide() reaches the handler that the app set on the channel (a
 * plugin's MethodChannel). A message on a channel with no handler gets a null reply.
 */
public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
            setHandler(dartHandlers, channel, handler);
        }
    };
    private boolean isApplicationRunning = false;

    public void executeDartEntrypoint(@NonNull DartEntrypoint dartEntrypoint, @Nullable List<String> dartEntrypointArgs) {
        if (isApplicationRunning) {
            Log.w(TAG, "Attempted to run a DartExecutor that is already running.");
            return;
        }
        Log.v(TAG, "Executing Dart entrypoint: " + dartEntrypoint);
        isApplicationRunning = true;
    }

    /** The Dart end of the engine's channels (this stand-in's own; Flutter has Dart code there). */
    @NonNull
    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler) {
        setHandler(platformHandlers, channel, handler);
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        AtomicBoolean done = new AtomicBoolean(false);
        BinaryReply reply = result -> {
            // As in Flutter, each message is answered at most once.
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (callback != null) {
                callback.reply(result);
            }
        };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** The Dart function that starts the app, and the bundle that holds it. */
    public static class DartEntrypoint {
        @NonNull
        public final String pathToBundle;
        @NonNull
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(@NonNull String pathToBundle, @NonNull String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** main() of the app's bundle, flutter_assets. */
        @NonNull
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }

        @Override
        @NonNull
        public String toString() {
            return "DartEntrypoint( bundle path: " + pathToBundle + ", function: " + dartEntrypointFunctionName + " )";
        }
    }
}
