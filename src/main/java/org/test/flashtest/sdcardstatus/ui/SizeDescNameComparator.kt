/*
 * Orders file items by file size, largest first; equal sizes fall back to case-insensitive display
 * name, still A to Z rather than reversed.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class SizeDescNameComparator : Comparator<FileItem> {
    override fun compare(obj1 : FileItem, obj2 : FileItem) : Int{
        val s1 = obj1.fileSize
        val s2 = obj2.fileSize
        val r = if (s2 < s1) -1 else if (s2 > s1) 1 else 0
        if (r == 0) {
            val result : Int = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
            return if (result > 0) 1 else if (result < 0) -1 else 0
        }

        return r
    }
}
