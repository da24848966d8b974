/*
 * Parses a raw bootloader packet into typed fields. The constructor sorts the packet by its first
 * byte and, for a 0x60 reply, by its second byte. It then fills either the status and block number
 * or the version fields. getVersion formats the version fields, and fields outside the chosen kind
 * keep their defaults.
 */
package com.selvovex.legend.model;

import com.selvovex.legend.ble.bleUtil.Util;
import com.selvovex.legend.utils.Constants;

public class BootloaderNotification {

    public Constants.BooterLoaderNotificationType notificationType = Constants.BooterLoaderNotificationType.notify;
    public int hardwareVersionMajor = 0;
    public int hardwareVersionMinor = 0;
    public int versionMajor = 0;
    public int versionMinor = 0;
    public int versionBuild = 0;
    public int versionRevision = 0;
    public int versionDate = 0;
    public Constants.FirmwareStatus fstatus;
    public Constants.BootloaderStatus status;
    public int blockNumber;

    public BootloaderNotification(byte[] data) {
        // A first byte of 0x40 marks a notify, and 0x60 marks a reply whose second byte echoes the
        // command. Any other first byte, or a 0x60 reply to another command, keeps the default
        // notify type and is parsed as status.
        if (data[0] == 0x40) {
            this.notificationType = Constants.BooterLoaderNotificationType.notify;
        } else {
            if (data[0] == 0x60) {
                if (data[1] == Constants.BootloaderCommand.getStatus) {
                    this.notificationType = Constants.BooterLoaderNotificationType.status;
                } else if (data[1] == Constants.BootloaderCommand.getVersion) {
                    this.notificationType = Constants.BooterLoaderNotificationType.version;
                }
            }
        }
        if ((this.notificationType == Constants.BooterLoaderNotificationType.notify) ||
                (this.notificationType == Constants.BooterLoaderNotificationType.status)) {
            // The status is the last byte, and the block number is two bytes starting at offset 2,
            // read by Util.getBytesToInt.
            this.status = new Constants.BootloaderStatus(data[data.length -1]);
            this.blockNumber = Util.getBytesToInt(data, 2,2);
        }
        else {
            // A version reply needs at least 12 bytes. Java bytes are signed, so a byte above 0x7F
            // becomes a negative int.
            this.versionMajor = data[2];
            this.versionMinor = data[3];
            this.versionBuild = data[4];
            this.versionRevision = data[5];
            this.hardwareVersionMajor = data[10];
            this.hardwareVersionMinor = data[11];
            this.fstatus = new Constants.FirmwareStatus(data[data.length -1]);
        }

    }

    public String getVersion() {
        return String.valueOf(versionMajor)+"."+ String.valueOf(versionMinor)+"."+String.valueOf(versionRevision)+"."+String.valueOf(versionBuild);
    }
}
