package app.network;

import android.os.Parcel;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.widget.m_2;
import androidx.fragment.app.e0_2;

import api.ApiDescriptor;

import binder.BaseBinderProxy;
import binder.ParcelWriter;

import box.BoxQuirk;
import box.BoxWidthReader;

import event.bus.EventBroadcaster;
import event.bus.ThreadedListener;
import bus.Topic;

import cache.ContextCacheProvider;

import channels.MessageChannel;

import collection.IndexedMap;
import collection.MapViews;

import config.TailorConfig;

import app.controller.UpgradeFeature;

import debug.DebugLog;

import engine.UpgradeEngine;

import format.ImageUtils;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import util.matrix.ByteMatrix;

import messaging.MessageSender;

import packets.UpgradeMessage;

import pairs.Pair2;

import plugin.ResultCallback;
import gaia.plugin.Worker;

import app.elneria.QtilManager;

import quirks.DeviceQuirk;
import quirks.QuirkRegistry;

import remote.RemoteCall;

import service.BaseServiceClient;
import service.ServiceParcelable;

import app.codec2.ByteUtils;
import shared.UpgradeFlags;

import status.BoxHeightWriter;
import status.StepType;
import status.UpgradeState;

import tasks.TaskSource;

import telemetry.TelemetryClient;
import telemetry.TelemetryServiceClient;
import telemetry.TelemetryServiceProxy;

import upgrade.UpgradeEndReason;
import upgrade.UpgradeMessageException;

import upgrade2.RequestType;
import upgrade2.UploadManager;
import upgrade2.UploadTransport;

import app.vendor.Vendor;

/**
 * Holds one backing object in target. Kind records which constructor built it and chooses the
 * branch taken by clear. Each method casts target to the type it needs, so only methods matching
 * the backing object may be called.
 */
public final class ObjectBridge implements RemoteCall {
    public final int kind;
    public Object target;

    public ObjectBridge(int kind, int extra) {
        this.kind = kind;
    }

    public static String cacheFileName(String url, FileExtension extension, boolean isTemp) {
        StringBuilder sb = new StringBuilder("lottie_cache_");
        sb.append(url.replaceAll("\\W+", ""));
        sb.append(isTemp ? extension.tempExtension() : extension.extension);
        return sb.toString();
    }

    public static boolean isDtmfKey(int codePoint) {
        // Accepts ASCII '0'..'9' (48..57), '#' (35) and '*' (42). Everything else is rejected.
        if (48 > codePoint || codePoint >= 58) {
            return codePoint == 35 || codePoint == 42;
        }
        return true;
    }

    public final byte readByte() throws Exception {
        InputStream inputStream = (InputStream) this.target;
        int read = inputStream.read();
        if (read != -1) {
            return (byte) read;
        }
        // End of stream is reported as an exception, never as a sentinel byte.
        throw new Exception("read_end_of_stream");
    }

