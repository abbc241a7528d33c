/*
 * Server packet whose bytes after the 8-byte header are a UTF-8 string; the constructor checks the
 * length and ID before decoding.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCChapterEndEvents extends Packet {

    protected static final int DATA_OFFSET = POSITION_ID + Integer.SIZE / Byte.SIZE;

    protected String mStateString;

    public PacketSCChapterEndEvents(ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        if (getID() != ID_SC_CHAPTERENDEVENTS) {
            throw new PacketException("ID is wrong");
        }
        // Decodes from offset 8 of the backing array, so the buffer must start at index 0; on
        // failure the string stays null.
        try {
            mStateString = new String(
                    byteBuffer.array(), DATA_OFFSET, byteBuffer.limit() - DATA_OFFSET, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStateString() {
        return mStateString;
    }
}
