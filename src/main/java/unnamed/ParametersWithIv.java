/*
 * Pairs inner cipher parameters with an IV; PaddedBlockCipher passes only the inner parameters on
 * to its cipher.
 */
package unnamed;

/** Cipher parameters together with an initialisation vector. */
public class ParametersWithIv implements CipherParameters {
    public final CipherParameters parameters;
    private final byte[] iv;

    public ParametersWithIv(CipherParameters parameters, byte[] iv) {
        this.parameters = parameters;
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
