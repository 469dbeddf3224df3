/*
 * Wraps a Bouncy Castle block cipher behind the program's own key type: Blowfish by default, while
 * a subclass such as CbcBlockCipher hands another engine to the package constructor.
 */
package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;

/**
 * The Blowfish block cipher (keys of 4 to 56 bytes), handed on to Bouncy Castle.
 */
public class BlockCipherEngine {
    private final BlockCipher engine;

    public BlockCipherEngine() {
        this(new BlowfishEngine());
    }

    BlockCipherEngine(BlockCipher engine) {
        this.engine = engine;
    }

    /**
     * Lets a mode wrapper reach the underlying engine and build on it.
     */
    final BlockCipher engine() {
        return engine;
    }

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
        // Unwraps the program's KeyParameter into Bouncy Castle's own; any other params type fails
        // the cast with ClassCastException.
        engine.init(forEncryption, new org.bouncycastle.crypto.params.KeyParameter(((KeyParameter) params).key));
    }

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
        throws DataLengthException, IllegalStateException {
        return engine.processBlock(in, inOff, out, outOff);
    }

    public void reset() {
        engine.reset();
    }
}
