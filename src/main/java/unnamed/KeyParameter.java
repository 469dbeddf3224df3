package unnamed;

/** The key of a cipher. */
public class KeyParameter implements CipherParameters {
    public final byte[] key;

    public KeyParameter(byte[] key) {
        this.key = key;
    }
}
