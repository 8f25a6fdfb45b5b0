/*
 * Contract that a FOTA manager offers to the steps that drive a transfer. It covers sending
 * commands, packets and data, handling responses, and reporting status and battery state. It also
 * exposes progress, timeout, packet and block sizes, a lock, commit and waiting flags, the file
 * size, file info and input streams. Implementations hold the transfer state, and steps read and
 * update it only through these methods.
 */
package fota;

import config.DualFotaConfig;
import config.FotaFileInfo;
import device.DeviceRole2;
import app.host.AbstractHost;
import worker.FotaStage;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public interface FotaHost {
  byte getCommandId();

  void reportStatus(FotaResult fotaResult);

  void storeKeys(byte[] bArr, byte[] bArr2);

  void setRole(DeviceRole2 deviceRole);

  boolean isConnected();

  void handleResponse(byte[] bArr);

  void cancelTransfer();

  ReentrantLock getLock();

  void resetState();

  void onFotaFinished();

  void setCommitting(boolean z);

  void sendCommand(byte command, short value);

  /**
   * The stage is typed as FotaStage.SkipType, the same type that steps use when they register
   * stages they can skip.
   */
  FotaStage.SkipType getStage();

  void setWaiting(boolean z);

  void writeData(byte[] bArr);

  boolean isDoingCommit();

  int getFileSize();

  FotaFileInfo getFileInfo();

  void abortFota();

  void onDelayComplete();

  void notifyBatteryStatus(byte b, int i);

  DualFotaConfig getDualConfig();

  int getAttempts();

  boolean isRunning();

  void setErrorMessage(String str);

  void sendPacket(byte[] bArr);

  AbstractHost getHost();

  void setTimeout(int i);

  int getTimeout();

  void setProgress(int i);

  void setPacketSize(int i);

  void setBlockSize(int i);

  int getBlockSize();

  void setFlashAllowed(boolean z);

  InputStream getInputStream();

  void setStage(FotaStage.SkipType skipType);

  int getProgress();

  boolean isAgentRight();

  void setResponseCode(byte b);

  InputStream openInputStream();

  int getPacketSize();
}
