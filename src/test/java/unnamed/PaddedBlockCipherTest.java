/*
 * Checks the cipher chain of padding, CBC and block engine: round trips of encryption and
 * decryption, and the errors on damaged input.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PaddedBlockCipherTest {
    /**
     * Sizes the output with getOutputSize, lets doFinal append after what processBytes wrote, and
     * trims to the bytes written, since removing padding on decryption writes fewer bytes than
     * reserved.
     */
    private static byte[] run(boolean encrypt, byte[] key, byte[] in) throws CipherException {
        BufferedCipher cipher = new PaddedBlockCipher(new CbcBlockCipher(new BlockCipherEngine()));
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int wrote = cipher.processBytes(in, 0, in.length, out, 0);
        wrote += cipher.doFinal(out, wrote);
        return Arrays.copyOf(out, wrote);
    }

    @Test
    public void decryptsWhatItEncryptsAcrossBlockBoundariesAndWithLongKeys() throws Exception {
        // a root password of 50 characters gives a key of 68 bytes
        byte[][] keys = {"YQ==".getBytes(), Base64Codec.encode(new byte[50])};
        for (int k = 0; k < keys.length; k++) {
            // Lengths 0 to 17 cross the 8-byte block ends at 8 and 16.
            for (int length = 0; length <= 17; length++) {
                byte[] text = new byte[length];
                Arrays.fill(text, (byte) 'x');
                byte[] encrypted = run(true, keys[k], text);
                // Padding is always added, so 0 bytes give 8, 8 give 16 and 17 give 24.
                assertEquals("padded to whole blocks", (length / 8 + 1) * 8, encrypted.length);
                assertArrayEquals(text, run(false, keys[k], encrypted));
            }
        }
    }

    @Test
    public void refusesBadPaddingAndIncompleteBlocks() throws Exception {
        byte[] key = "cGFzcw==".getBytes();
        byte[] encrypted = run(true, key, "some text".getBytes());
        // Flipping bits in the last byte garbles the whole last block after decryption, so its
        // padding no longer checks out.
        encrypted[encrypted.length - 1] ^= 0x55;
        try {
            run(false, key, encrypted);
            fail("a corrupted last block must be refused");
        } catch (CipherException expected) {
        }
        try {
            // The 9-byte text encrypts to 16 bytes; cutting to 12 leaves half a block.
            run(false, key, Arrays.copyOf(encrypted, 12));
            fail("an incomplete block must be refused");
        } catch (DataLengthException expected) {
        }
    }
}
