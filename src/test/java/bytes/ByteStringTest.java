/*
 * Checks ByteString's byte-level behaviour: hex output, unsigned ordering, content equality,
 * bounded range comparison, UTF-8 decoding, and a size-capped toString that prefers text and falls
 * back to hex. One further test loads ByteString in fresh class loaders to check its EMPTY
 * constant under both static-initialization orders.
 */
package bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteStringTest {
    /**
     * Takes ints so literals such as 0xff need no casts; each is narrowed to a byte, so 0xff
     * becomes -1 and 0x80 becomes -128.
     */
    private static ByteString of(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return new ByteString(data);
    }

    private static ByteString utf8(String text) {
        return new ByteString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String repeat(String s, int times) {
        return String.join("", java.util.Collections.nCopies(times, s));
    }

    @Test
    public void hexIsLowercaseTwoDigitsPerByte() {
        // 0x80 and 0xff are negative as Java bytes yet print as "80" and "ff", so each byte is
        // read unsigned.
        assertEquals("007f80ff", of(0x00, 0x7f, 0x80, 0xff).hex());
    }

    @Test
    public void compareToIsUnsignedWithShorterPrefixFirst() {
        // Read signed, 0x80 is -128 and would sort first; read unsigned it is 128, above 0x7f.
        assertTrue(of(0x7f).compareTo(of(0x80)) < 0);
        assertTrue(of(1, 2).compareTo(of(1, 2, 0)) < 0);
        // The first differing byte decides before length does: 3 beats 2, so {1, 3} sorts after
        // the longer {1, 2, 9}.
        assertTrue(of(1, 3).compareTo(of(1, 2, 9)) > 0);
        assertEquals(0, of(1, 2).compareTo(of(1, 2)));
    }

    @Test
    public void equalsAndHashCodeFollowTheContent() {
        assertEquals(of(1, 2), of(1, 2));
        assertEquals(of(1, 2).hashCode(), of(1, 2).hashCode());
        assertNotEquals(of(1, 2), of(1, 3));
        assertNotEquals(of(1, 2), of(1, 2, 3));
        assertNotEquals(of(1), "1");
    }

    @Test
    public void rangeEqualsIsFalseOutOfRange() {
        ByteString bytes = of(1, 2, 3, 4);
        // Arguments are offset, otherOffset, byteCount and other: here bytes[1..3), which is {2,
        // 3}, is compared with other[0..2).
        assertTrue(bytes.rangeEquals(1, 0, 2, new byte[] {2, 3}));
        assertFalse(bytes.rangeEquals(1, 0, 2, new byte[] {2, 4}));
        // From offset 3 only one byte remains, fewer than the two asked for, so the answer is
        // false rather than an exception.
        assertFalse(bytes.rangeEquals(3, 0, 2, new byte[] {4, 5}));
        assertFalse(bytes.rangeEquals(-1, 0, 1, new byte[] {1}));
        // otherOffset 1 plus one byte runs past the end of the one-byte array.
        assertFalse(bytes.rangeEquals(0, 1, 1, new byte[] {1}));
    }

    @Test
    public void utf8DecodesText() {
        assertEquals("h\u00e9\uD83D\uDE00", utf8("h\u00e9\uD83D\uDE00").utf8());
    }

    @Test
    public void toStringShowsTextEscapedTextOrHex() {
        assertEquals("[size=0]", ByteString.EMPTY.toString());
        // Backslash, newline and carriage return are escaped; every other character, including
        // those outside the BMP, is kept as it is.
        assertEquals("[text=a\\\\b\\nc\\r \u00e9\u20ac\uD83D\uDE00]", utf8("a\\b\nc\r \u00e9\u20ac\uD83D\uDE00").toString());
        // Bytes 0x00 and 0x09 decode as UTF-8 yet are shown as hex, so these control characters
        // rule out the text form.
        assertEquals("[hex=0009]", of(0x00, 0x09).toString());
        // A lone lead byte is an incomplete sequence.
        assertEquals("[hex=c3]", of(0xc3).toString());
        // Overlong forms of "/" and a surrogate are malformed.
        assertEquals("[hex=c0af]", of(0xc0, 0xaf).toString());
        assertEquals("[hex=eda080]", of(0xed, 0xa0, 0x80).toString());
        // The bytes of U+FFFD itself are shown as hex, so a decoded replacement character counts
        // as malformed even when it was really in the input.
        assertEquals("[hex=efbfbd]", utf8("\ufffd").toString());
    }

    @Test
    public void toStringCutsAt64CodePointsOrBytes() {
        // Exactly 64 code points fit, with no size prefix and no ellipsis.
        assertEquals("[text=" + repeat("a", 64) + "]", utf8(repeat("a", 64)).toString());
        // One more adds the full byte size and an ellipsis after the first 64 code points.
        assertEquals("[size=65 text=" + repeat("a", 64) + "\u2026]", utf8(repeat("a", 65)).toString());
        // Bytes past the 64th code point are not checked.
        byte[] tail = Arrays.copyOf(repeat("a", 64).getBytes(StandardCharsets.UTF_8), 65);
        assertEquals("[size=65 text=" + repeat("a", 64) + "\u2026]", new ByteString(tail).toString());
        // For hex the cap counts bytes: 65 zero bytes show 64 of them as "00" each.
        assertEquals("[size=65 hex=" + repeat("00", 64) + "\u2026]", new ByteString(new byte[65]).toString());
    }

    @Test
    public void emptyIsSetWhicheverClassLoadsFirst() throws Exception {
        // The code locations of ByteString and of the Kotlin runtime, so the new loaders find both
        // without the test's class path.
        URL[] path = {
            ByteString.class.getProtectionDomain().getCodeSource().getLocation(),
            kotlin.Unit.class.getProtectionDomain().getCodeSource().getLocation(),
        };
        for (String first : new String[] {"constants.ByteStringConstants", "bytes.ByteString"}) {
            // With the platform loader as parent, no class is shared with the test's own loader,
            // so each iteration initializes ByteString and ByteStringConstants afresh in the order
            // given by first.
            try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
                // Initializes the named class first; in a cycle of static initializers, fields of
                // the class whose initialization started first can be read while still unset.
                Class.forName(first, true, loader);
                assertNotNull(first, loader.loadClass("bytes.ByteString").getField("EMPTY").get(null));
            }
        }
    }
}
