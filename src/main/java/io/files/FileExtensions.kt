/*
 * Takes the part of a file's name after its last '.' by calling substringAfterLast with an empty
 * fallback.
 */
package io.files

import app.text2.substringAfterLast
import java.io.File

internal abstract class FileExtensions : FileNameBase() {
    companion object {
        @JvmStatic
        fun getExtension(file: File): String {
            return file.name.substringAfterLast('.', "")
        }
    }
}
