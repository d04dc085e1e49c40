/*
 * Holds a 10-entry filter delay line, zeroed when built and on reset.
 */
package priraTix.g728;

final class g728_filter_w implements g728_constants
{
	double[] delay = new double[10];
	g728_filter_w()
	{
		g728_utils.Clean(delay);
	}

	final void reset()
	{
		g728_utils.Clean(delay);
	}
};