    @Override // remote.RemoteCall
    public final void transact(ApiDescriptor.Connection connection, Object result) {
        try {
            ServiceParcelable serviceParcelable = (ServiceParcelable) this.target;
            BaseServiceClient serviceClient = (TelemetryServiceClient) connection;
            TaskSource taskSource = (TaskSource) result;
            ApiDescriptor api = TelemetryClient.API;
            BaseBinderProxy remoteInstance = (TelemetryServiceProxy) serviceClient.getService();
            Parcel parcel = Parcel.obtain();
            parcel.writeInterfaceToken(remoteInstance.descriptor);
            ParcelWriter.writeParcelable(parcel, serviceParcelable);
            try {
                // Flag 1 makes this a one-way binder call, so no reply parcel is passed. The data
                // parcel is recycled even if transact throws.
                remoteInstance.remote.transact(1, parcel, null, 1);
            } finally {
                parcel.recycle();
            }
            taskSource.task.setResult(null);
        } catch (Throwable thrown) {
            // Rethrows any failure, including checked RemoteException, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public final byte[] readBytes(int length) throws Exception {
        byte[] bytes = new byte[length];
        // Succeeds only when a single read call fills the whole array. Fewer bytes than requested
        // throws.
        if (length == ((InputStream) this.target).read(bytes)) {
            return bytes;
        }
        throw new Exception("read_bytes_fail");
    }

    public final short readInt16() throws Exception {
        byte[] bytes = new byte[2];
        if (2 == ((InputStream) this.target).read(bytes)) {
            ByteBuffer wrap = ByteBuffer.wrap(bytes);
            // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            return wrap.getShort();
        }
        throw new Exception("read_int16_fail");
    }

    public final int readInt32() throws Exception {
        byte[] bytes = new byte[4];
        if (4 == ((InputStream) this.target).read(bytes)) {
            ByteBuffer wrap = ByteBuffer.wrap(bytes);
            // Little-endian: bytes 0x01, 0x00, 0x00, 0x00 give 1.
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            return wrap.getInt();
        }
        throw new Exception("read_int32_fail");
    }

    public final boolean isStreamAtEnd() throws IOException {
        // Relies on available(), which reports bytes readable without blocking, as the end test.
        return ((InputStream) this.target).available() == 0;
    }

    public final boolean isEmojiCodePoint(int codePoint) {
        return ((FlutterJNI) this.target).isCodePointEmoji(codePoint);
    }

    public final boolean isVariantSelectorCodePoint(int codePoint) {
        return ((FlutterJNI) this.target).isCodePointVariantSelector(codePoint);
    }

    public final void handleAction(RequestType requestType, ResultCallback callback) {
        UploadManager uploadManager = (UploadManager) this.target;
        // Requests are ignored entirely while the upload manager is not connected.
        if (uploadManager.isConnected()) {
            int ordinal = requestType.ordinal();
            TailorConfig tailorConfig = uploadManager.stateMachine;
            switch (ordinal) {
                // Clears every upgrade flag before moving to END, then publishes a final END step
                // at 100% progress so listeners see completion.
                case 0: {
                    uploadManager.reset();
                    UpgradeFlags flags = ((UpgradeEngine) tailorConfig.delegate).flags;
                    boolean upgrading = flags.isUpgrading();
                    ((AtomicBoolean) flags.upgrading).compareAndSet(upgrading, false);
                    ((AtomicBoolean) flags.running).set(false);
                    ((AtomicBoolean) flags.paused).set(false);
                    ((AtomicInteger) flags.offset).set(0);
                    ((AtomicBoolean) flags.loggingEnabled).set(false);
                    ((AtomicBoolean) flags.resuming).set(false);
                    UpgradeState endState = UpgradeState.END;
                    uploadManager.setState(endState);
                    e0_2 callbackWrapper = new e0_2(callback);
                    UpgradeFeature upgradeFeature = uploadManager.eventBus;
                    upgradeFeature.addListener(new androidx.camera.lifecycle.b_2(25, callbackWrapper));
                    upgradeFeature.publish(new BoxHeightWriter(StepType.END, endState, 100.0d, null, null));
                    break;
                }
                case 1:
                    uploadManager.fail(new e0_2(callback));
                    break;
                case 2:
                    ((AtomicBoolean) ((UpgradeEngine) tailorConfig.delegate).readiness.flag).compareAndSet(true, false);
                    break;
                default:
                    break;
            }
            uploadManager.fail(new e0_2(callback));
        }
    }

    public final void setListener(UploadTransport uploadTransport) {
        UploadManager uploadManager = (UploadManager) this.target;
        uploadManager.transport = uploadTransport;
        if (uploadManager.isConnected()) {
            // The state moves to INITIALISATION only when already connected. The transport is
            // stored either way.
            uploadManager.setState(UpgradeState.INITIALISATION);
        }
        UpgradeEngine upgradeEngine = (UpgradeEngine) uploadManager.stateMachine.delegate;
        boolean upgrading = upgradeEngine.flags.isUpgrading();
        // compareAndSet makes only the first false-to-true transition count. onReady fires once
        // per readiness cycle, and only while an upgrade is in progress.
        if (((AtomicBoolean) upgradeEngine.readiness.flag).compareAndSet(false, true) && upgrading) {
            UploadTransport currentTransport = ((UploadManager.StateListener) upgradeEngine.listener).this$0.transport;
            if (currentTransport != null) {
                currentTransport.onReady();
            }
        }
    }

    public final void abortUpgrade() {
        UploadManager uploadManager = (UploadManager) this.target;
        UpgradeEngine upgradeEngine = (UpgradeEngine) uploadManager.stateMachine.delegate;
        ((AtomicBoolean) upgradeEngine.readiness.flag).compareAndSet(true, false);
        UpgradeFlags flags = upgradeEngine.flags;
        // Finishing with ABORTED happens only if the upgrade was running. Clearing running first
        // stops a repeated abort from finishing twice. Reset always runs.
        if (((AtomicBoolean) flags.running).get()) {
            ((AtomicBoolean) flags.running).set(false);
            upgradeEngine.finish(UpgradeEndReason.ABORTED);
        }
        uploadManager.reset();
    }

    public final void onUpgradeMessage(byte[] data) {
        UpgradeEngine upgradeEngine = (UpgradeEngine) ((UploadManager) this.target).stateMachine.delegate;
        UpgradeFlags flags = upgradeEngine.flags;
        try {
            UpgradeMessage message = new UpgradeMessage(data);
            int opcode = message.opcode;
            // Opcode 8 is handled even when no upgrade is in progress. Any other opcode is then
            // dropped with a warning.
            if (!flags.isUpgrading() && opcode != 8) {
                Log.w("UpgradeManager",
                        "Received upgrade message while application is not upgrading anymore, opcode received: "
                        + ImageUtils.describe(opcode));
            } else {
                DebugLog.log(((AtomicBoolean) flags.loggingEnabled).get(), "received", new Pair<>("message", message));
                upgradeEngine.handleMessage(message);
            }
        } catch (UpgradeMessageException e) {
            // A message that fails to parse is passed to the engine as an error instead of
            // propagating.
            upgradeEngine.reportError(new ByteMatrix(e));
        }
    }

    public final File getNetworkCacheDir() {
        File file = new File(((ContextCacheProvider) (CacheProvider) this.target).context.getCacheDir(), "lottie_network_cache");
        // A plain file at the cache path is removed so the directory can be created in its place.
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public final void register(EventBroadcaster eventBroadcaster) {
        m_2 registry = (m_2) this.target;
        // All registry changes happen under this lock, so the broadcaster and listener lists for a
        // topic stay consistent with each other.
        synchronized (registry.a) {
            Pair2 pair = registry.g(eventBroadcaster.getTopic());
            List list = (List) pair.first;
            // First list holds broadcasters for the topic. Second holds listeners that the new
            // broadcaster must pick up.
            if (list != null) {
                list.add(eventBroadcaster);
            }
            List list2 = (List) pair.second;
            if (list2 != null) {
                Iterator it = list2.iterator();
                while (it.hasNext()) {
                    ThreadedListener threadedListener = (ThreadedListener) it.next();
                    CopyOnWriteArrayList copyOnWriteArrayList = eventBroadcaster.listeners;
                    // The contains check keeps a listener from being attached twice when register
                    // is repeated.
                    if (!copyOnWriteArrayList.contains(threadedListener)) {
                        copyOnWriteArrayList.add(threadedListener);
                    }
                }
            }
        }
    }

    public final void clear() {
        // Each branch assumes target was built by the constructor that sets this kind.
        switch (this.kind) {
            case 13:
                // Workers are stopped before the map is emptied, so none is dropped while still
                // running.
                releaseAll();
                ((ConcurrentHashMap) this.target).clear();
                return;
            case 14: {
                QtilManager qtilManager = (QtilManager) this.target;
                qtilManager.bridge.clear();
                ConcurrentHashMap<Integer, Vendor> vendors = qtilManager.vendors;
                // Every vendor is released before the map is emptied.
                for (Vendor vendor : vendors.values()) {
                    vendor.release();
                }
                vendors.clear();
                return;
            }
            case 15: {
                m_2 registry = (m_2) this.target;
                synchronized (registry.a) {
                    Iterator iterator = ((MapViews.ValuesView) ((IndexedMap) registry.b).values()).iterator();
                    // The only exit is running out of topic entries. Each entry's broadcasters
                    // lose their listeners, and both lists are emptied.
                    while (true) {
                        MapViews.ViewIterator viewIterator = (MapViews.ViewIterator) iterator;
                        if (!viewIterator.hasNext()) {
                            return;
                        }
                        Pair2 pair2 = (Pair2) viewIterator.next();
                        List broadcasters = (List) pair2.first;
                        for (EventBroadcaster eventBroadcaster : (List<EventBroadcaster>) broadcasters) {
                            eventBroadcaster.listeners.clear();
                        }
                        broadcasters.clear();
                        ((List) pair2.second).clear();
                    }
                }
            }
            default: {
                UploadManager uploadManager = (UploadManager) this.target;
                uploadManager.stateMachine.shutdown();
                uploadManager.transport = null;
                uploadManager.pendingRequests.clear();
                return;
            }
        }
    }

    public final void releaseAll() {
        for (Worker worker : (Collection<Worker>) ((ConcurrentHashMap) this.target).values()) {
            worker.stopOnce();
        }
    }

    public final void subscribe(ThreadedListener threadedListener) {
        m_2 registry = (m_2) this.target;
        synchronized (registry.a) {
            Pair2 pair = registry.g(threadedListener.getHost());
            List list = (List) pair.first;
            List list2 = (List) pair.second;
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    EventBroadcaster eventBroadcaster = (EventBroadcaster) it.next();
                    // Attaches the listener to every broadcaster already on its topic. It is also
                    // stored so broadcasters registered later pick it up.
                    CopyOnWriteArrayList copyOnWriteArrayList = eventBroadcaster.listeners;
                    if (!copyOnWriteArrayList.contains(threadedListener)) {
                        copyOnWriteArrayList.add(threadedListener);
                    }
                }
            }
            if (list2 != null && !list2.contains(threadedListener)) {
                list2.add(threadedListener);
            }
        }
    }

