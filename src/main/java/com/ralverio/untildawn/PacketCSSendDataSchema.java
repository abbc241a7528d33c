package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketCSSendDataSchema extends Packet {
    public static final int SIZE_PACKET = Integer.SIZE / Byte.SIZE //Packet Lenth
            + Integer.SIZE / Byte.SIZE; //Packet ID

    /**
     * The string bytes follow the 8-byte header; the length field is 8 plus list.length().
     */
    public PacketCSSendDataSchema(String list) {
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET + list.length());
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET + list.length());
        mByteBufer.putInt(ID_CS_SEND_DATA_SCHEMA);
        mByteBufer.put(list.getBytes());
    }
}
