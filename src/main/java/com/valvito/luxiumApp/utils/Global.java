/*
 * Holds app-wide constants and mutable static state: event key strings, request codes, timing
 * values, connection-state codes, text commands for the lamp, mode names, GATT UUIDs and a few
 * shared flags. Complete GET and SET commands end in a newline, while some SET entries stop
 * without one. The public static non-final fields, such as the Bluetooth manager and adapter, the
 * color values and the flags, have no synchronization, so every reader and writer shares one copy.
 * Two helper methods adjust an activity window and shorten a MAC address.
 */
package com.valvito.luxiumApp.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.view.View;
import android.view.WindowManager;

import java.util.UUID;

public class Global {
    /**
     * Event keys share one dotted prefix, and each name matches a callback in
     * CommunicationListener.
     */
    public static final String ACTION_GATT_CONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_CONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTING = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTING";
    public static final String ACTION_GATT_DISCONNECTED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.valvito.luxium.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    public static final String ACTION_CHARACTERISTIC_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_WRITE_COMPLETED";
    public static final String ACTION_CHARACTERISTIC_READ = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_READ";
    public static final String ACTION_CHARACTERISTIC_CHANGED = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_CHANGED";
    /**
     * The only event key here with no matching CommunicationListener callback.
     */
    public static final String ACTION_CHARACTERISTIC_DATA = "com.valvito.luxium.bluetooth.le.ACTION_CHARACTERISTIC_DATA";

    public static final String ACTION_DESCRIPTOR_WRITE_COMPLETED = "com.valvito.luxium.bluetooth.le.ACTION_DESCRIPTOR_WRITE_COMPLETED";

    public static final String EXTRA_ADDRESS = "com.valvito.luxium.bluetooth.le.EXTRA_ADDRESS";

    /**
     * The two request codes are kept distinct so each one identifies a single request.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH  = 10;
    public static final int REQUEST_PERMISSION_LOCATION  = 20;

    /**
     * Static references start out null, so reading these before they are assigned yields null.
     */
    public static BluetoothManager gBluetoothManager;
    public static BluetoothAdapter gBluetoothAdapter;

    public static final long SCAN_PERIOD = 5000;

    /**
     * Numbered 0 to 3 in the same order as the listener's connecting, connected, disconnecting and
     * disconnected callbacks.
     */
    public static final int STATE_CONNECTING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_DISCONNECTED = 3;

    /**
     * Each GET command is the letter G, one more character, optional zeros and a closing newline.
     */
    public static final String GET_STATIC_COLOR_SELECTOR_CMD = "Gc000\n";
    public static final String GET_DMX_ADDRESS_CMD = "Gd\n";
    public static final String GET_GLOBAL_STATIC_MASTER_LEVEL_CMD = "Gg000\n";
    public static final String GET_HEAT_CMD = "Gh000\n";
    public static final String GET_KILL_CMD = "Gk000\n";
    public static final String GET_BATTERY_VOLTAGE_CMD = "Gb\n";

    public static final String GET_MODE_CMD = "Gm\n";

    /**
     * Each _VALUE equals the two characters before the newline of a SET_MODE command: WHITE "0A"
     * with Sm0000A, COLOR "03" with Sm00003, SEQUENCE "02" with Sm00002 and DMX "00" with Sm00000.
     */
    public static final String MODE_WHITE = "WHITE";
    public static final String MODE_WHITE_VALUE = "0A";

    public static final String MODE_COLOR = "COLOR";
    public static final String MODE_COLOR_VALUE = "03";

    public static final String MODE_SEQUENCE = "SEQUENCE";
    public static final String MODE_SEQUENCE_VALUE = "02";

    public static final String MODE_DMX = "DMX";
    public static final String MODE_DMX_VALUE = "00";

    public static final String GET_BALLYHOO_SEQUENCE_SELECTOR_CMD = "Gs\n";
    public static final String GET_STATIC_STANDARD_WHITE_SELECTOR_CMD = "Gw\n";
    public static final String GET_RESPONSE_TIME_SELECTOR_CMD = "Gr000\n";
    public static final String GET_FIRMWARE_VERSION_NUMBER_CMD = "Gv\n";
    public static final String GET_NICKNAME_CMD = "Gn\n";
    public static final String GET_QUARTET_LEVELS_CMD = "G4000\n";

