/*
 * Manages one Bluetooth LE GATT connection to the device whose address arrives in the
 * BleConnection given to open(). Each GATT operation is wrapped as a GattTask, queued in taskQueue
 * and run one at a time by runNextTask2 and execTask under the shared ReentrantLock, with a Timer
 * that fails the task if no callback arrives in time. The BluetoothGattCallback methods move the
 * queue on by posting runNextTask2 to the main-thread handler once the matching task completes, or
 * call retryOrAbort on an error status and close the GATT when retries run out. The expected order
 * is open() (CONNECT), then initialize() once connected, which queues service discovery, an
 * optional priority request, an MTU request in LE mode and TX/RX setup that turns on notifications
 * for the rx characteristic. Separately, startCheckConnectable runs a legacy LE scan, plus LE
 * Audio profile polling on Android 13 and later, and reports the target to the registered
 * listeners as connectable after a delay.
 */
package lorvevel.gatt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.lorvevel.liblogger.LorvevelLogger;

import bytes.ByteUtil;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.ServiceUuids;
import lorvevel.listeners.AncLogHelper;
import lorvevel.physical.PhysicalLink;
import operation.GattOp;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class GattClient extends PhysicalLink {
	/**
	 * Replaced in open() by "LorvevelGATT_" plus the device address, so later log lines name the
	 * peer.
	 */
	public String TAG = "LorvevelGATT";

	/**
	 * Set by open(). Every GATT callback compares the event's device address with link.address and
	 * ignores events from any other device.
	 */
	public BleConnection link;

	public BluetoothAdapter adapter;

	/**
	 * Written only by onConnectionStateChange: true on a connected report, false on a disconnect
	 * or an error status. write, initialize and the do* methods refuse to act while it is false.
	 */
	public volatile boolean connected;
	/**
	 * Lets setScanning act only on a real change of state. It is set before the deferred scan
	 * start runs, and onScanFailed clears it.
	 */
	public volatile boolean scanning;

	/**
	 * Replaced by doConnect and set to null by closeGatt. Tasks capture the value current when
	 * they are enqueued.
	 */
	public BluetoothGatt gatt;

	/**
	 * Guards the queue, currentTask and the task timer. Each user tries once without waiting, then
	 * waits up to 5 s; if both attempts fail, the guarded work is skipped and nothing is reported.
	 * Because the lock is reentrant, runNextTask2 and closeGatt can take it again when they are
	 * called from enqueueTask or TaskTimeoutTask, which already hold it.
	 */
	public final ReentrantLock lock;

	/**
	 * Callbacks post runNextTask2 here, so the next task starts on the main thread after the
	 * callback has returned rather than inside it.
	 */
	public final Handler handler;

	public final GattListenerManager listeners;

	/**
	 * FIFO of pending operations. currentTask is the task whose completion callback is awaited;
	 * null means idle, so the next enqueueTask starts its task at once.
	 */
	public final ConcurrentLinkedQueue<GattTask> taskQueue;
	public GattTask currentTask;
	/**
	 * One timer per running task. execTask creates it again for each attempt, and runNextTask2,
	 * retryOrAbort and closeGatt cancel it.
	 */
	public Timer taskTimer;
	public TaskTimeoutTask timeoutTask;

	/**
	 * scanTimer ends the scan after TIMEOUT_MS_OF_BLE_SCAN. leaTimer drives the periodic LE Audio
	 * polling. Both are cancelled when scanning stops.
	 */
	public Timer scanTimer;
	public Timer leaTimer;
	public TimerTask scanTimeoutTask;
	public TimerTask leaReconnectTask;

	public final Context context;
	/**
	 * 240000 ms is four minutes. Divided by PERIOD_MS_OF_LEA_RECONNECT it also gives the poll cap:
	 * 240000 / 3000 = 80.
	 */
	public final int TIMEOUT_MS_OF_BLE_SCAN = 240000;
	public final int DELAY_MS_TO_START_LEA_RECONNECT = 10000;
	public final int PERIOD_MS_OF_LEA_RECONNECT = 3000;
	/**
	 * Counts LE Audio polls since scanning started. It is reset to 0 on start and set to the cap
	 * of 80 on stop.
	 */
	public int retryTimeCntOfLEAReconnect = 0;
	public final int DELAY_MS_TO_NOTIFY_CONNECTABLE = 2000;
	/**
	 * Incremented on each LE Audio match; its parity chooses the direction in which
	 * LeaServiceListener searches the device list.
	 */
	public int mLeaReconnectCnt = 0;

	/**
	 * Both are filled in by GattInitThread. write() needs txCharacteristic, and notifications are
	 * enabled on rxCharacteristic.
	 */
	public BluetoothGattCharacteristic txCharacteristic = null;
	public BluetoothGattCharacteristic rxCharacteristic = null;

	/**
	 * Starts disconnected, not scanning and with an empty queue; the default adapter is fetched
	 * again in open().
	 */
	public GattClient(Context context) {
		super(1);
		this.connected = false;
		this.scanning = false;
		this.lock = new ReentrantLock();
		this.handler = new Handler(Looper.getMainLooper());
		this.listeners = new GattListenerManager();
		this.taskQueue = new ConcurrentLinkedQueue<>();
		this.currentTask = null;
		this.taskTimer = null;
		this.timeoutTask = null;

		this.scanTimer = null;
		this.leaTimer = null;
		this.scanTimeoutTask = null;
		this.leaReconnectTask = null;

		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.context = context;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	@Override
	public final void startCheckConnectable() {
		((LorvevelLogger) logger).d(TAG, "function = startCheckConnectable");
		try {
			// If the lock cannot be had within 5 s, no scan is started and the failure is not
			// reported.
			if (this.lock.tryLock() || this.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				if (!scanning) {
					setScanning(true);
				}
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
        } finally {
			// The finally block also runs when the lock was never acquired, and unlocking a
			// ReentrantLock the thread does not hold throws IllegalMonitorStateException, hence
			// the check.
			if (this.lock.isHeldByCurrentThread()) {
				this.lock.unlock();
			}
		}
	}

	@Override
	public final void stopCheckConnectable() {
		try {
			if (this.lock.tryLock() || this.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				if (scanning) {
					setScanning(false);
				}
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
		} finally {
			if (this.lock.isHeldByCurrentThread()) {
				this.lock.unlock();
			}
		}
	}

	/**
	 * Adds the task and starts it immediately only if nothing is running. Otherwise it waits until
	 * a completion callback, a timeout or GattInitThread calls runNextTask2.
	 */
	public final void enqueueTask(GattTask task) {
		try {
			if (this.lock.tryLock() || this.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				this.taskQueue.offer(task);
				if (this.currentTask == null) {
					runNextTask2();
				}
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
		} finally {
			if (this.lock.isHeldByCurrentThread()) {
				this.lock.unlock();
			}
		}
	}

	/**
	 * Tears down the connection and discards every queued task without a failure notice for each.
	 * It is called on a final failure, on a CONNECT timeout, on a disconnect and on an exception
	 * in execTask.
	 */
	public final void closeGatt() {
		((LorvevelLogger) logger).d(TAG, "function = closeGatt()");
		try {
			if (this.lock.tryLock() || this.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				if (taskTimer != null) {
					taskTimer.cancel();
					taskTimer = null;
				}

				if (timeoutTask != null) {
					timeoutTask.cancel();
					timeoutTask = null;
				}

				if (gatt != null) {
					gatt.disconnect();
					gatt.close();
					gatt = null;
				}

				currentTask = null;
				taskQueue.clear();
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

    /**
     * Gives each task up to two retries. For a write that keeps failing, retryCount goes 0 to 1
     * and it runs again, then 1 to 2 and it runs again; on the third failure the count is 2, so
     * the timer is cancelled and false is returned. That makes three attempts in all. It also
     * returns false when no task is current, when the lock is not obtained, or when the repeated
     * execTask fails, and callers then report the failure and close.
     */
    public static boolean retryOrAbort(GattClient client) {
        try {
			if (client.lock.tryLock() || client.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				if (client.currentTask == null || client.currentTask.retryCount == 2) {
					if (client.taskTimer != null) {
						client.taskTimer.cancel();
						client.taskTimer = null;
					}

					if (client.timeoutTask != null) {
						client.timeoutTask.cancel();
						client.timeoutTask = null;
					}
				} else {
					client.currentTask.retryCount += 1;
					((LorvevelLogger) client.logger).d(client.TAG, "state = "+client.currentTask.type.name()+" retry count= "+client.currentTask.retryCount);
                    // Running the task again arms a new timeout of the full timeoutMs.
                    return client.execTask(client.currentTask);
				}
			}
		} catch (Exception e) {
			((LorvevelLogger) client.logger).e(e);
		} finally {
			if (client.lock.isHeldByCurrentThread()) {
				client.lock.unlock();
			}
		}
        return false;
    }

	/** PhysicalLink implementation */
	@Override
	public final int open(ConnectionParams linkParam)
	{
		((LorvevelLogger) logger).d(TAG, "function = open()");

		// A return of 0 only means the CONNECT task was queued; the outcome arrives later through
		// onConnectionStateChange and the listeners.
		if (linkParam == null) {
			((LorvevelLogger) logger).e(TAG, "error = linkParam is invalid");
			return 3001;
		}

		// The parameter must be a BleConnection; the cast is not guarded.
		this.link = (BleConnection) linkParam;

		this.adapter = BluetoothAdapter.getDefaultAdapter();

		String address = this.link.address;

		TAG = AncLogHelper.concatStrings("LorvevelGATT_", address);
		((LorvevelLogger) logger).d(TAG, "rename TAG");

		if (adapter == null || address == null) {
			((LorvevelLogger) logger).e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
			return 3001;
		}

		// A connected GATT is left alone and 3003 is returned. A stale, unconnected one is closed
		// first, which also empties the queue.
		if (gatt != null) {
			if (connected) {
				((LorvevelLogger) logger).d(TAG, "state = " + address + " is already connected!");
				return 3003;
			}

			closeGatt();
		}

		BluetoothDevice device = adapter.getRemoteDevice(address);
		if (device == null) {
			((LorvevelLogger) logger).e(TAG, "error = Device not found.");
			return 3001;
		}

		// The connection mode's value is passed to connectGatt as its transport argument.
		int transport = this.link.mode.getValue();

		GattTask task = new GattTask<>(GattTask.OperationType.CONNECT, null, new ConnectOp(device, transport));
		// If no connected report arrives within 10 s, TaskTimeoutTask reports 3001 and closes the
		// GATT.
		task.timeoutMs = 10000;
		enqueueTask(task);
		return 0;
	}

	@Override
	public final int close()
	{
		((LorvevelLogger) logger).d(TAG, "function = close()");
		// Only queues the disconnect. The teardown itself happens when onConnectionStateChange
		// sees the disconnected state and calls closeGatt.
		if (!connected) {
			((LorvevelLogger) logger).d(TAG, "error = "+this.link.address+" is not connected!");
			return 3002;
		}

		enqueueTask(new GattTask<>(GattTask.OperationType.DISCONNECT, gatt, null));
		return 0;
	}

	@Override
	public final int write(byte[] data)
	{
		// The characteristic is read before the monitor is taken; GattInitThread sets it on its
		// own thread.
		BluetoothGattCharacteristic characteristic = txCharacteristic;
		synchronized (this) {
			((LorvevelLogger) logger).d(TAG, "function = writeCharacteristic()");
			if (!connected) {
				((LorvevelLogger) logger).e(TAG, "error = "+this.link.address+" is not connected!");
				return 3002;
			}

			if (characteristic == null) {
				((LorvevelLogger) logger).e(TAG, "error = Tx characteristic is not initialized");
				return 3001;
			}

			// A return of 0 means the write is queued. The queue moves on when
			// onCharacteristicWrite reports success for this task.
			enqueueTask(characteristic != null ? new GattTask<>(GattTask.OperationType.WRITE_CHARACTERISTIC, gatt, new WriteCharacteristicOp(gatt, characteristic, data)) : null);
			return 0;
		}
	}

	@Override
	public final int initialize()
	{
		((LorvevelLogger) logger).d(TAG, "function = init()");
		if (!this.connected) {
			((LorvevelLogger) logger).d(TAG, "error = "+this.link.address+" is not connected!");
			return 3002;
		}

		// Tasks run strictly in the order queued here: DISCOVER_SERVICES, SET_CONNECTION_PRIORITY
		// when priority > 0, SET_MTU in LE mode, then INITIALIZE_TXRX. Each waits for the previous
		// one's completion, so TX/RX setup reads services only after discovery has finished.
		synchronized (this) {
			((LorvevelLogger) logger).d(TAG, "function = discoverServices()");
			if (!connected) {
				((LorvevelLogger) logger).e(TAG, "error = "+this.link.address+" is not connected!");
			} else {
				enqueueTask(new GattTask<>(GattTask.OperationType.DISCOVER_SERVICES, gatt, null));
			}
		}

		int priority = this.link.priority;
		// A priority of zero or less skips the request.
		if (priority > 0) {
			setConnectionPriority(priority);
		}

		if (this.link.mode == BleConnection.ConnectionMode.LE) {
			int mtu = this.link.mtu;

			synchronized (this) {
				((LorvevelLogger) logger).d(TAG, "function = setMtu(): mtu: "+mtu);
				if (!connected) {
					((LorvevelLogger) logger).e(TAG, "error = "+this.link.address+" is not connected!");
				} else {
					// Clamps the request into 23..517; for example 20 becomes 23, 600 becomes 517
					// and 247 stays as it is.
					if (mtu < 23) {
						mtu = 23;
					} else if (mtu > 517) {
						mtu = 517;
					}

					enqueueTask(new GattTask<>(GattTask.OperationType.SET_MTU, gatt, new MtuRequest(gatt, mtu)));
				}
			}
		}

		enqueueTask(this.link != null ? new GattTask<>(GattTask.OperationType.INITIALIZE_TXRX, gatt, this.link) : null);
		return 0;
	}

	// Internal gatt task execution
	public final boolean execTask(GattTask task)
	{
		try {
			((LorvevelLogger) logger).d(TAG, "state = execTask: " + task.type.name());
			if (this.taskTimer != null) {
				this.taskTimer.cancel();
				this.taskTimer = null;
			}

			if (this.timeoutTask != null) {
				this.timeoutTask.cancel();
				this.timeoutTask = null;
			}

			this.taskTimer = new Timer();
			this.timeoutTask = new TaskTimeoutTask();
			// The timer is armed before the operation starts, so even a request that never
			// produces a callback ends through TaskTimeoutTask.
			this.taskTimer.schedule(this.timeoutTask, task.timeoutMs);

			switch (task.type) {
			 	case READ_CHARACTERISTIC: {
					GattOp request = (GattOp) task.payload;
					((LorvevelLogger) logger).d(TAG, "function = doReadCharacteristic()");
					if (!this.connected) {
						((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
						return false;
					}

					// No characteristic is taken from the request
					return this.gatt.readCharacteristic(null);
				}
				case WRITE_DESCRIPTOR: {
					GattOp request = (GattOp) task.payload;
					((LorvevelLogger) logger).d(TAG, "function = doWriteDescriptor()");
					if (connected) {
						// Reported through the exception handler below
						throw new NullPointerException();
					}

					((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
					return false;
				}
				case READ_REMOTE_RSSI: {
					((LorvevelLogger) logger).d(TAG, "function = doReadRemoteRssi()");
					if (!connected) {
						((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
						return false;
					}

					// The boolean from readRemoteRssi is not checked; completion is handled in
					// onReadRemoteRssi.
					this.gatt.readRemoteRssi();
					return true;
				}
				// Counts as started when doConnect returns 0, meaning connectGatt gave a GATT
				// object. The queue moves past this task when onConnectionStateChange reports the
				// connected state.
				case CONNECT: {
					ConnectOp request = (ConnectOp) task.payload;
					return this.doConnect(request) == 0;
				}
				// Nothing posts runNextTask2 for this task. The resulting disconnection reaches
				// onConnectionStateChange, whose closeGatt clears the current task and the queue.
				case DISCONNECT: {
					if (task.gatt != null) {
						((LorvevelLogger) logger).d(TAG, "state = Trying to disconnect gatt: " + task.gatt.getDevice().getAddress());
						task.gatt.disconnect();
					}
					return true;
				} 
				case DISCOVER_SERVICES: {
					return this.doDiscoverServices2() == 0;
				}
				// The work runs on GattInitThread, so true is returned at once. The task completes
				// in onDescriptorWrite, or through GattInitThread's own runNextTask2 post if setup
				// fails.
				case INITIALIZE_TXRX: {
					BluetoothGatt gatt = task.gatt;
					BleConnection link = (BleConnection) task.payload;
					this.doInitializeTxRx2(gatt);
					return true;
				}
				// Completes in onMtuChanged, which moves the queue on only while SET_MTU is the
				// current task.
				case SET_MTU: {
					MtuRequest request = (MtuRequest) task.payload;
					((LorvevelLogger) logger).d(TAG, "function = doSetMTU()");
					if (!connected) {
						((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
						return false;
					}

					this.gatt.requestMtu(request.mtu);
					return true;
				}
				// A connection priority request gets no GATT callback, so doSetConnectionPriority2
				// posts runNextTask2 itself.
				case SET_CONNECTION_PRIORITY: {
					RequestPriorityOp request = (RequestPriorityOp) task.payload;
					return this.doSetConnectionPriority2(request);
				}		
				case SET_NOTIFICATION: {
					EnableNotificationOp request = (EnableNotificationOp) task.payload;
					return this.doSetNotification2(request);
				}
				case WRITE_CHARACTERISTIC: {
					WriteCharacteristicOp request = (WriteCharacteristicOp) task.payload;
					return this.doWriteCharacteristic2(request);
				}			
				default: return false;
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
			listeners.notifyFailed(this.gatt, task.type.name(), 3021);
			closeGatt();
		}

		return false;
	}

	/**
	 * Turns on notification locally, then writes the Client Characteristic Configuration
	 * descriptor with the enable or disable value. It is called both for SET_NOTIFICATION tasks
	 * and directly from GattInitThread while INITIALIZE_TXRX is current; in both cases
	 * onDescriptorWrite finishes the step.
	 */
	public final boolean doSetNotification2(EnableNotificationOp request)
	{
		((LorvevelLogger) logger).d(TAG, "function = doSetNotification()");
		if(!this.connected) {
			((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
			return false;
		}

		BluetoothGattCharacteristic characteristic = request.characteristic;
		if (!this.gatt.setCharacteristicNotification(characteristic, request.enable)) {
			((LorvevelLogger) logger).e(TAG, "error = setCharacteristicNotification return false");
			return false;
		} else {
			// The characteristic must carry a CLIENT_CHARACTERISTIC_CONFIG descriptor, otherwise
			// false is returned and no write is issued.
			BluetoothGattDescriptor descriptor = request.characteristic.getDescriptor(ServiceUuids.CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor == null) {
				((LorvevelLogger) logger).e(TAG, "error = getDescriptor return null");
				return false;
			} else {
				byte[] value = request.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				descriptor.setValue(value);

				BluetoothGattCharacteristic characteristic2 = descriptor.getCharacteristic();
				// The characteristic's write type is set to WRITE_TYPE_DEFAULT while the
				// descriptor write is issued. The saved type is put back only on the branch where
				// writeDescriptor returns true.
				int originWriteType = characteristic2.getWriteType();
				characteristic2.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				if (!this.gatt.writeDescriptor(descriptor)) {
					((LorvevelLogger) logger).e(TAG, "error = writeDescriptor return false");
					return false;
				} else {
					characteristic2.setWriteType(originWriteType);
					return true;
				}
			}
		}
	}

	/**
	 * Stores the data in the characteristic and starts the write. The return value says whether
	 * the write was accepted; the result arrives in onCharacteristicWrite.
	 */
	public final boolean doWriteCharacteristic2(WriteCharacteristicOp request)
	{
		((LorvevelLogger) logger).d(TAG, "function = doWriteCharacteristic()");
		if (!connected) {
			((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
			return false;
		}

		BluetoothGattCharacteristic characteristic = request.characteristic;
		if (!characteristic.setValue(request.data)) {
			((LorvevelLogger) logger).e(TAG, "error = characteristic.setValue return false");
			return false;
		} else {
			AncLogHelper.logHexBytes("", request.data, new StringBuilder("write = "), (LorvevelLogger) logger, TAG);
			return this.gatt.writeCharacteristic(characteristic);
		}
	}

	public final void doInitializeTxRx2(BluetoothGatt gatt)
	{
		((LorvevelLogger) logger).d(TAG, "function = doInitializeTxRx()");
		if (gatt == null) {
			return;
		}

		((LorvevelLogger) logger).d(TAG, "variable = BDA: "+gatt.getDevice().getAddress());
		// Services are read from the gatt field, as cached by the preceding DISCOVER_SERVICES
		// task.
		List<BluetoothGattService> services = this.gatt.getServices();
		GattInitThread servicesAnalysis = new GattInitThread(services);
		servicesAnalysis.start();
	}

	/**
	 * Has no completion callback, so after issuing the request it posts runNextTask2 to move the
	 * queue on. The boolean from requestConnectionPriority is not checked.
	 */
	public final boolean doSetConnectionPriority2(RequestPriorityOp request)
	{
		((LorvevelLogger) logger).d(TAG, "function = doSetConnectionPriority()");
		if (!connected) {
			((LorvevelLogger) logger).e(TAG, "error = GATT is not connected");
			return false;
		}
		gatt.requestConnectionPriority(request.priority);

		handler.post(new Runnable() {
			@Override
			public void run() {runNextTask2();}
		});
		return true;
	}

	/**
	 * Returns 0 when connectGatt yields a GATT object and 3001 when it returns null. The
	 * connection state itself is reported later to gattCallback.
	 */
	public final int doConnect(ConnectOp request)
	{
		((LorvevelLogger) logger).d(this.TAG, "function = doConnect: "+request.device.getAddress());
		((LorvevelLogger) logger).d(TAG, "Transport: "+request.transport);
		// Stops the scan and LE Audio polling so no further connectable reports fire while
		// connecting.
		this.stopCheckConnectable();
		if (this.gatt != null) {
			this.gatt.disconnect();
			this.gatt.close();
		}
		// autoConnect is false, so this is a direct connection attempt. A retry of CONNECT comes
		// back here and closes the previous GATT first.
		this.gatt = request.device.connectGatt(this.context, false, this.gattCallback, request.transport);
		if (this.gatt == null) {
			((LorvevelLogger) logger).e(this.TAG, "error = connectGatt return null");
			return 3001;
		} else {
			return 0;
		}
	}

	/**
	 * Stops scanning, then after DELAY_MS_TO_NOTIFY_CONNECTABLE (2 s) calls onConnectable with the
	 * address on each registered listener.
	 */
	public final void notifyConnectable(final BluetoothDevice device){
		this.stopCheckConnectable();
		((LorvevelLogger) logger).d(this.TAG, "varibale = target bdAddr: "+device.getAddress());
		((LorvevelLogger) logger).d(this.TAG, "varibale = DELAY_MS_TO_NOTIFY_CONNECTABLE: "+this.DELAY_MS_TO_NOTIFY_CONNECTABLE);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				// Iterates while holding the listeners monitor, as does every other loop over
				// listeners.listeners in this class.
				synchronized (listeners) {
					for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
						entry.getValue().onConnectable(address);
					}
				}
			}
		}, DELAY_MS_TO_NOTIFY_CONNECTABLE);
	}

	/**
	 * Starting sets scanning at once but defers the real start by 100 ms. The deferred runnable
	 * checks scanning again, so a stop within those 100 ms prevents the start. Stopping cancels
	 * both timers and stops the LE scan with the same callback instance.
	 */
	public final void setScanning(final boolean enable) {
		if (enable && !scanning) {
			scanning = true;
			((LorvevelLogger) logger).d(this.TAG, "variable = TIMEOUT_MS_OF_BLE_SCAN: "+TIMEOUT_MS_OF_BLE_SCAN);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!scanning) {
						return;
					}
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							((LorvevelLogger) logger).d(TAG, "state = getLEAProfile amd startLeScan");
							// Resetting the count to 0 allows up to 80 polls. The first poll is at
							// 10 s and then one every 3 s, so poll k runs at 10 + 3(k-1) s. The
							// 240 s scan timeout stops polling before k reaches 78, so about 77
							// polls run.
							retryTimeCntOfLEAReconnect = 0;
							leaTimer = new Timer();
							leaReconnectTask = new LeaReconnectTask();
							leaTimer.schedule(leaReconnectTask, DELAY_MS_TO_START_LEA_RECONNECT, PERIOD_MS_OF_LEA_RECONNECT);
						}

						((LorvevelLogger) logger).d(TAG, "state = startLeScan");
						adapter.startLeScan(leScanCallback);
						scanTimer = new Timer();
						scanTimeoutTask = new ScanTimeoutTask();
						// After 240 s, ScanTimeoutTask stops scanning and reports a "SCAN"
						// failure.
						scanTimer.schedule(scanTimeoutTask, TIMEOUT_MS_OF_BLE_SCAN);
						synchronized (listeners) {
							for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
								entry.getValue().onScanning();
							}
						}
					} catch (Exception e) {
						((LorvevelLogger) logger).e(e);
					}
				}
			}, 100);

		} else if (!enable && scanning) {
			// Cleared first, so a pending delayed start that has not yet run returns without
			// starting.
			scanning = false;

			if (scanTimer!= null) {
				scanTimer.cancel();
				scanTimer = null;
			}

			if (scanTimeoutTask != null) {
				scanTimeoutTask.cancel();
				scanTimeoutTask = null;
			}

			if (leaTimer!= null) {
				leaTimer.cancel();
				leaTimer = null;
			}

			if (leaReconnectTask != null) {
				leaReconnectTask.cancel();
				leaReconnectTask = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				((LorvevelLogger) logger).d(TAG, "state = stopLEAScan");
				// 240000 / 3000 = 80 reaches LeaReconnectTask's cap, so a run already under way
				// stops instead of opening another proxy.
				this.retryTimeCntOfLEAReconnect = TIMEOUT_MS_OF_BLE_SCAN/PERIOD_MS_OF_LEA_RECONNECT;
			}

			((LorvevelLogger) logger).d(TAG, "state = stopLeScan");
			adapter.stopLeScan(leScanCallback);
		}
	}

	/**
	 * Returns 3002 when there is no GATT or no connection, 3011 when discoverServices refuses, and
	 * 0 when discovery has started. Completion comes through onServicesDiscovered.
	 */
	public final int doDiscoverServices2()
	{
		((LorvevelLogger) logger).d(this.TAG, "function = doDiscoverServices()");
		if (gatt == null) {
			((LorvevelLogger) logger).e(TAG, "error = gatt is null");
			return 3002;
		}

		if (!this.connected) {
			((LorvevelLogger) logger).e(TAG, "error = gatt is not connected");
			return 3002;
		}

		((LorvevelLogger) logger).d(TAG, "state = discoverServices: "+ gatt.getDevice().getAddress());
		return gatt.discoverServices() ? 0 : 3011;
	}

	/**
	 * Uses the same monitor as the synchronized blocks in write and initialize. It queues the task
	 * only while connected.
	 */
	public final synchronized void setConnectionPriority(int priority) {
		((LorvevelLogger) logger).d(TAG, "function = setConnectionPriority(): priority: "+priority);
		if (!connected) {
			((LorvevelLogger) logger).e(TAG, "error = "+this.link.address+" is not connected!");
		} else {
			enqueueTask(new GattTask<>(GattTask.OperationType.SET_CONNECTION_PRIORITY, gatt, new RequestPriorityOp(gatt, priority)));
		 }
	}

	/**
	 * Cancels the previous task's timer, then takes the next task and runs it. If execTask returns
	 * false, failure -1 is reported but currentTask stays set; the timer execTask already armed
	 * then fires after timeoutMs and moves on, unless the exception path has closed the GATT.
	 */
	public final void runNextTask2()
	{
		((LorvevelLogger) logger).d(TAG, "function = runNextTask()");
		try {
			// If the lock cannot be had within 5 s, the queue does not advance.
			if (!this.lock.tryLock() && !this.lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				return;
			}

			if (this.taskTimer != null) {
				this.taskTimer.cancel();
				this.taskTimer = null;
			}

			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}

			// An empty queue leaves currentTask null, which marks the client idle for the next
			// enqueueTask.
			currentTask = taskQueue.poll();
			if (currentTask != null) {
				if(!execTask(currentTask)) {
					((LorvevelLogger) logger).e(TAG, "error = Failed in execTask: " + currentTask.type.name());
					listeners.notifyFailed(gatt, currentTask.type.toString(), -1);
				}
			} else {
				((LorvevelLogger) logger).d(TAG, "state = TaskQueue is empty!");
			}
		} catch (Exception e) {
			((LorvevelLogger) logger).e(e);
		} finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	// GATT callback
	public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Holds the last reported state so repeated reports are ignored. It starts at
		// DISCONNECTED, so a first disconnected report with a success status is skipped. closeGatt
		// does not reset it.
		public int lastState = BluetoothProfile.STATE_DISCONNECTED;

		// Incoming notifications from the peer are logged as hex and forwarded to the listeners.
		// Like most callbacks here, it synchronizes on this callback object, which serializes the
		// callbacks with each other but not with the GattClient monitor.
		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicChanged(gatt, characteristic);
			String target = gatt.getDevice().getAddress();
			// Addresses are compared ignoring case.
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onCharacteristicChanged: characteristic UUID: " + characteristic.getUuid().toString());
			((LorvevelLogger) logger).d(TAG, "recv = " + ByteUtil.toHexString("", characteristic.getValue()));
			listeners.notifyCharacteristicChanged(gatt, characteristic);
		}

		// A non-success status goes to retryOrAbort; if that gives up, the failure is reported
		// with the GATT status and the connection is closed. A success moves the queue on only
		// while a READ_CHARACTERISTIC task is current.
		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicRead(gatt, characteristic, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onCharacteristicRead: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!retryOrAbort(GattClient.this)) {
					if (currentTask != null) {
						listeners.notifyFailed(gatt, currentTask.type.toString(), status);
					}
					closeGatt();
				}
			} else if (currentTask != null && currentTask.type == GattTask.OperationType.READ_CHARACTERISTIC) {
				listeners.notifyCharacteristicChanged(gatt, characteristic);
				handler.post(new Runnable() {
					@Override
					public void run() {runNextTask2();}
				});
			}
		}

		// Same failure handling as a read. A success moves the queue on only while
		// WRITE_CHARACTERISTIC is current.
		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onCharacteristicWrite: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!retryOrAbort(GattClient.this)) {
					if (currentTask != null) {
						listeners.notifyFailed(gatt, currentTask.type.toString(), status);
					}
					closeGatt();
				}
			} else if (currentTask != null && currentTask.type == GattTask.OperationType.WRITE_CHARACTERISTIC) {
				handler.post(new Runnable() {
					@Override
					public void run() { runNextTask2(); }
				});
			}
		}

		// A success status, or status 21, is handled as a normal transition. Disconnected clears
		// connected, closes the GATT and reports the disconnect. Connected sets connected, reports
		// it and, if a task such as CONNECT is current, moves the queue on.
		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int state)
		{
			super.onConnectionStateChange(gatt, status, state);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				((LorvevelLogger) logger).d(TAG, "state = skip! target BDA: "+link.address);
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onConnectionStateChange: status: " + status+"; newState: "+state);
			if ((status == BluetoothGatt.GATT_SUCCESS) || (status == 21)) {
				// Repeated reports of the same state are ignored, so listeners hear each
				// transition once.
				if (lastState == state) {
					((LorvevelLogger) logger).d(TAG, "state = currentState is newState");
					return;
				}
				lastState = state;
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					((LorvevelLogger) logger).d(TAG, "state = new State is STATE_DISCONNECTED");
					connected = false;
					closeGatt();
					listeners.notifyDisconnected(gatt);
				} else if (state == 2) {
					((LorvevelLogger) logger).d(TAG, "state = new State is STATE_CONNECTED");
					connected = true;
					listeners.notifyConnected(gatt);
					if (currentTask != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {runNextTask2();}
						});
					}
				}
				return;
			}
			((LorvevelLogger) logger).d(TAG, "state = status is not GATT_SUCCESS");
			lastState = state;
			connected = false;
			if (!retryOrAbort(GattClient.this)) {
				((LorvevelLogger) logger).d(TAG, "state = failed to retry");
				if (currentTask != null) {
					listeners.notifyFailed(gatt, currentTask.type.toString(), status);
				}

				closeGatt();
				// A disconnect is reported only when the new state is disconnected; the failure
				// itself is reported in both cases.
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					listeners.notifyDisconnected(gatt);
				}
			} else {
				((LorvevelLogger) logger).d(TAG, "state = retry");
			}
		}

		// A success status, or status 13, counts as done. While INITIALIZE_TXRX is current, this
		// is the rx notification write from GattInitThread, and listeners get onTxRxInitialized.
		// Either way the queue moves on.
		@Override
		public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			super.onDescriptorWrite(gatt, descriptor, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onDescriptorWrite: status: " + status + "; descriptor UUID: " + descriptor.getUuid().toString());
			if (status != BluetoothGatt.GATT_SUCCESS && status != 13) {
				if (!retryOrAbort(GattClient.this)) {
					if (currentTask != null) {
						listeners.notifyFailed(gatt, currentTask.type.toString(), status);
					}
					closeGatt();
				}
			} else {
				if (currentTask != null) {
					if (currentTask.type == GattTask.OperationType.INITIALIZE_TXRX) {
						synchronized (listeners) {
							for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
								entry.getValue().onTxRxInitialized();
							}
						}
					} else {
						// Any other task current here is treated as SET_NOTIFICATION, so its
						// payload must be a EnableNotificationOp.
						EnableNotificationOp request = (EnableNotificationOp) currentTask.payload;
						BluetoothGattCharacteristic characteristic = request.characteristic;
						boolean enable = request.enable;
						synchronized (listeners) {
							for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
								entry.getValue().onDescriptorDone();
							}
						}
					}

					handler.post(new Runnable() {
						@Override
						public void run() { runNextTask2();}
					});
				}
			}
		}

		// On success the listeners are told the new MTU even when no SET_MTU task is current. The
		// queue moves on only while SET_MTU is current.
		@Override
		public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			super.onMtuChanged(gatt, mtu, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onMtuChanged: status: " + status + "; mtu: " + mtu);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!retryOrAbort(GattClient.this)) {
					if (currentTask != null) {
						listeners.notifyFailed(gatt, currentTask.type.toString(), status);
					}
					closeGatt();
				}
			} else {
				listeners.notifyMtuChanged(gatt, mtu, status);

				if (currentTask != null && currentTask.type == GattTask.OperationType.SET_MTU) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							runNextTask2();
						}
					});
				}
			}
		}

		// On success every listener gets onServicesDiscovered with the address. While
		// DISCOVER_SERVICES is current, the next task, such as INITIALIZE_TXRX, is started.
		@Override
		public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			super.onServicesDiscovered(gatt, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onServicesDiscovered: status: " + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!retryOrAbort(GattClient.this)) {
					if (currentTask != null) {
						listeners.notifyFailed(gatt, currentTask.type.toString(), status);
					}
					closeGatt();
				}
			} else {
				synchronized (listeners) {
					for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
						entry.getValue().onServicesDiscovered(target);
					}
				}

				if (currentTask != null && currentTask.type == GattTask.OperationType.DISCOVER_SERVICES) {
					handler.post(new Runnable() {
						@Override
						public void run() { runNextTask2();}
					});
				}
			}
		}

		// Not synchronized, unlike the other callbacks. When retries run out here, only the
		// failure is reported and the connection stays open.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			super.onReadRemoteRssi(gatt, rssi, status);
			String target = gatt.getDevice().getAddress();
			if (!target.equalsIgnoreCase(link.address)) {
				((LorvevelLogger) logger).d(TAG, "state = skip! target BDA: "+link.address);
				return;
			}

			String deviceName = gatt.getDevice().getName();
			((LorvevelLogger) logger).d(TAG, "function = " + deviceName + "(" + target + "): onReadRemoteRssi: status: " + status + "; rssi: " + rssi);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!retryOrAbort(GattClient.this) && currentTask != null) {
					listeners.notifyFailed(gatt, currentTask.type.toString(), status);
				}
			} else {
				synchronized (listeners) {
					for (Map.Entry<String, GattCallbacks> entry : listeners.listeners.entrySet()) {
						entry.getValue().onReadDone();
					}
				}
				if (currentTask != null && currentTask.type == GattTask.OperationType.READ_REMOTE_RSSI) {
					handler.post(new Runnable() {
						@Override
						public void run() { runNextTask2();}
					});
				}
			}
		}
	};

	/**
	 * Runs on the task Timer's thread. A CONNECT timeout reports 3001 and closes the GATT. Any
	 * other task's failure is reported with its timeoutMs as the code, and the queue moves on to
	 * the next task.
	 */
	public final class TaskTimeoutTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (!lock.tryLock() && !lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
					return;
				}

				if (currentTask != null) {
					GattTask.OperationType taskType = currentTask.type;
					if (taskType == GattTask.OperationType.CONNECT) {
						listeners.notifyFailed(currentTask.gatt, taskType.toString(), 3001);
						closeGatt();
						return;
					}
					listeners.notifyFailed(currentTask.gatt, taskType.toString(), currentTask.timeoutMs);
				}
				runNextTask2();
			} catch (Exception e) {
				((LorvevelLogger) logger).e(e);
			} finally {
				if (lock.isHeldByCurrentThread()) {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Fires 240 s after the scan started. It stops scanning and reports a "SCAN" failure with no
	 * GATT object.
	 */
	public final class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			stopCheckConnectable();
            listeners.notifyFailed(null, "SCAN", 3001);
		}
	}

	/**
	 * A matching legacy scan result calls notifyConnectable, which also stops the scan. Here the
	 * address is compared with case taken into account.
	 */
	public final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device.getName() == null) {
				((LorvevelLogger) logger).d(TAG, "state = Scanned LE Device: Unknown device: "+ device.getAddress());
			} else {
				((LorvevelLogger) logger).d(TAG, "state = Scanned LE Device: " + device.getName()+"; "+device.getAddress());
			}


			String deviceAddress = device.getAddress();
			// A device without a scan record is accepted as well
			if (deviceAddress.equals(link.address) || Arrays.equals(scanRecord, null)) {
				notifyConnectable(device);
			}
		}
	};

	// Created but not registered with any scanner
	{
		new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
	            super.onScanResult(callbackType, result);
				AncLogHelper.logValue("function = onScanResult(): callbackType: ", callbackType, (LorvevelLogger) logger, TAG);
				// Match-lost reports are skipped, so only devices currently seen are reported as
				// connectable.
				if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
					BluetoothDevice device = result.getDevice();
					String deviceAddress = device.getAddress();
					if (deviceAddress.equals(link.address)) {
						notifyConnectable(device);
					}
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				((LorvevelLogger) logger).e(TAG, "function = onScanFailed(): errorCode: "+ errorCode);
				// Clearing the flag lets a later startCheckConnectable start again.
				scanning = false;
			}
		};
	}

	/**
	 * Looks in the discovered services for link.serviceUuid and picks the tx and rx
	 * characteristics by UUID. If both are found and rx supports notify, it enables notifications
	 * directly, not through the queue, while INITIALIZE_TXRX is current. onDescriptorWrite then
	 * completes the setup. Any failure reports 3010.
	 */
	public final class GattInitThread extends Thread {
		public final List<BluetoothGattService> services;

		public GattInitThread(List<BluetoothGattService> services) {
			this.services = services;
		}

		@Override
		public void run() {
			((LorvevelLogger) logger).d(TAG, "state = GattInitThread is running");
			boolean txCharFound = false;
			boolean rxCharFound = false;
	
			for (BluetoothGattService service : this.services) {
				UUID serviceUuid = service.getUuid();
				// Only characteristics inside the matching service count; if several services
				// match, later ones replace earlier finds.
				if (serviceUuid.equals(link.serviceUuid)){
					List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

					for (BluetoothGattCharacteristic c: characteristics) {
						UUID charUuid = c.getUuid();
						
						if (charUuid.equals(link.txUuid)) {
							((LorvevelLogger) logger).d(TAG, "state = Tx Characteristic found");
							txCharFound = true;
							txCharacteristic = c;
						} else if (charUuid.equals(link.rxUuid)) {
							((LorvevelLogger) logger).d(TAG, "state = Rx Characteristic found");
							rxCharFound = true;
							rxCharacteristic = c;
						}
					}
				}
			}
	
			// Both characteristics must be found. The non-short-circuit & gives the same result as
			// && here.
			boolean ret = txCharFound & rxCharFound;
			if (ret) {
				boolean notificationSet = false;
				int props = rxCharacteristic.getProperties();
				// The rx characteristic must advertise PROPERTY_NOTIFY, or setup fails with 3010
				// without closing the connection.
				if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
					((LorvevelLogger) logger).e(TAG, "error = Cannot find PROPERTY_NOTIFY");
				} else {
					EnableNotificationOp request = new EnableNotificationOp(gatt, rxCharacteristic);
					notificationSet = doSetNotification2(request);
				}

				if (!notificationSet) {
					((LorvevelLogger) logger).e(TAG, "error = failed in setNotification");
					listeners.notifyFailed(gatt, null, 3010);
				}
				ret = notificationSet;
			} else {
				((LorvevelLogger) logger).e(TAG, "error = failed in isTxRxCharcFound");
				listeners.notifyFailed(gatt, null, 3010);
				closeGatt();
			}
	
			// On failure no descriptor callback will come, so the queue is moved on here. On
			// success onDescriptorWrite does it.
			if (!ret) {
				handler.post(new Runnable() {
					@Override
					public void run() { runNextTask2();}
				});
			}
		}
	}

	/**
	 * Each run below the cap of 240000 / 3000 = 80 asks for an LE Audio profile proxy. The answer
	 * arrives asynchronously in a new LeaServiceListener. At the cap, scanning is stopped.
	 */
	public final class LeaReconnectTask extends TimerTask {
		@Override
		public void run() {
			if (retryTimeCntOfLEAReconnect < TIMEOUT_MS_OF_BLE_SCAN/PERIOD_MS_OF_LEA_RECONNECT) {
				retryTimeCntOfLEAReconnect++;
				LeaServiceListener ts = new LeaServiceListener();
				adapter.getProfileProxy(context, ts, BluetoothProfile.LE_AUDIO);
			} else {
				stopCheckConnectable();
			}
		}
	}

	/**
	 * Needs the BLUETOOTH_CONNECT permission; without it the proxy is closed at once. It searches
	 * the connected LE Audio devices for link.address (exact match) or relatedDeviceMac (case
	 * ignored), reports the first match as connectable and increments mLeaReconnectCnt. With the
	 * list [A related, B target] and a count of 0, the forward search reports A and sets the count
	 * to 1; the next poll searches backward, reports B and sets it to 2.
	 */
	public final class LeaServiceListener implements BluetoothProfile.ServiceListener {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.LE_AUDIO) 
			{
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					adapter.closeProfileProxy(profile, proxy);
					return;
				}

				BluetoothLeAudio leaProxy = (BluetoothLeAudio) proxy;
				List<BluetoothDevice> devices = leaProxy.getConnectedDevices();
				AncLogHelper.logValue("variable = mBluetoothProfileLEA.getConnectedDevices(): ", devices.size(), (LorvevelLogger) logger, TAG);
				AncLogHelper.logInt(new StringBuilder("variable = mLeaReconnectCnt: "), mLeaReconnectCnt, (LorvevelLogger) logger, TAG);
				// Odd counts search the connected devices from the end
				if (mLeaReconnectCnt % 2 != 0) {
					for (int i = devices.size()-1; i >= 0; i--) {
						((LorvevelLogger) logger).d(TAG, "LEA_device = " + (devices.get(i)).getName() + ", LEA_address=" + (devices.get(i)).getAddress());
						if ((devices.get(i)).getAddress().equals(link.address)) {
							notifyConnectable(devices.get(i));
							mLeaReconnectCnt++;
							break;
						}

						if (link.relatedDeviceMac != null && (devices.get(i)).getAddress().equalsIgnoreCase(link.relatedDeviceMac)) {
							notifyConnectable(devices.get(i));
							mLeaReconnectCnt++;
							break;
						}
					}
				} else {
					for (int i = 0; i < devices.size(); i++) {
						((LorvevelLogger) logger).d(TAG, "LEA_device = " + (devices.get(i)).getName() + ", LEA_address=" + (devices.get(i)).getAddress());
						if ((devices.get(i)).getAddress().equals(link.address)) {
							notifyConnectable(devices.get(i));
							mLeaReconnectCnt++;
							break;
						}

						if (link.relatedDeviceMac != null && (devices.get(i)).getAddress().equalsIgnoreCase(link.relatedDeviceMac)) {
							notifyConnectable(devices.get(i));
							mLeaReconnectCnt++;
							break;
						}
					}
				}
				// The proxy is closed after each poll; every LeaReconnectTask run opens a new one.
				adapter.closeProfileProxy(profile, proxy);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.LE_AUDIO) {
			}
		}
	}
}
