/*
 * Compares byteCount bytes of two arrays from the given offsets and returns false at the first
 * difference; a count of 0 gives true.
 */
package util

object ByteArrays {
    /** Callers check the bounds first; this only compares the bytes. */
    fun rangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
        for (i in 0 until byteCount) {
            if (a[i + aOffset] != b[i + bOffset]) return false
        }
        return true
    }
}