    public final void unregister(EventBroadcaster eventBroadcaster) {
        m_2 registry = (m_2) this.target;
        synchronized (registry.a) {
            // Listeners are detached even when the topic is unknown.
            eventBroadcaster.listeners.clear();
            if (!((IndexedMap) registry.b).containsKey(eventBroadcaster.getTopic())) {
                Log.w("PublicationManagerImpl", "[unregister] called with unregistered subscription");
            } else {
                Topic topic = eventBroadcaster.getTopic();
                Pair2 pair2 = (Pair2) ((IndexedMap) registry.b).getOrDefault(topic, null);
                if (pair2 == null) {
                    pair2 = new Pair2<>(new ArrayList<>(), new ArrayList<>());
                    ((IndexedMap) registry.b).put(topic, pair2);
                }
                List list = (List) pair2.first;
                if (list != null) {
                    list.remove(eventBroadcaster);
                }
            }
        }
    }

    public final void unsubscribe(ThreadedListener threadedListener) {
        m_2 registry = (m_2) this.target;
        synchronized (registry.a) {
            // An unknown host is only logged, and nothing is removed.
            if (!((IndexedMap) registry.b).containsKey(threadedListener.getHost())) {
                Log.w("PublicationManagerImpl", "[unsubscribe] called with unregistered subscription");
            } else {
                Pair2 pair = registry.g(threadedListener.getHost());
                List list = (List) pair.first;
                List list2 = (List) pair.second;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((EventBroadcaster) it.next()).listeners.remove(threadedListener);
                    }
                }
                if (list2 != null) {
                    list2.remove(threadedListener);
                }
            }
        }
    }

    public final File writeToCache(String url, InputStream inputStream, FileExtension extension) throws IOException {
        // Data goes to the temp-named cache file. The caller's input stream is closed here whether
        // or not copying succeeds.
        String fileName = cacheFileName(url, extension, true);
        File file = new File(getNetworkCacheDir(), fileName);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Copies in 1024-byte chunks, writing only the bytes each read returned.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
        return file;
    }

    public ObjectBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public ObjectBridge(MessageSender messageSender) {
        this.kind = 19;
        this.target = new MessageChannel<>(messageSender, "flutter/system", ByteUtils.MESSAGE_CODEC, null);
    }

    public ObjectBridge(ObjectBridge uploadTransport) {
        this.kind = 16;
        this.target = new UploadManager(uploadTransport);
    }

    public ObjectBridge(TailorConfig eventBus, ObjectBridge transport) {
        this.kind = 14;
        this.target = new QtilManager(eventBus, transport);
    }

    // Creates the backing object that matches the given kind.
    public ObjectBridge(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                this.target = (BoxQuirk) BoxWidthReader.get(BoxQuirk.class);
                return;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            default:
                this.target = new ArrayDeque();
                return;
            case 4:
                this.target = (DeviceQuirk) QuirkRegistry.get(DeviceQuirk.class);
                return;
            case 13:
                this.target = new ConcurrentHashMap();
                return;
            case 15:
                this.target = new m_2(7);
                return;
        }
    }

    public ObjectBridge(ArrayList arrayList) {
        this.kind = 18;
        this.target = new HashSet(arrayList);
    }

    public ObjectBridge() {
        throw null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
