/*
 * Gathers candidate storage directories on an Android device. refresh() reads the primary external
 * storage path and takes mount points from vold block-device lines in /proc/mounts and from
 * dev_mount lines in /system/etc/vold.fstab. It then filters both lists against each other,
 * against the external path and against the file system, and getMountPoints and getUsbDirs hand
 * the results out as arrays. The two lists live in the instance and keep their entries across
 * refresh() calls until clear() empties them. Separately, two static methods ask StorageManager
 * through reflection for a removable or USB volume path, the first falling back to the second when
 * its reflected API fails.
 */
package app.mount;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import org.test.flashtest.util.AppLog;

public class StorageFinder {
    
    /**
     * Mount points from /proc/mounts; after refresh() the only ones left are those also listed in
     * vold.fstab, not equal to the external path, and existing as directories.
     */
    private ArrayList mountPoints = new ArrayList();
    /**
     * Paths from vold.fstab, minus any that end up in mountPoints or equal the external path;
     * getUsbDirs also adds fallback directories here.
     */
    private ArrayList usbPaths = new ArrayList();
    /**
     * Canonical path of primary external storage, or null if it was never resolved; the filters
     * skip it when null or empty, and read errors are logged only when it is non-null.
     */
    private String externalPath;
    private int counter = 0;
    
    private void loadExternalPath() {
        // A failure keeps the earlier value, so a later refresh() may reuse a path found before.
        try {
            externalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
        } catch (Exception e) {
         // leave externalPath unchanged
        }
    }
    
    private void loadMountPoints() {
        // List mount points in order to determine which directories to scan
        try {
            final File mountFile = new File("/proc/mounts");
            // Scanner throws FileNotFoundException when the file cannot be opened, which the first
            // catch below handles.
            final Scanner scanner = new Scanner(mountFile);
            try {
            while (scanner.hasNext()) 
            {
                final String line = scanner.nextLine();
                // Only volumes mounted from vold block devices are taken; the mount point is the
                // second space-separated field, e.g. a line /dev/block/vold/x /mnt/ext vfat rw
                // gives /mnt/ext.
                if (line.startsWith("/dev/block/vold/"))
                {
                    final String[] lineElements = line.split(" ");
                    String element = lineElements[1];
                    
                    this.mountPoints.add(lineElements[1]);
                    element = element.replaceAll(":.*$","");
                }
            }
            } finally {
                scanner.close();
            }
        }catch(FileNotFoundException e){
            // no /proc/mounts file: only log it
            if(this.externalPath != null){
                AppLog.logVerbose(StorageFinder.class.getCanonicalName(), e.getMessage() + ": assuming " + this.externalPath + " is the only mount point");
            }
        }catch(Exception e){
            // Other failures, such as a line with too few fields, end the scan with what was
            // collected so far and are logged only when externalPath is known.
            if(this.externalPath != null){
                AppLog.logError(StorageFinder.class.getCanonicalName(), e.getMessage() + ": unknown exception while reading mounts file");
            }
            
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            AppLog.logThrowable(e);
        } 
        
    }
    
    private void loadVoldMountPoints() {
        try {
            final File voldfstab = new File("/system/etc/vold.fstab");
            final Scanner scanner = new Scanner(voldfstab);
            try {
            while (scanner.hasNext())
            {
                final String line = scanner.nextLine();
                // From dev_mount lines the third space-separated field is taken and everything
                // from its first colon on is cut, e.g. /mnt/usb:auto becomes /mnt/usb.
                if (line.startsWith("dev_mount"))
                {
                    final String[] lineElements = line.split(" ");
                    String element = lineElements[2];
                    
                    element = element.replaceAll(":.*$","");
                    
                    this.usbPaths.add(element);
                }
            }
            } finally {
                scanner.close();
            }
        } catch (FileNotFoundException e) {
            // no vold.fstab file: only log it
            if (this.externalPath != null) {
                AppLog.logVerbose(StorageFinder.class.getCanonicalName(), e.getMessage() + ": assuming " + this.externalPath + " is the only mount point");
            }
        } catch (Exception ex) {
            if (this.externalPath != null) {
                AppLog.logError(StorageFinder.class.getCanonicalName(), ex.getMessage() + ": unknown exception while reading mounts file");
            }
        }
    }

    
    /**
     * Lists are filtered in place; after each removal the index steps back so the element shifted
     * into that slot is checked too. Example: mounts [/a, /b], fstab [/b, /c], external /a leaves
     * mountPoints [/b] and usbPaths [/c], so a path in both files stays only in mountPoints.
     */
    private void removeDuplicates() {
        for(int i=0;i<this.mountPoints.size();i++){
            String mountPoint = (String)this.mountPoints.get(i);
            if(!this.usbPaths.contains(mountPoint)){
                // keep only mount points also listed in vold.fstab
                mountPoints.remove(i--);
                continue;
            }
            
            // remove external mount path
            if(this.externalPath != null && this.externalPath.length() > 0){
                if(mountPoint.equals(this.externalPath)){
                    mountPoints.remove(i--);
                    continue;
                }
            }
        } 
        
        // Runs after the first loop, so it compares against the already filtered mountPoints.
        for(int i=0;i<this.usbPaths.size();i++){
            String usbPath = (String)this.usbPaths.get(i);
            if( this.mountPoints.contains(usbPath)){
                // already listed as a mount point
                usbPaths.remove(i--);
                continue;
            }
            
            // remove external mount path
            if(this.externalPath != null && this.externalPath.length() > 0){
                if(usbPath.equals(this.externalPath)){
                    usbPaths.remove(i--);
                    continue;
                }
            }
        }
    }

