package unnamed;

/**
 * Base of the buffered block ciphers: the block cipher underneath and the
 * buffer that holds an incomplete block between calls.
 */
public abstract class BufferedCipher {
    protected BlockCipherEngine cipher;
    protected byte[] buf;
    protected int bufOff;
    protected boolean forEncryption;

    public int getBlockSize() {
        return cipher.getBlockSize();
    }

    /** Empties the buffer and resets the underlying cipher. */
    public void reset() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        bufOff = 0;
        cipher.reset();
    }

    public abstract void init(boolean forEncryption, CipherParameters params)
        throws IllegalArgumentException;

    public abstract int getOutputSize(int len);

    public abstract int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws DataLengthException, IllegalStateException;

    public abstract int doFinal(byte[] out, int outOff)
        throws DataLengthException, IllegalStateException, CipherException;
}
