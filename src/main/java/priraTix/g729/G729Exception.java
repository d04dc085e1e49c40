package priraTix.g729;

/**
 * Thrown by the G.729 calls for a bad argument, before any state changes. Code 2: an offset
 * outside 0..length; code 1: too few values after the offset.
 */
public class G729Exception extends RuntimeException {

	private final int code;

	public G729Exception(int code) {
		super("G.729 error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
