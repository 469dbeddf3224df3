/*
 * MD5 behind the program's Digest interface; each instance wraps one Bouncy Castle MD5 digest,
 * whose doFinal writes 16 bytes and resets it.
 */
package unnamed;

import org.bouncycastle.crypto.digests.MD5Digest;

/** MD5, handed on to Bouncy Castle. */
public class HashDigest implements Digest {
    private final MD5Digest digest = new MD5Digest();

    public int getDigestSize() {
        return digest.getDigestSize();
    }

    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    public int doFinal(byte[] out, int outOff) {
        return digest.doFinal(out, outOff);
    }
}
