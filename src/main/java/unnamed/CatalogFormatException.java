package unnamed;

/** Thrown when a file or text is not a well-formed catalog. */
public class CatalogFormatException extends Exception {
    public CatalogFormatException(String message) {
        super(message);
    }
}
