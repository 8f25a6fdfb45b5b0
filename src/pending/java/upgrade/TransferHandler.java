/*
 * Default methods that drive a file upgrade through the UploadManager held as getClient().target.
 * processFile obtains the file bytes and an MD5 digest, applies the request's chunk size and
 * flags, and places copies in the TransferSession's shared buffer. When no bytes are available, it
 * reports a file error and aborts. handleTransferEvent answers a device prompt: it maps the event
 * to a phase, checks the user's action against that phase, and then sends the matching command,
 * changes the stage or ends the session.
 */
package upgrade;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.camera.lifecycle.b_2;
import androidx.fragment.app.e0_2;

import app.network.ObjectBridge;

import command.CommandMessage;

import errors.UpgradeError;

import event.bus.EventBroadcaster;

import events.EventSink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import phases.EndReason;
import phases.PhaseEvent;
import phases.SharedBuffer;
import phases.Stage;
import phases.UserAction;

import protocol.ProtocolInfo;

import session.TransferSession;

import state.SessionFlags;

import transfer.ErrorCode;
import transfer.TransferEvent;
import transfer.TransferEventType;
import transfer.TransferRequest;
import transfer.TransferStage;
import transfer.TransferStatus;

import upgrade2.UploadManager;
import upgrade2.UploadManager.Notifier;
import upgrade2.UploadSettings;
import upgrade2.UploadTransport;

public interface TransferHandler {
	ObjectBridge getClient();

