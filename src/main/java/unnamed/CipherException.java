package unnamed;

/** Thrown when a cipher text can't be processed, such as on a bad pad. */
public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
