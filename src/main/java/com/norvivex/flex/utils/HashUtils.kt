/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the digest as lowercase hex.
 */
package com.norvivex.flex.utils

object HashUtils {

    fun getSha1Hash(password: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-1")
        digest.update(password.toByteArray())
        val sha1hash = digest.digest()
        return byteArrayToHexString(sha1hash)
    }

    private fun byteArrayToHexString(b: ByteArray): String {
        // Two digits per byte, so the 20-byte digest becomes 40 characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    fun useHash() = true
}
