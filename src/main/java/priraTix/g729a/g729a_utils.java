package priraTix.g729a;

import priraTix.g729.g729_utils;

final class g729a_utils implements g729a_constants {

	/**
	 * Zeroes count entries from start.
	 */
	static void g729a_set_0(float[] adress, int start, int count) {
		g729_utils.g729_set_0(adress, start, count);
	}
}
