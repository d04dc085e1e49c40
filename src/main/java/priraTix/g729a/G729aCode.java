package priraTix.g729a;

import priraTix.g729.G729Code;

/**
 * The parameters of one G.729 Annex A frame: the same fields and bitstream as a G.729 frame.
 */
public class G729aCode extends G729Code {
}
