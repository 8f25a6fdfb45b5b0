package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stands in for Flutter's embedding API (io.flutter.plugin.common.BinaryMessenger): named channels
 * between the app and the Dart side. In Flutter a message is a ByteBuffer written by a codec; here
 * both ends run in this JVM, so a message is the Java object itself (a MethodCall one way, a reply
 * envelope the other, see MethodChannel).
 */
public interface BinaryMessenger {

    /** Sends a message to the other end's handler of the channel; callback gets its reply. */
    void send(@NonNull String channel, @Nullable Object message, @Nullable BinaryReply callback);

    /** Sets (or with null, clears) the handler of the messages that reach this end on the channel. */
    void setMessageHandler(@NonNull String channel, @Nullable BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(@Nullable Object message, @NonNull BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that no handler answered (Flutter's empty reply). */
        void reply(@Nullable Object reply);
    }
}
