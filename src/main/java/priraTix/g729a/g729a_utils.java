/*
 * Thin helpers for the Annex A classes: zeroing is passed to the shared G.729 routine, and
 * argument checks raise G729Exception codes.
 */
package priraTix.g729a;

import priraTix.g729.G729Exception;
import priraTix.g729.g729_utils;

final class g729a_utils implements g729a_constants {

	/**
	 * Zeroes count entries from start.
	 */
	static void g729a_set_0(float[] adress, int start, int count) {
		g729_utils.g729_set_0(adress, start, count);
	}

	/**
	 * Code 2 for an offset outside 0..length, code 1 when fewer than count values follow it.
	 */
	static void g729a_validate(int length, int offset, int count) {
		// The offset is tested first, so an offset past the end gives code 2 even when count is
		// also too large. For example, length 80 and offset 81 gives code 2.
		if (offset < 0 || offset > length)
			throw new G729Exception(2);
		// Written as a subtraction, which cannot overflow once offset is known to lie in
		// 0..length. Length 80, offset 1 and count 80 gives code 1.
		if (length - offset < count)
			throw new G729Exception(1);
	}
}
