/*
 * Loads a picked content URI into memory after looking up its display name, with the name and size
 * checks handled by HtmlFileRules.
 */
package com.garravik.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

internal object HtmlDocument {
    fun read(context: Context, uri: Uri): ByteArray {
        // Only content URIs can pass, because the filename comes from a content resolver query.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) {
            "Choose a file using the Android file picker."
        }
        val name = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: error("The selected file has no filename.")
        HtmlFileRules.validateName(name)
        return context.contentResolver.openInputStream(uri)?.use(HtmlFileRules::read)
            ?: error("The selected file could not be read.")
    }
}
