import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdeaCipherTest {
    // The published IDEA test vector: key 0001 0002 ... 0008, plaintext 0000 0001 0002 0003.
    private static final byte[] KEY = IdeaCipher.hexToBytes("00010002000300040005000600070008".getBytes());
    private static final byte[] PLAIN = IdeaCipher.hexToBytes("0000000100020003".getBytes());
    private static final byte[] CIPHER = IdeaCipher.hexToBytes("11fbed2b01986de5".getBytes());

    /** crypt pads the plain text by a whole block, so the vector is the first block of the result. */
    @Test
    public void cryptEncryptsAndDecryptsTheTestVector() {
        IdeaCipher cipher = new IdeaCipher();
        // Only the first block is compared, since crypt adds a padding block.
        assertArrayEquals(CIPHER, firstBlock(cipher.crypt(KEY, PLAIN, true)));
        assertArrayEquals(PLAIN, firstBlock(cipher.crypt(KEY, CIPHER, false)));
    }

    /** A text of several blocks, encrypted here and written as hex, decrypts to itself. */
    @Test
    public void decryptHexStringGivesBackTheEncryptedText() {
        IdeaCipher cipher = new IdeaCipher();
        // decryptHexString takes no key, so this test holds only while it decrypts with the key
        // that expandKey("secret") gives.
        byte[] key = cipher.expandKey("secret");
        StringBuffer hex = new StringBuffer();
        byte[] encrypted = cipher.crypt(key, "level 12, gold 345".getBytes(), true);
        for (int i = 0; i < encrypted.length; i++) {
            // Setting bit 8 and then dropping the first digit keeps a leading zero: byte 0x0A
            // gives "10a", then "0a".
            hex.append(Integer.toHexString((encrypted[i] & 255) | 256).substring(1));
        }
        assertEquals("level 12, gold 345", cipher.decryptHexString(hex.toString()));
    }

    private static byte[] firstBlock(byte[] data) {
        byte[] block = new byte[8];
        // data needs at least 8 bytes, or arraycopy throws.
        System.arraycopy(data, 0, block, 0, 8);
        return block;
    }
}
