package unnamed;

/** Marks the parameters that a cipher is initialised with. */
public interface CipherParameters {
}
