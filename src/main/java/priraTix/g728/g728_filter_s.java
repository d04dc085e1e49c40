/*
 * Holds a 50-entry filter delay line, zeroed when built and on reset.
 */
package priraTix.g728;

final class g728_filter_s implements g728_constants
{
	double[] delay = new double[50];
	g728_filter_s()
	{
		g728_utils.Clean(delay);
	}

	final void reset()
	{
		g728_utils.Clean(delay);
	}
};
