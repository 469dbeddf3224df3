package unnamed;

/** PKCS#7 padding of the last block. */
public class BlockPadding {
    /** Pads the block from inOff to its end; returns the number of bytes added. */
    public int addPadding(byte[] in, int inOff) {
        byte code = (byte) (in.length - inOff);
        while (inOff < in.length) {
            in[inOff] = code;
            inOff++;
        }
        return code;
    }

    /** Returns the number of pad bytes at the end of the block. */
    public int padCount(byte[] in) throws CipherException {
        int count = in[in.length - 1] & 0xff;
        if (count < 1 || count > in.length) {
            throw new CipherException("pad block corrupted");
        }
        for (int i = in.length - count; i < in.length; i++) {
            if (in[i] != (byte) count) {
                throw new CipherException("pad block corrupted");
            }
        }
        return count;
    }
}
