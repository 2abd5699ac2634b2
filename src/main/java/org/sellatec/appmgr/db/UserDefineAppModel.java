/*
 * One row of a user-defined app association: an enabled flag, package and class names, a file
 * extension, an extra text value and an update time, set through the constructor or the public
 * fields.
 */
package org.sellatec.appmgr.db;

import org.test.flashtest.minecraft.db.DbRecord;

public class UserDefineAppModel extends DbRecord {
    public boolean enable;
    public String packageName;
    public String className;
    public String fileExtension;
    public String extra;
    /**
     * The DAO's DeleteForOverSize removes rows with the smallest value of this field first.
     */
    public long updateDate;
    
    public UserDefineAppModel() {
        
    }
    
    public UserDefineAppModel(boolean enable, String pkgName, String clsName, String fileExt, String extra, long updateDate) {
        this.enable = enable;
        this.packageName = pkgName;
        this.className = clsName;
        this.fileExtension = fileExt;
        this.extra  = extra;
        this.updateDate = updateDate;
    }
}
