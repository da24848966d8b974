/*
 * Decodes a bootloader version payload into firmware and hardware versions, a firmware date, a
 * serial ID and a Lux flag, and renders them as text. Until setData runs, every number is zero and
 * isLux is false. The payload length picks the layout. At 18 bytes or more the ID comes from
 * offset 10. Shorter payloads may be marked Lux by hardware version and take the ID from offset 12
 * when at least 16 bytes exist.
 */
package com.selvovex.legend.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public class BootloaderVersion {
    public int firmwareVersionMajor = 0;        // Major firmware version
    public int firmwareVersionMinor = 0;        // Minor firmware version
    public int firmwareVersionPatch = 0;        // Patch firmware version
    public int firmwareVersionBuild = 0;        // Build number of the firmware.
    public int firmwareDate = 0;                // The date of the firmware release
    public int hardwareVersionMajor = 0;        // Major hardware version
    public int hardwareVersionMinor = 0;        // Minor hardware version
    public int serialNumberID = 0;              // Device model ID from device
    public int serialNumberDate = 0;            // Device model date from device
    public boolean isLux = false;

    /**
     * Needs at least 10 bytes, or an ArrayIndexOutOfBoundsException is thrown. isLux is reset
     * first so a reused instance does not keep an earlier result.
     */
    public void setData(byte[] data) {
        isLux = false;
        this.firmwareVersionMajor = data[0];
        this.firmwareVersionMinor = data[1];
        this.firmwareVersionPatch = data[2];
        this.firmwareVersionBuild = data[3];
        // Bytes 4 to 7 form one little-endian int, so bytes 0x10 0x00 0x00 0x00 read as 16. The
        // buffer holds exactly one int, so the array has one element.
        IntBuffer intBuf =
                ByteBuffer.wrap(Arrays.copyOfRange(data, 4, 8))
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asIntBuffer();
        int[] array = new int[intBuf.remaining()];
        intBuf.get(array);
        this.firmwareDate = array[0];
        // Four 0xFF bytes read as -1, which is taken as no date and stored as 0.
        if (this.firmwareDate == -1) {                   // if empty date
            this.firmwareDate = 0;
        }
        this.hardwareVersionMajor = data[8];
        this.hardwareVersionMinor = data[9];
        // In this long layout isLux stays false whatever the hardware version.
        if (data.length >= 18) {
            intBuf =
                    ByteBuffer.wrap(Arrays.copyOfRange(data, 10,14))
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asIntBuffer();
            array = new int[intBuf.remaining()];
            intBuf.get(array);
            this.serialNumberID = array[0];
        }
        else {
            // Only hardware 1.0 or 1.30 in the short layout counts as Lux.
            this.isLux = ((this.hardwareVersionMajor == 1)  &&
                    ((this.hardwareVersionMinor == 0) || (this.hardwareVersionMinor == 30)));
            // With 10 to 15 bytes, serialNumberID is not touched and keeps its previous value,
            // which is 0 on a fresh instance.
            if (data.length >= 16) {
                intBuf =
                        ByteBuffer.wrap(Arrays.copyOfRange(data, 12,16))
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .asIntBuffer();
                array = new int[intBuf.remaining()];
                intBuf.get(array);
                this.serialNumberID = array[0];
            }
        }
    }

    public String firmwareVersionString() {
        return String.valueOf(this.firmwareVersionMajor)+"."+
                String.valueOf(this.firmwareVersionMinor)+"."+
                String.valueOf(this.firmwareVersionPatch)+"."+
                String.valueOf(this.firmwareVersionBuild);
    }

    public String modelNumberString() {
        String output;
        if (this.isLux) {
            // An ID of 0 gives plain "Lux", and ID 42 gives "Lux 42". The non-Lux branch always
            // adds the ID, so ID 0 gives "Legend 0".
            if (this.serialNumberID == 0)
                output = "Lux";
            else
                output = "Lux " + String.valueOf(this.serialNumberID);
        }
        else {
            output = "Legend " + String.valueOf(this.serialNumberID);
        }
        return output;
    }

}
