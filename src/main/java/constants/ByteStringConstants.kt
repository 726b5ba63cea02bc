/*
 * Holds the hex digit table and the empty ByteString that the bytes code reads.
 */
package constants

import bytes.ByteString

object ByteStringConstants {
    @JvmField
    val HEX_DIGITS: CharArray = "0123456789abcdef".toCharArray()

    /**
     * Made on each read, not held in a static: ByteString.EMPTY reads this while its class is
     * initialized, and a static here would still be null if this class were initialized first.
     */
    val EMPTY: ByteString
        get() = ByteString(ByteArray(0))
}
