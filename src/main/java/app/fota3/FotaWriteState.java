/*
 * Builds, queues and tracks the single write-state command of a firmware-update step. By mode, the
 * constructor fixes the step name and either the expected response type or the command id. prepare
 * encodes the state as a little-endian payload and wraps it in an EraseStatusCommand for mode 0 or
 * a CompareCommand otherwise. It then offers the command to the shared command queue and files it
 * in the command map under the step name. onResponse fetches that entry by the same name to mark
 * it Success, so prepare must run first.
 */
package app.fota3;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import fota.FotaHost;
import lorvevel.listeners.AncLogHelper;
import race.CompareCommand;
import packet2.CommandPacket;
import packet2.PacketStatus;
import racecmd.EraseStatusCommand;
import worker.FotaStep;

/**
 * Write-state step. Mode 1 sets up the TWS variant in the constructor. prepare and
 * onResponse treat mode 0 as single-device and every other mode as TWS.
 */
public final class FotaWriteState extends FotaStep {
      /**
       * State value sent by prepare; only its low 16 bits are encoded, so for example 0x1234
       * becomes the bytes 0x34, 0x12.
       */
      public final int value;
    
   public final int mode;

   public FotaWriteState(FotaHost host, int value, int mode) {
     super(host);
     
     this.mode = mode;
     byte twsMode = 1;
     if (mode == twsMode) {
       this.value = value;
       // Only mode 1 sets this; 93 is the response type that the non-zero branch of onResponse
       // insists on.
       raceType = 93;
       super.stepName = "FotaStageTwsWriteState";
     } else {
       super.raceId = 7174;
       this.value = value;
       super.stepName = "FotaStage_WriteState";
     }
   }
   
   @Override
   public final void prepare() {
     int state = this.value;
     int currentMode = this.mode;
     Map map = (Map)super.cmdMap;
     ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue)super.cmdQueue;
     switch(currentMode) {
       case 0:
    	   byte[] payload = new byte[2];
           payload[0] = (byte)(state & 255);
           payload[1] = (byte)(state >> 8 & 255);
           EraseStatusCommand eraseCommand = new EraseStatusCommand(2, payload);
           queue.offer(eraseCommand);
           map.put(super.stepName, eraseCommand);
    	   return;
       default:
           // TWS payload repeats the little-endian state for both sides
           byte[] twsPayload = new byte[4];
           twsPayload[0] = (byte)(state & 255);
           twsPayload[1] = (byte)(state >> 8 & 255);
           twsPayload[2] = twsPayload[0];
           twsPayload[3] = twsPayload[1];
           CommandPacket command = new CompareCommand(5, twsPayload);

           // Keeps the step's tracked id equal to the id of the command that is actually queued.
           super.raceId = command.id;
           queue.offer(command);
           map.put(super.stepName, command);
     }
   }
   
   @Override
   public final boolean onResponse(byte[] data, byte status, int type) {
      int currentMode = this.mode;
      Map<String, CommandPacket> commands = (Map)super.cmdMap;
      boolean result = true;
      switch(currentMode) {
        case 0:
           if (status != 0) {
             return false;
           }

           CommandPacket command = (CommandPacket)commands.get(super.stepName);
           // A repeat response for a command already marked Success returns false, so each command
           // is counted once.
           if (command.status == PacketStatus.Success) {
              return false;
           }

           command.status = PacketStatus.Success;
           return result;
        default:
           if (type != 93) {
             logger.d(super.stepName, AncLogHelper.concat("state = raceType: ", type));
             return false;
           }

           if (status != 0) {
             return false;
           }

           CommandPacket twsCommand = (CommandPacket)commands.get(super.stepName);
           if (twsCommand.status == PacketStatus.Success) {
               return false;
           }

           twsCommand.status = PacketStatus.Success;
           return result;
       }
   }
}
