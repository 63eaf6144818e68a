package com.belberia.adamdateseve.messages

import android.util.Log
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Chat text goes to the server URL-encoded (UTF-8), so emoji and any other character survive the
 * backend's storage; the text read back is decoded for display. encodeEmoji and decodeEmoji are
 * exact inverses for any string.
 */
object EmojiHelper {

    private const val TAG = "EmojiHelper"
    private const val CHARSET = "UTF-8"

    /**
     * Encodes text as sent with createmessage: every character other than letters, digits and
     * ".-*_" becomes %XX of its UTF-8 bytes, and a space becomes '+'.
     */
    @JvmStatic
    fun encodeEmoji(message: String): String {
        return try {
            URLEncoder.encode(message, CHARSET)
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "could not encode message", e)
            message
        }
    }

    /**
     * Decodes text made by encodeEmoji. Text that was never encoded comes back unchanged when it
     * holds no '+' or '%'; a malformed '%' sequence leaves the text as it is instead of failing.
     */
    @JvmStatic
    fun decodeEmoji(message: String): String {
        return try {
            URLDecoder.decode(message, CHARSET)
        } catch (e: IllegalArgumentException) {
            // not encoded text, e.g. a lone '%'
            message
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "could not decode message", e)
            message
        }
    }
}
