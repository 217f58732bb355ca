/*
 * Holds the checks used on import: an extension test on the filename and a bounded, non-empty read
 * of a stream.
 */
package com.garravik.android

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal object HtmlFileRules {
    fun validateName(name: String) {
        val extension = name.substringAfterLast('.', "").lowercase()
        require(extension in setOf("html", "htm")) { "Select an .html or .htm file." }
    }

    fun read(input: InputStream, limit: Int = 20 * 1024 * 1024): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // The check runs before the write, so a chunk that would push the total past the limit
            // is never stored.
            require(output.size().toLong() + read <= limit) { "HTML files must be 20 MB or smaller." }
            output.write(buffer, 0, read)
        }
        require(output.size() > 0) { "The selected HTML file is empty." }
        return output.toByteArray()
    }
}
