/*
 * Describes a firmware image by its version string, download URL, release date in Unix seconds and
 * raw image bytes. The constructor fills these from a FirmwareItem's metadata. initFirmwareData
 * overwrites the version and date from an image header and keeps the bytes after the header. It is
 * Serializable, so the whole object can be passed around.
 */
package com.selvovex.legend.model;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FirmwareInfo implements Serializable {

    public String version, url;
    public byte[] rawData;
    public int date;

    public FirmwareInfo(FirmwareItem item) {
        this.version = item.getVersion();
        this.url = item.getFile();
        if (item.getDate() != null) {
            String dateString = item.getDate();
            // The date is read as UTC in "yyyy-MM-dd HH:mm:ss" form. An unparsable string falls
            // back to the current time rather than failing.
            SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date cvaDate;
            try {
                cvaDate = formatter.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                cvaDate = new Date();
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(cvaDate);
            long milliTime = cal.getTimeInMillis();
            // The milliseconds are divided by 1000 and cast to int, so "2020-01-01 00:00:00" gives
            // 1577836800.
            this.date = (int) (milliTime/1000);
        }
        else
            this.date = 0;
    }


    public void initFirmwareData(byte[] data) {
        // Header bytes 17 to 20 are the four version parts and bytes 21 to 24 a little-endian
        // date. The image body starts at offset 32, so data needs at least 32 bytes.
        this.version = String.valueOf(data[17])+"."+String.valueOf(data[18])+"."+String.valueOf((data[19]))+"."+String.valueOf(data[20]);
        IntBuffer intBuf =
                ByteBuffer.wrap(Arrays.copyOfRange(data, 21,25))
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asIntBuffer();
        int[] array = new int[intBuf.remaining()];
        intBuf.get(array);
        this.date = array[0];
        this.rawData = Arrays.copyOfRange(data, 32,data.length);
    }

}
