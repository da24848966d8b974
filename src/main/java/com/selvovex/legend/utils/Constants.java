/*
 * Holds app-wide settings: BLE service and characteristic UUIDs for the Legend, Lux and bootloader
 * profiles, REST paths, bootloader command bytes, status wrappers and several enums. It also holds
 * mutable flags such as the signed-in user. Most top-level fields are public static and not final,
 * so any code can reassign them at runtime and readers see the last value. Nothing here does work
 * beyond holding values.
 */
package com.selvovex.legend.utils;

import android.os.ParcelUuid;

import com.selvovex.legend.model.UserInfo;

public class Constants {
    public static String KAppID = "2";

    public static class Bluetooth {
        public static ParcelUuid LEGEND_SERVICE_UUID = ParcelUuid.fromString("8E9650F0-7E8A-1873-359F-C40B6D24CC3C");
        /**
         * The Lux service differs from the Legend service only in its second group, 7D8A against
         * 7E8A, and the Lux characteristics follow the same pattern. It is kept as a String, not a
         * ParcelUuid.
         */
        public static String luxServiceUUID = "8E9650F0-7D8A-1873-359F-C40B6D24CC3C";
        public static ParcelUuid BOOTLOADER_SERVICE_UUID = ParcelUuid.fromString("C3116A34-7F58-F9A3-5649-52509FFA5DCA");
        /**
         * Kept in the 16-bit short form, unlike the full 128-bit strings around it.
         */
        public static String BatteryServiceUUID = "180F";
        /**
         * How long one scan runs at most, in ms.
         */
        public static long SCANNING_TIME = 10000L;

        //Characteristic strings for Legend
        public static String chSystemInfoUUID = "8E9650F2-7E8A-1873-359F-C40B6D24CC3C";
        public static String chTemperatureUUID = "8E9650F7-7E8A-1873-359F-C40B6D24CC3C";
        public static String chTemperatureThresholdUUID = "8E9650F3-7E8A-1873-359F-C40B6D24CC3C";
        public static String chPowerIncUUID = "8E9650F8-7E8A-1873-359F-C40B6D24CC3C";
        public static String chLEDIntensityUUID = "8E9650F5-7E8A-1873-359F-C40B6D24CC3C";
        public static String chSystemVoltageUUID = "8E9650FD-7E8A-1873-359F-C40B6D24CC3C";
        public static String chSystemCurrentUUID = "8E9650F4-7E8A-1873-359F-C40B6D24CC3C";
        public static String chBondingPassKeyUUID = "8E9650F1-7E8A-1873-359F-C40B6D24CC3C";
        public static String chBootloaderUUID = "8E9650FF-7E8A-1873-359F-C40B6D24CC3C";
        public static String chManufacturingTestUUID = "8E9650FE-7E8A-1873-359F-C40B6D24CC3C";
        public static String chDeviceNameUUID = "8E9650F9-7E8A-1873-359F-C40B6D24CC3C";

        // Characteristic strings for bootloader
        public static String chBootloaderControl = "C3110001-7F58-F9A3-5649-52509FFA5DCA";
        public static String chBootloaderData = "C3110002-7F58-F9A3-5649-52509FFA5DCA";

        public static class Lux {
            public static String chButtonPressUUID = "8E9650F2-7D8A-1873-359F-C40B6D24CC3C";
            public static String chCoilTemperatureUUID = "8E9650F3-7D8A-1873-359F-C40B6D24CC3C";
            public static String chPassKeyUUID = "8E9650F1-7D8A-1873-359F-C40B6D24CC3C";
            public static String chBootloaderUUID = "8E9650FF-7D8A-1873-359F-C40B6D24CC3C";
            public static String chOscVoltageUUID = "8E9650F5-7D8A-1873-359F-C40B6D24CC3C";
            public static String chOscCurrentUUID = "8E9650F6-7D8A-1873-359F-C40B6D24CC3C";
            public static String chBattVoltageUUID = "8E9650FD-7D8A-1873-359F-C40B6D24CC3C";
            public static String chIdleHeatUUID = "8E9650F9-7D8A-1873-359F-C40B6D24CC3C";
            public static String chDrawHeatUUID = "8E9650FA-7D8A-1873-359F-C40B6D24CC3C";
            public static String chExtendedDrawHeatUUID = "8E9650FB-7D8A-1873-359F-C40B6D24CC3C";
            public static String chDrawHeatTimeoutUUID = "8E9650FC-7D8A-1873-359F-C40B6D24CC3C";
            public static String chPreHeatUUID = "8E9650F8-7D8A-1873-359F-C40B6D24CC3C";
            public static String chMFGTestUUID = "8E9650FE-7D8A-1873-359F-C40B6D24CC3C";
            /**
             * 2A19 is the standard Bluetooth Battery Level characteristic, in short form, and
             * belongs under the 180F Battery Service.
             */
            public static String chBatteryUUID = "2A19";
        }
    }

