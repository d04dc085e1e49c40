/*
 * Gathers the float and index tables the Annex A coder reads, each bound to the array of the same
 * role in g729_tables. The 140 Hz pre-processing filter and the gain preselection coefficients are
 * the only values defined here.
 */
package priraTix.g729a;

import priraTix.g729.g729_tables;

/**
 * The tables of the Annex A coder: the same arrays as g729_tables, shared rather than repeated.
 */
final class g729a_tables implements g729a_constants {

	/**
	 * Each field refers to the same array object as its source, not a copy. A write through either
	 * name therefore changes what both coders read.
	 */
	static final float[] g729a_cos = g729_tables.g729_cos;
	static final float[] g729a_slope_acos = g729_tables.g729_slope_acos;
	static final float[] g729a_lspcb1 = g729_tables.g729_lspcb1;
	static final float[] g729a_lspcb2 = g729_tables.g729_lspcb2;
	static final float[] g729a_fg = g729_tables.g729_fg;
	static final float[] g729a_fg_sum = g729_tables.g729_fg_sum;
	static final float[] g729a_fg_sum_inv = g729_tables.g729_fg_sum_inv;
	static final float[] g729a_b30 = g729_tables.g729_b30;
	static final float[] g729a_wlp = g729_tables.g729_wlp;
	static final float[] g729a_wlag = g729_tables.g729_wlag;
	/**
	 * This is the only alias whose name differs from its source: grid is bound to g729_tab.
	 */
	static final float[] g729a_grid = g729_tables.g729_tab;
	static final float[] g729a_thr1 = g729_tables.g729_thr1;
	static final float[] g729a_thr2 = g729_tables.g729_thr2;
	static final float[][] g729a_gbk1 = g729_tables.g729_gbk1;
	static final float[][] g729a_gbk2 = g729_tables.g729_gbk2;
	static final int[] g729a_map1 = g729_tables.g729_map1;
	static final int[] g729a_map2 = g729_tables.g729_map2;
	static final int[] g729a_tab_zone = g729_tables.g729_tab_zone;
	static final float[] g729a_pe0 = g729_tables.g729_pe0;
	static final float[] g729a_pe1 = g729_tables.g729_pe1;
	static final float[] g729a_pe2 = g729_tables.g729_pe2;
	static final float[] g729a_pe3 = g729_tables.g729_pe3;

	/** 140 Hz high-pass pre-processing filter: input taps b140, output taps a140 (a140[0] = 1) */
	static final float[] g729a_b140 = {0.92727435f, -1.8544941f, 0.92727435f};
	static final float[] g729a_a140 = {1.0f, 1.9059465f, -0.9114024f};

	/** Gain codebook preselection: the standard's coef[2][2], flattened row by row */
	static final float[] g729a_coef = {31.134575f, 1.612322f, 0.481389f, 0.053056f};
}