	default void processFile(Context context, TransferRequest request) {
		UploadManager uploadManager = (UploadManager) getClient().target;
		uploadManager.getClass();
		Uri requestUri = request.uri;
		if (requestUri != null) {
			requestUri.getLastPathSegment();
		}
		// While the manager reports a connection, the request is ignored and no event is raised.
		if (uploadManager.isConnected()) {
			return;
		}
		// Bytes supplied in the request take precedence, and the uri is read only when they are
		// absent.
		byte[] fileBytes = request.data;
		if (fileBytes == null) {
			// No bytes were supplied, so read the file behind the uri.
			Uri uri = request.uri;
			try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
				if (inputStream == null) {
					Log.w("BytesUtils", "[getBytesFromUri] inputStream is null for uri=" + uri);
				} else {
					// The file is read in 1 KB chunks until read returns 0 or -1. An IOException
					// discards any partial data by leaving fileBytes null.
					byte[] chunk = new byte[1024];
					try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
						int read;
						while ((read = inputStream.read(chunk)) > 0) {
							outputStream.write(chunk, 0, read);
						}
						fileBytes = outputStream.toByteArray();
					}
				}
			} catch (IOException e) {
				Log.w("BytesUtils", "[getBytesFromUri] exception occurred for uri=" + uri + "\n" + e.getMessage());
				fileBytes = null;
			}
		}
		byte[] fileChecksum;
		try {
			// A digest is produced even for null bytes, in which case it covers empty input. If
			// MD5 is unavailable, an empty digest is used.
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			if (fileBytes != null) {
				messageDigest.update(fileBytes);
			}
			fileChecksum = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			fileChecksum = new byte[0];
		}
		// Missing or empty bytes end the transfer. A FILE_ERROR event is dispatched, the state
		// becomes ABORTED, and an END event at 100 percent with reason ABORTED is queued.
		if (fileBytes == null || fileBytes.length == 0) {
			EventBroadcaster eventBroadcaster = uploadManager.eventBus;
			e0_2 fileError = new e0_2(ErrorCode.FILE_ERROR);
			eventBroadcaster.getClass();
			eventBroadcaster.dispatch(new b_2(25, fileError));
			TransferStage transferStage = TransferStage.ABORTED;
			uploadManager.setState(transferStage);
			EventSink eventSink = uploadManager.eventBus;
			eventSink.queueUpgrade(new TransferEvent(TransferStatus.END, transferStage, 100.0d, null, EndReason.ABORTED));
			return;
		}
		int chunkSize = request.chunkSize;
		// A zero or negative chunk size falls back to the manager's default counter value.
		if (chunkSize <= 0) {
			chunkSize = ((AtomicInteger) uploadManager.counters.defaultChunkSize).get();
		}
		UploadSettings uploadSettings = uploadManager.settings;
		uploadSettings.chunkSize = chunkSize;
		uploadSettings.paused = request.paused;
		uploadSettings.cancelled = request.cancelled;
		uploadSettings.ready = request.ready;
		UploadManager.setEnabled(uploadSettings.paused);
		uploadManager.updateChunkSize();
		uploadManager.setState(TransferStage.INITIALISATION);
		TransferSession transferSession = (TransferSession) uploadManager.stateMachine.session;
		transferSession.getClass();
		// compareAndSet checks and claims the running flag in one step, so only one transfer loads
		// its data. A call made while the flag is set reports error 5 and leaves the buffer
		// unchanged.
		if (fileBytes.length == 0) {
			((Notifier) transferSession.listener).report(new UpgradeError(6));
		} else if (!((AtomicBoolean) transferSession.flags.running).compareAndSet(false, true)) {
			((Notifier) transferSession.listener).report(new UpgradeError(5));
		} else {
			if (fileChecksum == null) {
				fileChecksum = new byte[0];
			} else {
				// The digest and data are stored as copies, so later changes to the request's
				// arrays do not reach the session.
				fileChecksum = Arrays.copyOf(fileChecksum, fileChecksum.length);
			}
			SharedBuffer buffer = transferSession.buffer;
			byte[] data = Arrays.copyOf(fileBytes, fileBytes.length);
			// Data and digest are set under the buffer's lock, so a reader holding that lock sees
			// both from the same file.
			synchronized (buffer) {
				buffer.data = data;
				buffer.digest = fileChecksum;
			}
			UploadTransport uploadTransport = ((Notifier) transferSession.listener).manager.transport;
			if (uploadTransport != null) {
				uploadTransport.abort();
			}
		}
	}

	default void handleTransferEvent(TransferEventType eventType, UserAction userAction) {
		TransferSession transferSession = (TransferSession) ((UploadManager) getClient().target).stateMachine.session;
		ProtocolInfo protocolInfo = transferSession.info;
		// Events are ignored until the protocol's started flag is set.
		if (((AtomicBoolean) protocolInfo.started).get()) {
			PhaseEvent phaseEvent;
			switch (eventType) {
				case TRANSFER_COMPLETE:
					phaseEvent = PhaseEvent.TRANSFER_COMPLETE;
					break;
				case IN_PROGRESS:
					phaseEvent = PhaseEvent.IN_PROGRESS;
					break;
				case BATTERY_LOW_ON_DEVICE:
					phaseEvent = PhaseEvent.BATTERY_LOW_ON_DEVICE;
					break;
				case WARNING_FILE_IS_DIFFERENT:
					phaseEvent = PhaseEvent.WARNING_FILE_IS_DIFFERENT;
					break;
				case COMMIT:
					phaseEvent = PhaseEvent.COMMIT;
					break;
				default:
					phaseEvent = null;
					break;
			}
			// An action that is not allowed for this phase, given the forced flag, reports error 8
			// and resets the session without sending anything.
			if (!Arrays.asList(TransferSession.allowedActions(phaseEvent, ((AtomicBoolean) protocolInfo.forced).get())).contains(userAction)) {
				((Notifier) transferSession.listener).report(new UpgradeError(8));
				transferSession.reset();
				return;
			}
			SessionFlags flags = transferSession.flags;
			switch (phaseEvent.ordinal()) {
				// In the first three cases, ABORT first notifies the listener and sets the aborted
				// flag. The action's byte value is then still sent as a one-byte payload.
				case 0: {
					if (userAction == UserAction.ABORT) {
						((Notifier) transferSession.listener).abort();
						((AtomicBoolean) flags.aborted).set(true);
					}
					byte[] payload = new byte[1];
					// Protocol versions below 4 get an interactive commit instead of a silent one
					// before encoding. For example, v3 with SILENT_COMMIT sends
					// INTERACTIVE_COMMIT's value.
					if (userAction == UserAction.SILENT_COMMIT) {
						AtomicInteger protocolVersion = (AtomicInteger) protocolInfo.protocolVersion;
						if (protocolVersion.get() < 4) {
							Log.w("UpgradeManager", String.format("[sendTransferCompleteRes] Unsupported action(%1$s) for protocol v%2$d. Using interactive commit instead.", userAction, protocolVersion.get()));
							userAction = UserAction.INTERACTIVE_COMMIT;
						}
					}
					payload[0] = (byte) userAction.getValue();
					transferSession.send(new CommandMessage(12, payload), null);
					break;
				}
				case 1: {
					if (userAction == UserAction.ABORT) {
						((Notifier) transferSession.listener).abort();
						((AtomicBoolean) flags.aborted).set(true);
					}
					byte[] payload = {(byte) userAction.getValue()};
					transferSession.send(new CommandMessage(16, payload), null);
					// Once command 16 has been sent, the session moves to the POST_COMMIT stage.
					transferSession.setStage(Stage.POST_COMMIT);
					break;
				}
				case 2: {
					if (userAction == UserAction.ABORT) {
						((Notifier) transferSession.listener).abort();
						((AtomicBoolean) flags.aborted).set(true);
					}
					byte[] payload = {(byte) userAction.getValue()};
					transferSession.send(new CommandMessage(14, payload), null);
					break;
				}
				// CONFIRM continues through confirm(), and any other allowed action resets the
				// session.
				case 4:
					if (userAction == UserAction.CONFIRM) {
						transferSession.confirm();
						break;
					}
					transferSession.reset();
					break;
				case 3:
					// The confirmed flag records the choice. Confirming sends command 7 with no
					// payload, and declining ends the session with
					// UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID.
					boolean confirm = userAction == UserAction.CONFIRM;
					((AtomicBoolean) flags.confirmed).set(confirm);
					if (confirm) {
						transferSession.send(new CommandMessage(7), null);
						break;
					}
					transferSession.finish(EndReason.UPGRADE_IN_PROGRESS_WITH_DIFFERENT_ID);
					break;
				default:
					break;
			}
		}
	}
}
