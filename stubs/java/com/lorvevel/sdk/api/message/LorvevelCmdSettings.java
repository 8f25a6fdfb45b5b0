// Stands in for the vendor SDK's public API (com.lorvevel.sdk.api): a custom command sent as is, and the
// packet type its response is expected to have.
package com.lorvevel.sdk.api.message;

public class LorvevelCmdSettings {
    private byte[] command;
    private byte respType;

    public byte[] getCommand() {
        return command;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public byte getRespType() {
        return respType;
    }

    public void setRespType(byte respType) {
        this.respType = respType;
    }
}