    public static final String SET_ACCESS_CODE_CMD = "Sa000000\n";
    public static final String SET_STATIC_COLOR_SELECTOR_CMD = "Sc00017\n";
    /**
     * Like Sg000, Ss000, Sw000, Sr000 and S4000, this entry has no trailing newline, unlike the
     * complete commands around it.
     */
    public static final String SET_DMX_ADDRESS_CMD = "Sd000";
    public static final String SET_IDENTIFY_CMD = "S4000";
    public static final String SET_EMITTER_TEST_BITMAP_CMD = "Se00000\n";
    public static final String SET_GLOBAL_STATIC_MASTER_LEVEL_CMD = "Sg000";
    /**
     * The enable and disable pairs for identify, kill, BLE lock and override differ only in the
     * final digit, 1 against 0.
     */
    public static final String SET_IDENTIFY_ENABLE_CMD = "Si0001\n";
    public static final String SET_IDENTIFY_DISABLE_CMD = "Si0000\n";

    /**
     * These two differ only in their last two characters, FF against 00, and share the S4000 start
     * of SET_IDENTIFY_CMD.
     */
    public static final String SET_IDENTIFY_WHITE_CMD = "S4000000000FF\n";
    public static final String SET_IDENTIFY_BLACK_CMD = "S400000000000\n";

    public static final String SET_KILL_ENABLE_CMD = "Sk0001\n";
    public static final String SET_KILL_DISABLE_CMD = "Sk0000\n";

    public static final String SET_BLE_LOCK_ENABLE_CMD = "Sl0001\n";
    public static final String SET_BLE_LOCK_DISABLE_CMD = "Sl0000\n";

    /**
     * The character before the newline runs from 0 to 7, then A for the white static mode.
     */
    public static final String SET_MODE_NORMALDMX512_CMD = "Sm00000\n";
    public static final String SET_MODE_DMXMIXER_CMD = "Sm00001\n";
    public static final String SET_MODE_BALLYHOO_CMD = "Sm00002\n";
    public static final String SET_MODE_STATICCOLOR_CMD = "Sm00003\n";
    public static final String SET_MODE_DMXEMITTERTEST_CMD = "Sm00004\n";
    public static final String SET_MODE_EMITTERTEST_CMD = "Sm00005\n";
    public static final String SET_MODE_FACTORY_CMD = "Sm00006\n";
    public static final String SET_MODE_UNDEFINED_CMD = "Sm00007\n";
    public static final String SET_MODE_WHITE_STATIC_CMD = "Sm0000A\n";

    public static final String SET_OVERRIDE_ENABLE_CMD = "So0001\n";
    public static final String SET_OVERRIDE_DISABLE_CMD = "So0000\n";

    public static final String SET_CURRENT_MODE_POWERUP_CMD = "Sp000\n";
    public static final String SET_BALLYHOO_SEQUENCE_SELECTOR_CMD = "Ss000";

    public static final String SET_USER_DEFINED_COLOR_CMD = "Su00017\n";
    public static final String SET_STATIC_STANDARD_WHITE_SELECTOR_CMD = "Sw000";

    public static final String SET_RESET_WIDMX_RADIO_CMD = "Sx000\n";

    public static final String SET_RESPONSE_TIME_SELECTOR_CMD = "Sr000";
    /**
     * Both extend the Sr000 text of SET_RESPONSE_TIME_SELECTOR_CMD with 01 or 03 plus a newline.
     */
    public static final String SET_RESPONSE_TIME_FAST_SELECTOR_CMD = "Sr00001\n";
    public static final String SET_RESPONSE_TIME_SLOW_SELECTOR_CMD = "Sr00003\n";

    public static final int RESEND_COMMAND_COUNT = 10;


    /**
     * The inclusive range 0..511 spans 512 values, and 511 has three digits, which matches
     * DMX_ADDRESS_LENGTH.
     */
    public static final int DMX_MIN = 0;
    public static final int DMX_MAX = 511;
    public static final int DMX_ADDRESS_LENGTH = 3;

