/*
 * Digest contract: update feeds bytes, and doFinal writes the hash at outOff.
 */
package unnamed;

/** A message digest. */
public interface Digest {
    int getDigestSize();

    void update(byte[] in, int inOff, int len);

    int doFinal(byte[] out, int outOff);
}
