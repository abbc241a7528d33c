/*
 * Parses a game-state packet whose body, from byte 8 up to the buffer limit, is UTF-8 text. The
 * constructor validates the ID, decodes the text once and stores it for getStateString.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameState extends Packet {
    protected static final String TAG = "PacketSCGameState";
    protected static final int DATA_OFFSET = 8;

    // ゲーム状態の文字列
    protected String mStateString;

    public PacketSCGameState(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        // No length is checked, so the body can be any size; an empty body gives an empty string.
        if (getID() != ID_SC_GAME_STATE) {
            throw new PacketException("ID is wrong");
        }
        // The backing array is read from index 8, so the text starts right after the 8-byte
        // header.
        try {
            // If decoding throws, the exception is only printed and
            // getStateString returns null.
            mStateString = new String(byteBuffer.array(), DATA_OFFSET,
                    byteBuffer.limit() - DATA_OFFSET, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStateString() {
        return mStateString;
    }
}
