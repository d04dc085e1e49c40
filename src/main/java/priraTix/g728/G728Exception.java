package priraTix.g728;

/**
 * Thrown on bad arguments, before any state changes: code 2 for an offset outside 0..length,
 * code 1 for too few values after the offset.
 */
public class G728Exception extends RuntimeException
{
	private final int code;

	public G728Exception(int code)
	{
		super("G.728 error " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