    public static final int NEW_GROUP_ID = 10000;

    /**
     * Mutable shared color channels start at 0, and BRIGHT starts at 100.
     */
    public static int RED = 0;
    public static int GREEN = 0;
    public static int BLUE = 0;
    public static int WHITE = 0;

    public static final long SEND_COMMAND_PERIOD = 60;

    public static double BRIGHT = 100;

    public static enum MAIN_CMD_TYPE {
        GET,
        SET;
    }

    /**
     * ordinal() follows declaration order, so inserting or reordering constants changes the number
     * behind each constant.
     */
    public static enum SUB_CMD_TYPE {
        SET_ACCESS_CODE_CMD_TYPE,
        GET_STATIC_COLOR_SELECTOR_CMD_TYPE,
        SET_STATIC_COLOR_SELECTOR_CMD_TYPE,
        GET_DMX_ADDRESS_CMD_TYPE,
        SET_DMX_ADDRESS_CMD_TYPE,
        SET_EMITTER_TEST_BITMAP_CMD_TYPE,
        GET_GLOBAL_STATIC_MASTER_LEVEL_CMD_TYPE,
        SET_GLOBAL_STATIC_MASTER_LEVEL_CMD_TYPE,
        SET_IDENTIFY_CMD_TYPE,
        GET_KILL_CMD_TYPE,
        SET_KILL_CMD_TYPE,
        SET_BLE_LOCK_CMD_TYPE,
        GET_MODE_CMD_TYPE,
        SET_MODE_CMD_TYPE,
        SET_OVERRIDE_CMD_TYPE,
        SET_CURRENT_MODE_POWERUP_CMD_TYPE,
        GET_BALLYHOO_SEQUENCE_SELECTOR_CMD_TYPE,
        SET_BALLYHOO_SEQUENCE_SELECTOR_CMD_TYPE,
        SET_USER_DEFINED_COLOR_CMD_TYPE,
        GET_STATIC_STANDARD_WHITE_SELECTOR_CMD_TYPE,
        SET_STATIC_STANDARD_WHITE_SELECTOR_CMD_TYPE,
        SET_RESET_WIDMX_RADIO_CMD_TYPE,
        GET_HEAT_CMD_TYPE,
        GET_FIRMWARE_VERSION_NUMBER_CMD_TYPE,
    }

    /**
     * The standard Client Characteristic Configuration descriptor, written in the 16-bit Bluetooth
     * base UUID form like the two entries that follow.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_LAMP_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_TX_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * A full 128-bit UUID, not in the Bluetooth base form the others use.
     */
    public static final UUID UUID_RX_CHARACTERISTIC = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");

    /**
     * Starts false, and any class can change it.
     */
    public static boolean gFirstTouchColorWheel = false;

    public static enum FUNCTION_TYPE {
        NONE_FUNCTION,
        FLASH_FUNCTION,
        DMX_ADDRESS_FUNCTION,
        UNPAIR_FUNCTION
    }

    /**
     * Starts at FLASH_FUNCTION, not NONE_FUNCTION.
     */
    public static FUNCTION_TYPE gFunctionType = FUNCTION_TYPE.FLASH_FUNCTION;

    /**
     * Sets the fullscreen visibility flag on the decor view and also adds the fullscreen window
     * flag, so the status bar is hidden by both means.
     */
    public static void hideStatusbar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Short name from the last two parts of a MAC address, e.g. "-EEFF"
    public static String getDeviceName(String address) {
        String name = address;
        // "AA:BB:CC:DD:EE:FF" splits into six parts, and the last two give the result. A string
        // with no colon gives one part and comes back unchanged, while a null address throws a
        // NullPointerException here.
        String[] temps = address.split(":");
        if(temps.length >= 2) {
            name = "-" + temps[temps.length - 2] + temps[temps.length - 1];
        }
        return name;
    }

    /**
     * Both flags start false and are shared by every class that reads them.
     */
    public static boolean gGetDMXAddress = false;
    public static boolean gGetDMXAddressDone = false;

}
