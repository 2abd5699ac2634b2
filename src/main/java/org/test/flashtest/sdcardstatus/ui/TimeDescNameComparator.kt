/*
 * Orders file items by modified time, newest first; ties fall back to case-insensitive display
 * name A to Z, and every result is -1, 0 or 1.
 */
package org.test.flashtest.sdcardstatus.ui

import wf.FileItem

class TimeDescNameComparator : Comparator<FileItem> {
    override fun compare(obj1 : FileItem, obj2 : FileItem) : Int{
        val t1 = obj1.modifiedTime
        val t2 = obj2.modifiedTime
        val r = if (t2 < t1) -1 else if (t2 > t1) 1 else 0
        if (r == 0) {
            val result : Int = obj1.displayName.compareTo(obj2.displayName, ignoreCase = true)
            return if (result > 0) 1 else if (result < 0) -1 else 0
        }

        return r
    }
}