    public static class API {
        public static String BASE_URL = "https://vendor.example/";
        /**
         * Computed once at class initialization, so reassigning BASE_URL later does not change
         * apiRootURL.
         */
        public static String apiRootURL = BASE_URL+"wp-json/";
        /**
         * These paths are relative to apiRootURL, which NetworkManager puts in front of each one.
         */
        public static String login = "jwt-auth/v1/token";
        public static String signup = "wp/v2/users/register";
        public static String forgotPass = "wp/v2/users/lostpassword";
        public static String firmware = "acf/v3/pages/2829";
        public static String CONNECTION_FAILED_MSG = "Could not connect to server.";
        public static String NO_VERSION_FOUND = "No firmware version information.";
    }

    /**
     * An inner class, but its constants are compile-time and read as
     * Constants.BootloaderCommand.getStatus. BootloaderNotification compares them with the second
     * byte of a 0x60 reply.
     */
    public class BootloaderCommand {
        public final static byte initialize = 0x01;
        public final static byte reboot = 0x02;
        public final static byte getStatus = 0x03;
        public final static byte getVersion = 0x04;
    }

    /**
     * FirmwareStatus and BootloaderStatus only wrap a raw int without reading any meaning into it.
     * Callers pass a signed byte, so 0x80 to 0xFF arrive as negative values.
     */
    public static class FirmwareStatus {
        private final int value;

        public FirmwareStatus(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public static class BootloaderStatus {
        private final int value;

        public BootloaderStatus(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * BootloaderNotification picks a value from the packet's first two bytes, and notify is the
     * fallback.
     */
    public enum BooterLoaderNotificationType {
        notify,
        status,
        version
    }

    public enum LegendDeviceScanMode {
        legend,
        bootloader
    }
    /**
     * Null until some code assigns it.
     */
    public static UserInfo currentUser;
    /**
     * Two rows, each holding a single empty string.
     */
    public static String[][] DevNames = {{""}, {""}};
    public static String commontFontFamilyName = "ITCAvantGardeStd-Md";

    public static class UBLConstants {
        /**
         * A block is 16 bytes and one read takes 8 blocks, so a read covers 128 bytes. The 3
         * header blocks span 48 bytes.
         */
        public static int UBL_BLOCK_SIZE = 16;
        public static int UBL_BLOCK_PER_READ = 8;
        public static int UBL_HEADER_BLOCKS = 3;
    }

    public enum NotificationType {
        deviceConnected,
        ledIntensityFetched,
        powerThresholdFetched,
        firmwareInfoFetched,
        deviceNameFetched,
        firmwareDisconnected,
        firmwareUpdated,
        firmwareUpdatedAlready,
        forgetDevice
    }

    public enum ManufacturingTestCommand {
        /**
         * Each command has an explicit code from 0 to 10 returned by getValue. Here the codes
         * match declaration order, but getValue does not use ordinal.
         */
        disableInterface(0),
        setLED(1),
        setPower(2),
        shutdown(3),
        setState(4),
        getInductionData(5),
        pwmPeriod(6),
        inductionPower(7),
        inductionEnable(8),
        startFreqMeasurement(9),
        inductionDetail(10);

        private final int value;
        ManufacturingTestCommand(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    public enum FirmwareUpgradeStatus {
        checkingVersion,
        initializing,
        sendingPackets,
        finished
    }

    public static String privacyPolicyURL = "https://www.vendor.example/privacy";
    public static String termsOfUseURL = "https://www.vendor.example/terms";
    /**
     * A Boolean wrapper, so it can hold null if assigned one.
     */
    public static Boolean betaAllowed = false;
    public static boolean isFromSettings = false;
    /**
     * 0b1111 is 15, with the lowest four bits set.
     */
    public static int LED_Val = 0b1111;

    public static String tutorialVideoURL = "https://media.vendor.example/video/tutorial.mp4";
}
