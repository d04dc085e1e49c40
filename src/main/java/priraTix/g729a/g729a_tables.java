package priraTix.g729a;

import priraTix.g729.g729_tables;

/**
 * The tables of the Annex A coder: the same arrays as g729_tables, shared rather than repeated.
 */
final class g729a_tables implements g729a_constants {

	static final float[] g729a_cos = g729_tables.g729_cos;
	static final float[] g729a_slope_acos = g729_tables.g729_slope_acos;
	static final float[] g729a_lspcb1 = g729_tables.g729_lspcb1;
	static final float[] g729a_lspcb2 = g729_tables.g729_lspcb2;
	static final float[] g729a_fg = g729_tables.g729_fg;
	static final float[] g729a_fg_sum = g729_tables.g729_fg_sum;
	static final float[] g729a_fg_sum_inv = g729_tables.g729_fg_sum_inv;
	static final float[] g729a_b30 = g729_tables.g729_b30;
}
