/*
 * Wraps a byte array as a comparable, serializable value with hex and UTF-8 views and a readable
 * debug string. Equality and hashing go by content, while compareTo orders by unsigned bytes and
 * then by length. The hash and the decoded UTF-8 text are computed lazily and cached in transient
 * fields. Those fields come back as 0 and null after Java deserialization and are refilled on the
 * next call. toString relies on the private decodeUtf8 scan to choose between a text form and a
 * hex form.
 */
package bytes

import constants.ByteStringConstants
import util.ByteArrays
import java.io.Serializable

open class ByteString(
    @JvmField
    val data: ByteArray
): Serializable, Comparable<ByteString> {
    /**
     * Zero means not yet computed. A content hash that is itself 0 is never kept, so it is
     * recomputed on every hashCode call.
     */
    @Transient
    @JvmField
    var cachedHash: Int = 0

    @Transient
    @JvmField
    var cachedUtf8: String? = null

    open fun size(): Int =
        data.size

    open fun hex(): String {
        val result = CharArray(data.size * 2)
        var c = 0
        for (b in data) {
            // Each byte gives two chars, high nibble first: byte 0xAB gives i = 171, so
            // HEX_DIGITS[10] and then HEX_DIGITS[11] are written.
            val i = b.toInt() and 0xff
            result[c++] = ByteStringConstants.HEX_DIGITS[i shr 4 and 0xf]
            result[c++] = ByteStringConstants.HEX_DIGITS[i and 0xf]
        }
        return String(result)
    }

    open operator fun get(pos: Int): Byte =
        data[pos]

    /**
     * Bytes are compared as unsigned values, so 0x80 (128) sorts after 0x7f (127) even though it
     * is negative as a Kotlin Byte. When one array is a prefix of the other, the shorter one sorts
     * first. The comparison goes through size() and get(), so subclasses that override them are
     * compared by what those return.
     */
    final override fun compareTo(other: ByteString): Int {
        val sizeA = size()
        val sizeB = other.size()
        var i = 0
        val size = minOf(sizeA, sizeB)
        while (i < size) {
            val byteA = get(i).toInt() and 0xff
            val byteB = other[i].toInt() and 0xff
            if (byteA == byteB) {
                i++
                continue
            }
            return if (byteA < byteB) -1 else 1
        }
        if (sizeA == sizeB) {
            return 0
        }
        return if (sizeA < sizeB) -1 else 1
    }

    /**
     * Bounds are checked before comparing, so an out-of-range request returns false instead of
     * throwing: with a 10-byte array, offset 8 and byteCount 3 fail because 8 > 10 - 3.
     */
    open fun rangeEquals(
        offset: Int,
        otherOffset: Int,
        byteCount: Int,
        other: ByteArray
    ): Boolean =
        offset >= 0
            && offset <= data.size - byteCount
            && otherOffset >= 0
            && otherOffset <= other.size - byteCount
            && ByteArrays.rangeEquals(data, offset, other, otherOffset, byteCount)

    open fun utf8(): String {
        // Decodes once and caches the result; the String constructor replaces malformed input with
        // replacement chars instead of throwing.
        return cachedUtf8 ?: String(data, Charsets.UTF_8).also {
            cachedUtf8 = it
        }
    }

    override fun equals(other: Any?): Boolean =
        when {
            other === this -> true
            // Sizes are checked first, so rangeEquals only has to match the whole array. The call
            // goes through the other object's rangeEquals, so a subclass override there decides
            // the result.
            other is ByteString -> other.size() == data.size &&
                other.rangeEquals(0, 0, data.size, data)
            else -> false
        }

    override fun hashCode(): Int {
        var result = cachedHash
        if (result != 0) return result
        result = data.contentHashCode()
        cachedHash = result
        return result
    }

    override fun toString(): String {
        if (data.isEmpty()) return "[size=0]"

        // Only the first 64 code points are checked, so bytes after them may be invalid and the
        // value still gets a text form.
        val i = data.decodeUtf8(64)

        return when {
            i == -1 -> when {
                // Up to 64 bytes are shown whole. Longer data shows its size, the hex of its first
                // 64 bytes and an ellipsis, so 100 invalid bytes give size=100 and 128 hex digits.
                data.size <= 64 -> "[hex=${hex()}]"
                else -> "[size=${data.size} hex=${ByteString(
                    data.copyOfRange(0, 64)
                ).hex()}\u2026]"
            }
            else -> {
                // Backslashes are escaped first, so the backslashes added for newlines and
                // carriage returns are not doubled.
                val text = utf8().substring(0, i)
                    .replace("\\", "\\\\")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                when {
                    // i is shorter than the full decoded text only when there are more than 64
                    // code points; in that case the size and an ellipsis are added.
                    i < utf8().length -> "[size=${data.size} text=$text\u2026]"
                    else -> "[text=$text]"
                }
            }
        }
    }

    /**
     * Returns the number of UTF-16 chars taken by the first [codePointCount] code points of this
     * array, or -1 if one of them is malformed UTF-8 or a control character.
     */
    private fun ByteArray.decodeUtf8(codePointCount: Int): Int {
        var byteIndex = 0
        var charCount = 0
        var codePoints = 0
        while (byteIndex < size) {
            val b0 = this[byteIndex].toInt()
            var codePoint = -1
            var byteCount = 0
            // The lead byte, read as a signed int, sets the sequence length: shr 5 == -2 matches
            // 110xxxxx, shr 4 == -2 matches 1110xxxx, and shr 3 == -2 matches 11110xxx. A
            // truncated sequence, a bad continuation byte or an unmatched lead leaves codePoint at
            // -1.
            when {
                b0 >= 0 -> {
                    codePoint = b0
                    byteCount = 1
                }
                b0 shr 5 == -2 -> {
                    if (byteIndex + 1 < size) {
                        val b1 = this[byteIndex + 1].toInt()
                        if ((b1 and 0xc0) == 0x80) {
                            val decoded = b1 xor 0xf80 xor (b0 shl 6)
                            // Rejects overlong two-byte forms. The three- and four-byte branches
                            // also reject overlong forms and surrogates, and the four-byte branch
                            // rejects values above 0x10ffff.
                            if (decoded >= 0x80) {
                                codePoint = decoded
                                byteCount = 2
                            }
                        }
                    }
                }
                b0 shr 4 == -2 -> {
                    if (byteIndex + 2 < size) {
                        val b1 = this[byteIndex + 1].toInt()
                        val b2 = this[byteIndex + 2].toInt()
                        if ((b1 and 0xc0) == 0x80 && (b2 and 0xc0) == 0x80) {
                            val decoded = b2 xor 0xfffe1f80.toInt() xor (b1 shl 6) xor (b0 shl 12)
                            if (decoded >= 0x800 && (decoded < 0xd800 || decoded > 0xdfff)) {
                                codePoint = decoded
                                byteCount = 3
                            }
                        }
                    }
                }
                b0 shr 3 == -2 -> {
                    if (byteIndex + 3 < size) {
                        val b1 = this[byteIndex + 1].toInt()
                        val b2 = this[byteIndex + 2].toInt()
                        val b3 = this[byteIndex + 3].toInt()
                        if ((b1 and 0xc0) == 0x80 && (b2 and 0xc0) == 0x80 && (b3 and 0xc0) == 0x80) {
                            val decoded = b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12) xor (b0 shl 18)
                            if (decoded <= 0x10ffff && (decoded < 0xd800 || decoded > 0xdfff) && decoded >= 0x10000) {
                                codePoint = decoded
                                byteCount = 4
                            }
                        }
                    }
                }
            }
            // The limit is checked only after the next code point is decoded, so 64 valid code
            // points return their count whether or not the bytes after them are valid.
            if (codePoints == codePointCount) return charCount
            if (codePoint == -1) return -1
            // Newline and carriage return are allowed, but other C0 and C1 controls and U+FFFD are
            // not, so text that contains them falls back to hex.
            val displayable = (codePoint == 10 || codePoint == 13 ||
                (codePoint !in 0..31 && codePoint !in 127..159)) && codePoint != 0xfffd
            if (!displayable) return -1
            // Code points at or above 0x10000 take a surrogate pair, which is two UTF-16 chars.
            charCount += if (codePoint < 0x10000) 1 else 2
            byteIndex += byteCount
            codePoints++
        }
        return charCount
    }

    companion object {
        @JvmField
        val EMPTY: ByteString = ByteStringConstants.EMPTY
    }
}
