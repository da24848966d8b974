/*
 * Static helpers for Bluetooth LE bytes. One walks an advertisement's scan record and collects
 * every service UUID it lists. The others read unsigned little-endian integers out of byte arrays.
 */
package com.selvovex.legend.ble.bleUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Util {

    /**
     * The service UUIDs listed in an advertisement's scan record (AD types 0x02 to 0x07).
     */
    public static List<UUID> parseUUIDs(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // Each record is a length byte, a type byte and length-1 data bytes. The loop stops on a
        // zero length or on a length that runs past the end of the array.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get() & 0xff;
            // From here length counts only the data bytes, so the skip at the end of the loop
            // lands on the next record.
            length--;
            if (type == 0x02 || type == 0x03) {
                for (; length >= 2; length -= 2) {
                    // A short UUID is placed into the Bluetooth base UUID, so a value of 0x1234
                    // becomes 00001234-0000-1000-8000-00805f9b34fb.
                    uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xffff)));
                }
            } else if (type == 0x04 || type == 0x05) {
                for (; length >= 4; length -= 4) {
                    uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getInt() & 0xffffffffL)));
                }
            } else if (type == 0x06 || type == 0x07) {
                for (; length >= 16; length -= 16) {
                    // The 128-bit form is stored least significant half first, so the first long
                    // read is the low half.
                    long lsb = buffer.getLong();
                    uuids.add(new UUID(buffer.getLong(), lsb));
                }
            }
            // Skips the data bytes still unread, including all data of record types that are not
            // collected.
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }

    /**
     * Unsigned little-endian value of up to four bytes.
     */
    public static int byteArrayToInt(byte[] bytes) {
        return getBytesToInt(bytes, 0, bytes.length);
    }

    /**
     * Unsigned little-endian value of length bytes from offset.
     */
    public static int getBytesToInt(byte[] bytes, int offset, int length) {
        int value = 0;
        // Builds the value from the last byte down, so {0x34, 0x12} gives 0x1234. With more than
        // four bytes, the bytes at the end of the range are shifted out of the int.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
