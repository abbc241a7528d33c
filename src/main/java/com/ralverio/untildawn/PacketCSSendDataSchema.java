package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PacketCSSendDataSchema extends Packet {
    public static final int SIZE_PACKET = Integer.SIZE / Byte.SIZE //Packet Lenth
            + Integer.SIZE / Byte.SIZE; //Packet ID

    /**
     * The string's UTF-8 bytes follow the 8-byte header; the length field is 8 plus their count.
     */
    public PacketCSSendDataSchema(String list) {
        byte[] bytes = list.getBytes(StandardCharsets.UTF_8);
        mByteBufer = ByteBuffer.allocate(SIZE_PACKET + bytes.length);
        mByteBufer.order(ByteOrder.LITTLE_ENDIAN);

        mByteBufer.putInt(SIZE_PACKET + bytes.length);
        mByteBufer.putInt(ID_CS_SEND_DATA_SCHEMA);
        mByteBufer.put(bytes);
    }
}
