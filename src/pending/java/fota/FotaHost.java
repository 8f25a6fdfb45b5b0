package fota;

import config.DualFotaConfig;
import config.FotaFileInfo;
import device.DeviceRole2;
import app.host.AbstractHost;
import worker.StageTable;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The operations an update step uses on its manager: sending commands and data, retry counts,
 * partition and file details, and the running, commit and abort flags.
 */
public interface FotaHost {
  byte getCommandId();

  void setBaseline(int i);

  void reportStatus(FotaResult fotaResult);

  void storeKeys(byte[] bArr, byte[] bArr2);

  void setRole(DeviceRole2 deviceRole);

  boolean isConnected();

  void handleResponse(byte[] bArr);

  void cancelTransfer();

  ReentrantLock getLock();

  void resetState();

  void onFotaFinished();

  void setSafeLevel(int i);

  void setCommitting(boolean z);

  void sendCommand(byte command, short value);

  StageTable.SkipType getSkipType();

  void setWaiting(boolean z);

  void writeData(byte[] bArr);

  boolean isDoingCommit();

  int getFileSize();

  FotaFileInfo getFileInfo();

  void abortFota();

  void sendRequest(byte b, int i);

  void setAttempts(int i);

  DualFotaConfig getConfig();

  int getAttempts();

  boolean isRunning();

  void setErrorMessage(String str);

  void sendPacket(byte[] bArr);

  AbstractHost getChannel();

  int getPartition();

  void setPartition(int partitionAddr);

  int getBlockSize();

  void setFlashAllowed(boolean z);

  InputStream getInputStream();

  void setSkipType(StageTable.SkipType skipType);

  int getProgress();

  boolean isAborted();

  void setResponseCode(byte b);

  InputStream openInputStream();

  int getPacketSize();
}
