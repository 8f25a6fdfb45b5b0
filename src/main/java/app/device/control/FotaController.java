/*
 * Drives a firmware-over-the-air update for one connected device by wrapping a FotaManagerEx and
 * turning its callbacks into FotaInfo, RofsInfo, status and progress results. The query methods
 * requestDFUInfo and requestROFSVersion take lock, clear the cached result, send a query and then
 * wait up to 5 seconds on flowMonitor. They resume when the anonymous action listener fills
 * fotaInfo or rofsInfo and calls notify. startDataTransfer sets image paths and connection
 * parameters and starts the transfer, FotaTransferListener reports progress and completion, and
 * applyNewFirmware issues the commit. Status lives in the shared session (fotaStatus,
 * isFotaRunning) and is pushed through notifyStatusChanged to the single listener and then to
 * every registered one.
 */
package app.device.control;

import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import lorvevel.linker.LorvevelLinker;
import lorvevel.listeners.ListenerManager;
import device.DeviceRole2;
import app.fota.ListenerDispatcher;
import app.fota2.FotaAction;
import app.fota2.FotaFrame;
import app.fota2.FotaPacket;
import app.fota2.FotaStep;
import app.host.AbstractHost;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;
import fota.manager.FotaActionListener;
import fota.manager.FotaManager;
import fota.manager.FotaManagerEx;
import connection.ConnectionType;
import connection.ServiceUuids;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class FotaController implements LorvevelFOTAControl {

	static final String TAG = "AB1562FotaControl";

   /**
    * Does the actual query, transfer and commit work; it is created in the constructor for the
    * device's target address, and both listeners are registered on it there.
    */
   public final FotaManagerEx transferController;
   
	public final LorvevelLogger logger;
	
	public final LorvevelDevice device;
	public final LorvevelSdkManager session;
	public final LorvevelConnector connection;
	
	/**
	 * Set by startDataTransfer; while it is null, FotaTransferListener skips its progress and
	 * completion handling.
	 */
	public FotaSettings settings;
	/**
	 * Result slot for requestDFUInfo: cleared before each query, filled by onQueryResult or
	 * onStatusChanged under flowMonitor, and read back after the wait.
	 */
	public FotaInfo fotaInfo;
	/**
	 * Result slot for requestROFSVersion, filled by onRoleMessage under flowMonitor.
	 */
	public RofsInfo rofsInfo;
	/**
	 * Listeners added by registerOTAStatusListener; each receives every status and progress
	 * notification after listener.
	 */
	public final ConcurrentLinkedQueue<LorvevelFOTAStatusListener> statusListeners;

	/**
	 * Serialises the public operations; each takes it with an immediate tryLock and falls back to
	 * a timed tryLock of 5 or 10 seconds, giving up without acting when both fail.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	
	/**
	 * The listener passed to startDataTransfer; it is notified before the registered ones.
	 */
	public LorvevelFOTAStatusListener listener;
	
	/**
	 * Set by FotaTransferListener.onEnabledChanged; decides which reported version comes first in
	 * FotaInfo and RofsInfo.
	 */
	public boolean rightSide = false;
	/**
	 * Last single-device query result; onTransferCompleted compares its filePath state code to
	 * choose the final progress value.
	 */
	public FotaFrame singleState;
	/**
	 * Last dual query result; filePath and sha256 hold the two sides' state codes and are compared
	 * as a pair.
	 */
	public FotaPacket dualState;
	public String leftVersion;
	public String rightVersion;
	/**
	 * Last computed overall percentage, 0 to 100, written by
	 * FotaTransferListener.onProgressChanged.
	 */
	public int progress = 0;
	/**
	 * True once the first phase is over (set by RebootTask, or from the start for a
	 * file-system-only transfer); it moves file-system progress into the upper half of the scale.
	 */
	public boolean rebootDone = false;
	/**
	 * Set by onCommitChanged; when true, transfers include a file-system image and version strings
	 * get their first component zeroed.
	 */
	public boolean fileSystemUpgrade = false;

	public String leftFsVersion;
	public String rightFsVersion;
	public boolean fileSystemValid = true;
	/**
	 * True selects the dual-device path (queryDual, the BOTH role, both versions awaited) and
	 * false the single-device path. The target overloads set it false for the Single target, and
	 * startDataTransfer sets it true for Dual.
	 */
	public boolean singleTarget = true;

	/**
	 * Monitor that query callers wait on and that callbacks notify; notify wakes one waiter, so
	 * one outstanding query at a time is expected.
	 */
	public final Object flowMonitor = new Object();

	public FotaController(LorvevelSdkManager sdkMgr, LorvevelConnector conn) {
		
		// Receives transfer events; it is put into the manager's ex listener map under the fixed
		// tag further down.
		final FotaTransferListener transferListener = new FotaTransferListener(this);
		// Receives query answers and role and step messages, and writes them into this
		// controller's fields.
		final FotaActionListener actionListener = new FotaActionListener() {
			
			@Override
			public void onError(int rssi, int timeout) {}
			
			@Override
			public void onQueryResult(FotaFrame fotaState) {
				// Stored before the null check, so onTransferCompleted can later read its filePath
				// even when no version came back.
				FotaController.this.singleState = fotaState;
				FotaController.this.leftVersion = fotaState.partitionName;
				
				if (FotaController.this.leftVersion != null) {
					
					logger.d(TAG, "variable = mLeftVersion: " + FotaController.this.leftVersion);
					logger.d(TAG, "variable = agentFotaState: " + singleState.filePath);
					logger.d(TAG, "variable = FotaStatus: " + session.fotaStatus);
					
					FotaInfo.FlashSizeEnum flash;
					if(fileSystemUpgrade) {
						flash = FotaInfo.FlashSizeEnum.FLASH_2M;
						
						// Only two fixed state codes count as a valid file system; any other code
						// marks it invalid and leaves the version unchanged.
						if (!singleState.filePath.equals("01 01") && !singleState.filePath.equals("02 22")) {
		                    fileSystemValid = false;	
		                } 
						else {
		                    fileSystemValid = true;
	                        try {
	                            // Zeroes the first dotted component: 1.2.3 becomes 0.2.3, and a
	                            // version with no dot such as 5 becomes 0.
	                            String[] versions = FotaController.this.leftVersion.split("\\.");
	                            versions[0] = "0";
	                            String result = "";

	                            for (int i = 0; i < versions.length; ++i) {
	                                result += versions[i];
	                                if (i != versions.length - 1) {
	                                    result += ".";
	                                }
	                            }
	                            FotaController.this.leftVersion = result;
	                            
	                        } catch (Exception exc) {
	                            // On failure the version keeps its unmodified value.
	                            logger.e(exc);
	                        }
		                }
					}
					else {
						// Without a file-system upgrade, flash is reported as 4M and the file
						// system as not valid.
						flash = FotaInfo.FlashSizeEnum.FLASH_4M;
						fileSystemValid = false;
					}
					
	                // Publishes under flowMonitor so the waiting query sees the new fotaInfo when
	                // it resumes.
	                synchronized (flowMonitor) {
	                	FotaController.this.fotaInfo = new FotaInfo(FotaController.this.leftVersion, null, flash, FotaController.this.fileSystemValid);

	                    logger.d(TAG, "state = notify FlowLock");
						
	                    flowMonitor.notify();
	                }
				}
				else {
					logger.d(TAG, "state = mLeftVersion is null");
				}
			}
			
			@Override
			public void onStatusChanged(FotaPacket fotaState) {
				FotaController.this.dualState = fotaState;
				
				// Opcode 2 means partitionName carries the right version and partitionAddr the
				// left; any other opcode swaps them.
				if (FotaController.this.dualState.opcode == 2) {
					FotaController.this.rightVersion = FotaController.this.dualState.partitionName;
					FotaController.this.leftVersion = FotaController.this.dualState.partitionAddr;
				} 
				else {
					FotaController.this.rightVersion = FotaController.this.dualState.partitionAddr;
					FotaController.this.leftVersion = FotaController.this.dualState.partitionName;
				}
				
				// Answers only when both versions are present; otherwise the waiting query times
				// out and returns null.
				if (FotaController.this.leftVersion != null && FotaController.this.rightVersion != null) {
					
					logger.d(TAG, "variable = mLeftVersion: " + FotaController.this.leftVersion);
					logger.d(TAG, "variable = mRightVersion: " + FotaController.this.rightVersion);
					logger.d(TAG, "variable = agentFotaState: " + FotaController.this.dualState.filePath);
					logger.d(TAG, "variable = partnerFotaState: " + FotaController.this.dualState.sha256);
					logger.d(TAG, "variable = FotaStatus: " + session.fotaStatus);
					
					FotaInfo.FlashSizeEnum flash;
					if(fileSystemUpgrade) {
						flash = FotaInfo.FlashSizeEnum.FLASH_2M;
						// Valid only when both sides report the same code from one of two fixed
						// pairs; then the agent side's version, chosen by rightSide, gets its
						// first component zeroed.
						if( (dualState.filePath.equals("01 01") && dualState.sha256.equals("01 01")) ||
							(dualState.filePath.equals("03 22") && dualState.sha256.equals("03 22")) ) {
		                    fileSystemValid = true;
		                    try {
		                    	String version = rightSide ? rightVersion : leftVersion;
		                    	
		                        String[] versions = version.split("\\.");
		                        versions[0] = "0";
		                        String result = "";

		                        for (int i = 0; i < versions.length; ++i) {
		                            result += versions[i];
		                            if (i != versions.length - 1) {
		                                result += ".";
		                            }
		                        }
		                        
		                        if (rightSide) {
									rightVersion = result;
								}
		                        else {
		                        	leftVersion = result;
		                        }
		                        
		                    } catch (Exception exc) {
		                        logger.e(exc);
		                    }
		                } else {
		                    fileSystemValid = false;
		                }
					}
					else {
						flash = FotaInfo.FlashSizeEnum.FLASH_4M;
						fileSystemValid = false;
					}
					
	                synchronized (flowMonitor) {
	                	
                        // FotaInfo lists the agent's version first, which is rightVersion when the
                        // agent is on the right.
                        if(rightSide) {
                        	FotaController.this.fotaInfo = new FotaInfo(rightVersion, leftVersion, flash, fileSystemValid);
                        }
                        else {
                        	FotaController.this.fotaInfo = new FotaInfo(leftVersion, rightVersion, flash, fileSystemValid);
                        }

	                    logger.d(TAG, "state = notify FlowLock");
						
	                    flowMonitor.notify();
	                }
				}
			}
	        
			@Override
			public void onRoleMessage(DeviceRole2 role, String version) {
				logger.d(TAG, "function = onFileSystemVersionReceived: role: " + role + "; version: " + version);
				
				if(singleTarget) {
					// With the agent on the right, an AGENT report goes to rightFsVersion and a
					// PARTNER report to leftFsVersion; otherwise the reverse.
					if(rightSide != (role == DeviceRole2.AGENT))
					{
						leftFsVersion = version;
					}
					else 
					{
						rightFsVersion = version;
					}
				}
				
				// Single-device path: the first report completes RofsInfo at once, with no partner
				// version, whatever the role.
				if(!singleTarget)
				{
					synchronized (flowMonitor) {
						rofsInfo = new RofsInfo(version, null);

						logger.d(TAG, "state = notify FlowLock");
						flowMonitor.notify();
					}
				}
				else if (leftFsVersion != null && rightFsVersion != null) {
                    synchronized (flowMonitor) {
                        
                        if(rightSide) {
                        	rofsInfo = new RofsInfo(rightFsVersion, leftFsVersion);
                        }
                        else {
                        	rofsInfo = new RofsInfo(leftFsVersion, rightFsVersion);
                        }

                        logger.d(TAG, "state = notify FlowLock");
						
                        flowMonitor.notify();
                    }
                }
			}
			
			@Override
			public void onCommitChanged(boolean addFileSystem) {
				logger.d(TAG, "function = onFileSystemTypeReceived: " + addFileSystem);
				// Only queries and transfers started after this call see the new value.
				fileSystemUpgrade = addFileSystem;
			}
			
			@Override
			public void onDualAction(FotaStep fotaStep) {
				logger.d(TAG, "function = onAvailableDualActionUpdated: " + fotaStep);
				
				// A restore step marks the file system valid and announces that it is ready to
				// update.
				if (fotaStep == FotaStep.RestoreNewFileSystem) {
					fileSystemValid = true;
					session.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
					notifyStatusChanged(FotaController.this, session.fotaStatus);
				}
			}
			
			@Override
			public void onSingleAction(FotaAction fotaAction) {
				logger.d(TAG, "function = onAvailableSingleActionUpdated: " + fotaAction);
				
				if (fotaAction == FotaAction.RestoreNewFileSystem) {
					fileSystemValid = true;
					session.fotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
					notifyStatusChanged(FotaController.this, session.fotaStatus);
				}
			}
			
			@Override
			public void onStart() {}
			
			@Override
			public void onComplete() {}
			@Override
			public void onCancel() {}
			@Override
			public void onInterrupted() {}
		};

		session = sdkMgr;
		connection = conn;
		device = conn.device;
		LorvevelLinker link = conn.linker;

		this.statusListeners = new ConcurrentLinkedQueue<LorvevelFOTAStatusListener>();
		this.logger = LorvevelLogger.getInstance();

		ConnectionProtocol protocol = device.getPreferredProtocol();

			if (protocol == ConnectionProtocol.PROTOCOL_BLE || protocol == ConnectionProtocol.PROTOCOL_LEA) {
				device.getTargetAddr();
				ConnectionType connectionType = ConnectionType.SPP;
				BleConnection.ConnectionMode connectionMode = BleConnection.ConnectionMode.AUTO;
				UUID serviceUuid = ServiceUuids.SERVICE_UUID;
				UUID txUuid = ServiceUuids.SERVICE_UUID;
				UUID rxUuid = ServiceUuids.SERVICE_UUID;
				device.getRelatedDeviceMAC();
			} else { //SPP
				device.getTargetAddr();
				ConnectionType connectionType = ConnectionType.SPP;
				UUID serviceUuid = ServiceUuids.SERVICE_UUID;
			}
		
		// Binds the manager to the device's target address and the connector's linker.
		this.transferController = new FotaManagerEx(device.getTargetAddr(), link);
		
        ListenerDispatcher exListenerManager = transferController.exListenerManager;
        // Registers the transfer listener directly in the manager's map under the tag while
        // synchronised on the dispatcher, and skips the put when the check finds the tag.
        synchronized (exListenerManager){
            if (!exListenerManager.listeners.contains("AB1562FotaControl")) {
                exListenerManager.lorvevelLogger.d("LorvevelFotaExListenerMgr", "addListener: tag = " + "AB1562FotaControl");
                exListenerManager.listeners.put("AB1562FotaControl", transferListener);
            }
        }
		transferController.addFotaListener("AB1562FotaControl", actionListener);
	}
	
	/**
	 * Static so FotaTransferListener and RebootTask can call it; it runs on the caller's thread
	 * and notifies the single listener first, then every registered one.
	 */
	public static void notifyStatusChanged(FotaController control, FotaStatus status) {
        
		if (control.listener != null) {
			control.listener.onFotaStatusChanged(status);
        }
        
		// Holding the queue's monitor keeps register and unregister, which lock the same object,
		// from interleaving with this loop.
		synchronized (control.statusListeners) {
            
			for (LorvevelFOTAStatusListener l : control.statusListeners) {
				l.onFotaStatusChanged(status);
            }
        }
    }
	
	public static void notifyProgressChanged(FotaController control, int progress) {
		control.logger.d(TAG, "function = notifyFotaProgress: progress: " + progress);
        
		if (control.listener != null) {
			control.listener.onFotaProgressChanged(progress);
        }

        synchronized (control.statusListeners) {
            
        	for (LorvevelFOTAStatusListener l : control.statusListeners) {
                l.onFotaProgressChanged(progress);
            }
        }
    }
	
	@Override
	public int getCurrentProgress() {
		return this.progress;
	}

	@Override
	public boolean applyNewFirmware(int thr) {
		
		logger.d(TAG, "function = applyNewFirmware-begin");
		boolean result = false;
		
		try {
			
			// Commits with thr as the battery threshold. isFotaRunning is set first so later
			// transfer callbacks are acted on. This returns true only once the commit has been
			// issued.
			if ( lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
				this.session.isFotaRunning = true;
				transferController.startCommitProcess(thr);
				result = true;
			}
		
		} 
		catch (Exception e) {
			logger.e(e);
			// Any failure, including an interrupt while waiting for the lock, sets EXCEPTION and
			// returns false.
			session.fotaStatus = FotaStatus.EXCEPTION;
		}
		finally { 
			// Unlocks only when the lock was acquired, since a failed tryLock leaves nothing to
			// release.
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		
		logger.d(TAG, "function = applyNewFirmware-end");

		return result;
	}

	@Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum target) {
        // The Single target sets singleTarget to false, which selects the single-device query;
        // every other target sets it true.
        switch (target) {
        case Single:
            this.singleTarget = false;
            break;

        default:
            this.singleTarget = true;
            break;
        }
        return this.requestDFUInfo();
    }

	@Override
	public FotaInfo requestDFUInfo() {
		
		logger.d(TAG, "function = requestDFUInfo-begin");
		
		try {

			// The lock is held for the whole wait, which is why stopDataTransfer notifies
			// flowMonitor before it tries the lock.
			if (lock.tryLock() || lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				
				synchronized (flowMonitor) {
					// Clearing first means a timeout returns null rather than a stale answer.
					fotaInfo = null;
					leftVersion = null;
					rightVersion = null;
					
					if(!singleTarget) {
						transferController.querySingle();
					}
					else {
						transferController.queryDual();
					}
					
					logger.d(TAG, "state = FlowLock with timeout 5s");
					// wait releases flowMonitor so the action listener can enter its synchronized
					// block; the call resumes on notify or after 5 seconds, whichever comes first.
					flowMonitor.wait(5000);
				}
			}
		}
		catch (Exception e) {
			logger.e(e);
			session.fotaStatus = FotaStatus.EXCEPTION;
		}
		finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		
		logger.d(TAG, "function = requestDFUInfo-end");
		
		// Read after the lock is released, so a late callback can still fill it between the
		// timeout and this return.
		return this.fotaInfo;
	}

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum target) {
        logger.d(TAG, "function = requestROFSVersion-begin");
        
        switch (target) {
        case Single:
            this.singleTarget = false;
            break;
        default:
            this.singleTarget = true;
            break;
        }
        
		try {
			if (lock.tryLock() || lock.tryLock(5000, TimeUnit.MILLISECONDS)) {
				synchronized (flowMonitor) {
                    rofsInfo = null;
                    leftFsVersion = null;
                    rightFsVersion = null;
                    
                    if(!singleTarget) {
                        // A single device is asked only for the agent's version; the dual path
                        // asks both roles and needs two replies.
                        transferController.requestFileSystemVersion(DeviceRole2.AGENT);
                    }
                    else {
                        transferController.requestFileSystemVersion(DeviceRole2.BOTH);
                    }
                    
                    logger.d(TAG, "state = FlowLock with timeout 5s");
                    flowMonitor.wait(5000);
                }
			}
		}
		catch (Exception e) {
			logger.e(e);
			session.fotaStatus = FotaStatus.EXCEPTION;
		}
		finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		
		logger.d(TAG, "function = requestROFSVersion-end");
		
		return this.rofsInfo;
    }

    @Override
	public boolean startDataTransfer(FotaSettings settings, LorvevelFOTAStatusListener listener) {
		
		logger.d(TAG, "function = startDataTransfer-begin");
		logger.d(TAG, "variable = isBackgroundFOTA: " + settings.isBackgroundFOTA());
		logger.d(TAG, "variable = BatteryLevelThrd: " + settings.getBatteryLevelThrd());
		logger.d(TAG, "variable = mIsFileSystemNeedToUpgrade: " + fileSystemUpgrade);
		boolean started = false;

		try {
			if ( lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
				// Reset to UNKNOWN so the catch can tell a failure that already set a specific
				// status from one that did not.
				this.session.fotaStatus = FotaStatus.STATUS_UNKNOWN;

				this.settings = settings;
				this.listener = listener;
				
				String fsImagePath = null;
				
				if(fileSystemUpgrade) {
					// Derives the image path from the left package path; for example,
					// /d/FotaPackage.bin becomes /d/FileSystemImage.bin.
					fsImagePath = settings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
					
					File iFile = new File(fsImagePath);
					
					if(!iFile.exists()) {
						this.session.fotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
						// Throws to reach the catch, which keeps FOTA_BIN_FILE_NOT_FOUND because
						// the status is no longer UNKNOWN.
						throw new Exception("Cannot find the File System img file: " + fsImagePath);
					}
				}
				
				rebootDone = false;
				
				// first FOTA type: firmware images, second: file system image only
				switch (this.settings.getFotaType().ordinal()) {

				case 0:
					if (settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single) {
						transferController.setSingleFilePath(this.settings.getLeftBinFilePath(), fsImagePath);
					}
					else {
						transferController.setDualFilePath(this.settings.getRightBinFilePath(), this.settings.getLeftBinFilePath(), fsImagePath);
					}
					break;
					
				case 1:
					// A file-system-only transfer has no firmware phase, so rebootDone starts true
					// and its progress maps to the upper half.
					rebootDone = true;
					transferController.setDualFilePath(null, null, fsImagePath);
					break;
				}

				ConnectionProtocol protocol = device.getPreferredProtocol();

					ConnectionParams params = null;
					
					// BLE and LEA use BleConnection params with the related device's address and
					// retryCount 0; any other protocol gets SPP params.
					if (protocol == ConnectionProtocol.PROTOCOL_BLE || protocol == ConnectionProtocol.PROTOCOL_LEA) {
						BleConnection bleConnection = new BleConnection(device.getTargetAddr());
						params = bleConnection;
						params.relatedDeviceMac = device.getRelatedDeviceMAC();
						bleConnection.retryCount = 0;
					} else { //SPP
						params = new SppConnectionParams(device.getTargetAddr());
					}
				
				// Sets singleTarget true for a Dual target, the sense the progress and completion
				// handlers rely on.
				singleTarget = settings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual;
				
				// isFotaRunning and STATUS_STARTED are set only after this returns without
				// throwing.
				transferController.start3(params, this.settings.getBatteryLevelThrd(), this.settings.isBackgroundFOTA(), singleTarget);

				this.session.isFotaRunning = true;
				this.session.fotaStatus = FotaStatus.STATUS_STARTED;
				started = true;
			}
		} 
		catch (Exception e) {
			logger.e(e);
			
			if (session.fotaStatus == FotaStatus.STATUS_UNKNOWN)
				session.fotaStatus = FotaStatus.EXCEPTION;
		} 
		finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		
		logger.d(TAG, "function = startDataTransfer-end");

		// Posts to the main looper after the lock is released, on success and on failure alike, so
		// listeners get the final status on that thread.
		Handler handle = new Handler(connection.linker.context.getMainLooper());

		handle.post(new Runnable() {
			public void run() {
				notifyStatusChanged(FotaController.this, session.fotaStatus);
			}
		});
		
		// Returns true only when this call started the transfer.
		return started;
	}

	@Override
	public boolean stopDataTransfer() {
		
		logger.d(TAG, "function = stopDataTransfer-begin");

		boolean result = false;

		// Wakes a query waiting on flowMonitor so it ends early and releases lock, which it could
		// otherwise hold for up to 5 seconds.
		synchronized (flowMonitor) {
			logger.d(TAG, "state = notify FlowLock");
			flowMonitor.notify();
		}
		
		try {
			if ( lock.tryLock() || lock.tryLock(10000, TimeUnit.MILLISECONDS)) {
				
				// Returns true once cancel has been called under the lock.
				transferController.cancel();
				
				result = true;
			}
		} 
		catch (Exception e) {
			logger.e(e);
			session.fotaStatus = FotaStatus.EXCEPTION;
		}
		finally {
			if (lock.isHeldByCurrentThread())
				lock.unlock();
		}
		
		logger.d(TAG, "function = stopDataTransfer-end");

		return result;
	}

	@Override
	public FotaStatus getOTAStatus() {
		return session.fotaStatus;
	}

	@Override
	public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
		logger.d(TAG, "function = registerOTAStatusListener-begin");
		
		synchronized (statusListeners) {
			// The contains check keeps a listener from being added twice, so it is notified once
			// per event.
			if (!statusListeners.contains(listener))
				statusListeners.add(listener);
        }
		
		logger.d(TAG, "function = registerOTAStatusListener-end");
	}

	@Override
	public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
		logger.d(TAG, "function = unregisterOTAStatusListener-begin");
		
		synchronized (statusListeners) {
			if (statusListeners.contains(listener))
				statusListeners.remove(listener);
        }
		
		logger.d(TAG, "function = unregisterOTAStatusListener-end");
	}

	@Override
	public void destroy() {
		logger.d(TAG, "function = destroy-begin");

		// Detaches the manager's host state and data listeners and clears its listener manager;
		// this controller's statusListeners are left as they are.
		FotaManager manager = transferController;
		manager.logger.d("Airoha1562FotaMgr", "destroy()");
		AbstractHost host = manager.host;
		if (host != null) {
			host.removeStateListener("Airoha1562FotaMgr");
			manager.host.removeDataListener("Airoha1562FotaMgr");
		}
		ListenerManager listenerManager = manager.listenerManager;
		synchronized (listenerManager) {
			listenerManager.listeners.clear();
		}
		
		logger.d(TAG, "function = destroy-end");
	}

	@Override
	public void preTransferInit() {}

	@Override
	public void postTransferCleanup() {}

	@Override
	public LorvevelDevice getDevice() {
		return this.device;
	}


}
