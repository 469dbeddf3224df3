/*
 * Static Base64 helpers; each call goes straight to Bouncy Castle's encoder, keeping no state.
 */
package unnamed;

import org.bouncycastle.util.encoders.Base64;

/** Base64, handed on to Bouncy Castle. */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.encode(data);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data);
    }
}
