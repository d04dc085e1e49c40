package priraTix.g729;

/**
 * The parameters of one G.729 frame. getData and setData give the 80 bits of the frame as 10
 * bytes, most significant bit first, in the standard's serial order.
 */
public class G729Code {

	/**
	 * Bit widths of L0 L1 L2 L3 P1 P0 C1 S1 GA1 GB1 P2 C2 S2 GA2 GB2, in the serial order.
	 */
	private static final int[] WIDTH = {1, 7, 5, 5, 8, 1, 13, 4, 3, 4, 5, 13, 4, 3, 4};

	private short L0, L1, L2, L3, P1, P0, C1, S1, GA1, GB1, P2, C2, S2, GA2, GB2;

	public short getL0() { return L0; }
	public short getL1() { return L1; }
	public short getL2() { return L2; }
	public short getL3() { return L3; }
	public short getP0() { return P0; }
	public short getP1() { return P1; }
	public short getP2() { return P2; }
	public short getC1() { return C1; }
	public short getS1() { return S1; }
	public short getGA1() { return GA1; }
	public short getGB1() { return GB1; }
	public short getC2() { return C2; }
	public short getS2() { return S2; }
	public short getGA2() { return GA2; }
	public short getGB2() { return GB2; }

	public void setL0(short v) { L0 = v; }
	public void setL1(short v) { L1 = v; }
	public void setL2(short v) { L2 = v; }
	public void setL3(short v) { L3 = v; }
	public void setP0(short v) { P0 = v; }
	public void setP1(short v) { P1 = v; }
	public void setP2(short v) { P2 = v; }
	public void setC1(short v) { C1 = v; }
	public void setS1(short v) { S1 = v; }
	public void setGA1(short v) { GA1 = v; }
	public void setGB1(short v) { GB1 = v; }
	public void setC2(short v) { C2 = v; }
	public void setS2(short v) { S2 = v; }
	public void setGA2(short v) { GA2 = v; }
	public void setGB2(short v) { GB2 = v; }

	/**
	 * Packs the fields into a new 10-byte array; each field gives its low WIDTH bits.
	 */
	public byte[] getData() {
		short[] v = {L0, L1, L2, L3, P1, P0, C1, S1, GA1, GB1, P2, C2, S2, GA2, GB2};
		byte[] data = new byte[10];
		int bit = 0;
		for (int f = 0; f < 15; f++)
			for (int b = WIDTH[f] - 1; b >= 0; b--, bit++)
				if ((v[f] >> b & 1) != 0)
					data[bit >> 3] |= 0x80 >> (bit & 7);
		return data;
	}

	/**
	 * Unpacks the 10 bytes from data[offset] into the fields.
	 */
	public void setData(byte[] data, int offset) {
		g729_utils.validateCode(data, offset);
		short[] v = new short[15];
		int bit = offset * 8;
		for (int f = 0; f < 15; f++)
			for (int b = 0; b < WIDTH[f]; b++, bit++)
				v[f] = (short) (v[f] << 1 | data[bit >> 3] >> (7 - (bit & 7)) & 1);
		L0 = v[0]; L1 = v[1]; L2 = v[2]; L3 = v[3]; P1 = v[4]; P0 = v[5]; C1 = v[6]; S1 = v[7];
		GA1 = v[8]; GB1 = v[9]; P2 = v[10]; C2 = v[11]; S2 = v[12]; GA2 = v[13]; GB2 = v[14];
	}
}
