/*
 * Base for every packet: a little-endian buffer whose first int is the whole packet's length in
 * bytes, header included, and whose second int is the ID. Client-to-server and server-to-client
 * IDs both start at 0, so an ID's meaning depends on direction.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class Packet {

    public static final int ID_ERROR_NETWORK_DISCONNECT = -1;
    public static final int ID_ERROR_TIME_OUT = -2;
    public static final int ID_CS_CONNECT = 0;
    public static final int ID_CS_DISCONNECT = 1;
    public static final int ID_CS_CUSTOMIZE = 2;
    public static final int ID_CS_REQUEST_GAME_STATE = 3;
    public static final int ID_CS_SEND_DATA_SCHEMA = 4;
    public static final int ID_SC_CONNECT_DONE = 0;
    public static final int ID_SC_GAME_START = 1;
    public static final int ID_SC_GAME_END = 2;
    public static final int ID_SC_UPDATE_USER_INFO = 3;
    public static final int ID_SC_STARTPHONECALL = 4;
    public static final int ID_SC_GAME_STATE = 5;
    public static final int ID_SC_PLAYERPROFILE = 6;
    public static final int ID_SC_CHAPTERENDEVENTS = 7; 
    public static final int ID_RESULT_OK = 0;
    public static final int ID_RESULT_VERSION_MISMATCH = 1;
    public static final int ID_RESULT_ALREADY_CONNECTED = 2;
    protected ByteBuffer mByteBufer;

    public static final int POSITION_LENGTH = 0;
    /**
     * 0 + 32 / 8 = 4, so the ID sits right after the 4-byte length.
     */
    public static final int POSITION_ID = POSITION_LENGTH + Integer.SIZE / Byte.SIZE;

    /**
     * Requires at least the 8-byte header and a buffer limit equal to the length field; it sets
     * little-endian order first so that field reads correctly.
     */
    public void checkPacket() throws PacketException {
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);
        if (mByteBufer.limit() < 8) {
            throw new PacketException("Packet is too short: less than 8 byte");
        } else if (mByteBufer.limit() != mByteBufer.getInt(POSITION_LENGTH)) {
            throw new PacketException(
                    "Packet length differ to Length value");
        }
    }

    public int length() {
        return mByteBufer.getInt(POSITION_LENGTH);
    }

    public int getID() {
        return (mByteBufer.getInt(POSITION_ID));
    }

    /**
     * Returns the whole backing array, not only the part up to the limit.
     */
    public byte[] getByte() {
        return mByteBufer.array();
    }
}