    /**
     * Walks the hidden VolumeInfo list through reflection and returns the internal path of the
     * first volume that has a path, is not primary, has type 0, is not visible and is in state 2
     * or 3. Returns null when none matches; only an exception, such as a missing class or method,
     * leads to the getUsbVolumePath fallback.
     */
    public static String getSecondaryVolumePath(Context ctx) {
        final StorageManager sm = (StorageManager) ctx
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            final Method isPrimaryMethod = volumeInfoClazz.getMethod("isPrimary");
            final Method getTypeMethod = volumeInfoClazz.getMethod("getType");
            final Method isVisibleMethod = volumeInfoClazz.getMethod("isVisible");
            final Method getPathMethod = volumeInfoClazz.getMethod("getInternalPath");
            final Method getStateMethod = volumeInfoClazz.getMethod("getState");
            final Method getDescMethod = volumeInfoClazz.getMethod("getDescription");
            final Method getIdMethod = volumeInfoClazz.getMethod("getId");
            
            Method methodGetVolumes = sm.getClass().getMethod("getVolumes");
            // getVolumes is invoked on the StorageManager instance; each element is then read
            // through the Method objects looked up above.
            List<Object> list = (List<Object>) methodGetVolumes.invoke(sm);
            for (int i = 0; i < list.size(); i++) {
                final boolean isPrimary = (boolean) isPrimaryMethod.invoke(list.get(i));
                final int type = (int) getTypeMethod.invoke(list.get(i));
                final boolean isVisible = (boolean) isVisibleMethod.invoke(list.get(i));
                final int state = (int) getStateMethod.invoke(list.get(i));
                final String desc =  (String) getDescMethod.invoke(list.get(i));

                final File file =  (File) getPathMethod.invoke(list.get(i));
                if (file == null) {
                    continue;
                } else {
                    if (isPrimary) {
                        continue;
                    }
                    // only public volumes
                    if (type != 0) {
                        continue;
                    }
                    // Visible volumes are skipped, so only volumes not flagged visible can be
                    // returned.
                    if (isVisible) {
                        continue;
                    }
                    if (state == 2 || state == 3) {
                        // mounted or mounted read-only
                    } else {
                        continue;
                    }

                    final String volId = (String) getIdMethod.invoke(list.get(i));
                    try {
                        // Side effect: the disk size is stored in ViewerSettings.diskSize. If
                        // that fails, the failure is logged and the path is still returned.
                        final Method diskMethod = volumeInfoClazz.getMethod("getDisk");
                        Object obj = diskMethod.invoke(list.get(i));
                        if (obj != null) {
                            // remember the size of the disk behind the volume
                            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
                            // The public size field is read reflectively; Field.get boxes the
                            // primitive long into the Long cast here.
                            Field field = diskInfoClazz.getField("size");
                            Long size = (Long) field.get(obj);
                            ViewerSettings.diskSize = size;
                        }
                    } catch (Exception ex) {
                        AppLog.logThrowable(ex);
                    } 
                    return file.getAbsolutePath();
                }
            }
            return null;
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
            return getUsbVolumePath(ctx);
        }
    }

    /**
     * Scans the StorageManager volume list through reflection and returns the first path that is
     * not primary, is removable, is non-empty and contains usb in any letter case. A volume with
     * an empty state passes the state check. Any reflection failure is logged and yields null, as
     * does a list with no match.
     */
    public static String getUsbVolumePath(Context ctx) {
        final StorageManager sm = (StorageManager) ctx
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            Method method = sm.getClass().getMethod("getVolumeList");
            Object[] volumes = (Object[]) method.invoke(sm);

            for (Object volume : volumes) {
                final Method isRemovable = volume.getClass().getMethod("isRemovable");
                final boolean mIsRemovable = (boolean) isRemovable.invoke(volume);

                final Method getUserLabel = volume.getClass().getMethod("getUserLabel");
                final String mGetUserLabel = (String) getUserLabel.invoke(volume);

                final Method getState = volume.getClass().getMethod("getState");
                final String mGetState = (String) getState.invoke(volume);

                if (!TextUtils.isEmpty(mGetState)) {
                    if ("mounted".equals(mGetState) || "mounted_ro".equals(mGetState)) {
                        // mounted or mounted read-only
                    } else {
                        continue;
                    }
                }
                final Method isPrimary = volume.getClass().getMethod("isPrimary");
                final boolean state = (boolean) isPrimary.invoke(volume);
                if (state) {
                    continue;
                }

                if (!mIsRemovable) {
                    continue;
                }
                
                final Method getPathMethod = volume.getClass().getMethod("getPath");
                final String storagePath = (String) getPathMethod.invoke(volume);
                if (TextUtils.isEmpty(storagePath)) {
                    continue;
                }

                // Example: /storage/USB1 lowercases to /storage/usb1 and matches; a removable card
                // at /storage/ABCD-1234 does not.
                if (storagePath.toLowerCase().contains("usb")) {
                    return storagePath;
                }
            }
        } catch (Exception ex) {
            AppLog.logThrowable(ex);
        }
        return null;
    }


    /**
     * Steps run in a fixed order: externalPath is loaded first because the filters compare against
     * it, and both files are read before removeDuplicates crosses the two lists. The lists are not
     * emptied here, so entries from an earlier refresh() stay unless clear() was called.
     */
    public void refresh() {
        // refresh the mount points list
        loadExternalPath();
        loadMountPoints();
        loadVoldMountPoints();
        // remove duplicates
        this.removeDuplicates();
        // remove directories which are not accessible
        this.removeMissingDirs();
    }

    /**
     * Drops paths that do not exist or are not directories from both lists, stepping the index
     * back after each removal.
     */
    private void removeMissingDirs() {
        // remove mountpoints which are not accessible
        for(int i=0;i<mountPoints.size();i++){
            String mountPoint = (String)mountPoints.get(i);
            File dir = new File(mountPoint);
            if(!dir.exists() || !dir.isDirectory()){
                mountPoints.remove(i--);
                continue;
            }
        }
        for(int i=0;i<usbPaths.size();i++){
            String mountPoint = (String)usbPaths.get(i);
            File dir = new File(mountPoint);
            if(!dir.exists() || !dir.isDirectory()){
                usbPaths.remove(i--);
                continue;
            }
        }
    }

    /**
     * Returns null instead of an empty array when no mount point is left.
     */
    public String[] getMountPoints() {
        String[] items = null;
        if(mountPoints.size()>0){
            items = new String[mountPoints.size()];
            mountPoints.toArray(items);
        }
        return items;
    }

    /**
     * Fallbacks are tried only while usbPaths is empty, each only if the ones before added
     * nothing: values of environment variables whose names start with EXTERNAL_ADD_USB_STORAGE,
     * then fixed /storage/UsbDrive names, then fixed /storage/USBstorage names. Found directories
     * are added to the field, so they persist until clear().
     */
    public String[] getUsbDirs() {
        
        if(this.usbPaths.size() == 0){
            try {
                Map<String, String> envMap = System.getenv(); 
                Iterator<String> itKeys = envMap.keySet().iterator();
                String key ;
                String value;
                // The TreeSet sorts the paths and drops duplicate values before each is checked as
                // a directory.
                TreeSet<String> sortedKeywords = new TreeSet<String>();
                String UsbPath;
                File tmpDir;
                
                while (itKeys.hasNext()) {
                    key = itKeys.next();
                    value = envMap.get(key);
                    
                    if(key.startsWith("EXTERNAL_ADD_USB_STORAGE")) {
                        sortedKeywords.add(value);
                    }
                }
                if (sortedKeywords.size() > 0) {
                    Iterator<String> itValues = sortedKeywords.iterator();
                    while (itValues.hasNext()) {
                        UsbPath = itValues.next();
                        tmpDir = new File(UsbPath);
                        if (tmpDir.isDirectory()) {
                            usbPaths.add(tmpDir.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            }

        }
        if (this.usbPaths.size() == 0) {
            // This local array shadows the field only inside this block; the this. prefix below
            // still reaches the field.
            final String[] usbPaths = new String[]{
    "/storage/UsbDriveA", "/storage/UsbDriveB", "/storage/UsbDriveC",
    "/storage/UsbDriveD", "/storage/UsbDriveE", "/storage/UsbDriveF",
            };
            for (int i = 0; i < usbPaths.length; i++) {
                File f = new File(usbPaths[i]);
                if (f.isDirectory()) {
                    this.usbPaths.add(f.getAbsolutePath());
                }
            }
        }
        if (this.usbPaths.size() == 0) {
            final String[] usbPaths = new String[]{
    "/storage/USBstorage1", "/storage/USBstorage2", "/storage/USBstorage3",
    "/storage/USBstorage4",
            };
            for (int i = 0; i < usbPaths.length; i++) {
                File f = new File(usbPaths[i]);
                if (f.isDirectory()) {
                    this.usbPaths.add(f.getAbsolutePath());
                }
            }
        }

        String[] items = null;
        // Outside the blocks usbPaths again names the field; null is returned when no directory
        // was found.
        if(usbPaths.size()>0){
            items = new String[usbPaths.size()];
            usbPaths.toArray(items);
        }
        return items;
    }
    
    /**
     * Empties both lists; externalPath is kept.
     */
    public void clear() {
        this.mountPoints.clear();
        this.usbPaths.clear();
    }
}
