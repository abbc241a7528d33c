/*
 * Checks two sample-game packet encodings against byte layouts built by hand: the customize packet
 * as it is written, and the game-info result as it is read.
 */
package com.ralverio.sample.companionutil.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample game's packet rules, which the settings and the player count rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	@Test
	public void customizeSendsColoursAsRgba() {
		// Colours go in as ARGB and come out as RGBA, with alpha moved to the low byte: 0x80FF0000
		// becomes 0xFF000080 and 0xFF00FF00 becomes 0x00FF00FF. The frame is six little-endian
		// ints, 24 bytes in all: length, id, background, shape, size, object colour.
		ByteBuffer sent = ByteBuffer.wrap(new PacketCSCustomize(0x80FF0000, 1, 2, 0xFF00FF00).getByte()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(24, sent.getInt(0));
		assertEquals(Packet.ID_CS_CUSTOMIZE, sent.getInt(4));
		assertEquals(0xFF000080, sent.getInt(8));
		assertEquals(1, sent.getInt(12));
		assertEquals(2, sent.getInt(16));
		assertEquals(0x00FF00FF, sent.getInt(20));
	}

	@Test
	public void gameInfoResultIsTwelveBytes() throws PacketException {
		// A 12-byte frame is accepted: length 12, id 4, user count 3.
		ByteBuffer ok = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(12).putInt(4).putInt(3);
		assertEquals(3, new PacketSCGameInfoResult(ByteBuffer.wrap(ok.array())).getUserCount());
		// The same fields in a 16-byte frame are rejected, so the result must be exactly 12 bytes.
		ByteBuffer longer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(16).putInt(4).putInt(3);
		assertThrows(PacketException.class, () -> new PacketSCGameInfoResult(ByteBuffer.wrap(longer.array())));
	}
}
