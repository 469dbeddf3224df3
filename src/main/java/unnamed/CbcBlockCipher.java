package unnamed;

import org.bouncycastle.crypto.modes.CBCBlockCipher;

/**
 * Cipher block chaining over the block cipher it is given, handed on to Bouncy Castle.
 */
public class CbcBlockCipher extends BlockCipherEngine {
    public CbcBlockCipher(BlockCipherEngine cipher) {
        super(new CBCBlockCipher(cipher.engine()));
    }
}
