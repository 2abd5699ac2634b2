/*
 * Orders file items by display name, ignoring case, Z to A, by swapping the operands before
 * comparing.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class NameDescComparator : Comparator<FileItem> {
    override fun compare(obj1: FileItem, obj2: FileItem): Int {
        val r: Int = obj2.displayName.compareTo(obj1.displayName, ignoreCase = true)
        return if (r > 0) 1 else if (r < 0) -1 else 0
    }
}
