/*
 * Parses a player-profile packet. Once the base-class and ID checks pass, every byte from offset 8
 * up to the limit is decoded as UTF-8 into the profile string. No size is checked, and a decoding
 * failure is printed, leaving getStateString returning null.
 */
package com.ralverio.untildawn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCPlayerProfile extends Packet {
    protected static final int DATA_OFFSET = 8;

    // プレイヤープロフィールの文字列
    protected String mStateString;

    public PacketSCPlayerProfile(final ByteBuffer byteBuffer) throws PacketException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mByteBufer = byteBuffer;
        super.checkPacket();
        if (getID() != ID_SC_PLAYERPROFILE) {
            throw new PacketException("ID is wrong");
        }
        try {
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
