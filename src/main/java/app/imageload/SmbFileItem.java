/*
 * Describes one SMB entry for a file listing. The path constructors build a directory item from a
 * path string and take its name and parent from the last slash. The SmbFile constructor reads
 * kind, modification time, permissions and server from an existing SmbFile, and logs and skips
 * each failure. Equality depends on url alone, and clone copies the fields.
 */
package app.imageload;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.test.flashtest.util.AppLog;

public class SmbFileItem implements Cloneable {
	public boolean infoFilled=false;
	public long size;
	public String dateText="";
	public String sizeText="";
	/**
	 * Holds the path argument in the path constructors. In the SmbFile constructor it holds
	 * SmbFile.getPath with any trailing slash removed, unless the path is one character long.
	 */
	public String url="";
	public String name="";
	public String displayName="";
	public String fileExtension="";
	public String extension="";
	public int type=0;
	/**
	 * The SmbFile constructor sets 2 for directories and 1 otherwise. The other constructors take
	 * the value from the caller.
	 */
	public int kind=0;
	public int sortIndex=-1;
	public boolean isRoot=false;
	public boolean isSelected=false;
	public boolean isSelectedAll=false;
	public boolean isDropTarget=false;
	public boolean isMarked=false;
	public boolean isHidden=false;
	public String server="";
	public boolean canRead=true;
	public boolean canWrite=true;
	public int hash;
	public BitmapDrawable drawable;
	public Bitmap thumbnail;
	public WeakReference iconViewRef;
	public SmbFile smbFile;
	public boolean isDirectory=false;
	public int position=-1;
	public String localPath="";
	public String parentUrl;
	public long modified;

	public SmbFileItem(NtlmPasswordAuthentication auth, String url, int kind, int type,boolean isRoot, String path) throws MalformedURLException {
		// Passes an empty server name, so the name comes from the path.
		this(auth, url, kind, type, isRoot, path, "");
	}
	
	
	@Override
	public Object clone() {
		try {
			// Object.clone copies fields only, so the copy shares smbFile, drawable, thumbnail and
			// iconViewRef with this item.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			AppLog.logThrowable(e);
		}
		return null;
	}
	
	@Override
	public boolean equals(Object v) {
		SmbFileItem fd =  (SmbFileItem)v;
		if(url.equals(fd.url))
			return true;
		else 
			return false;
	}

	

	public SmbFileItem(NtlmPasswordAuthentication auth, String url, int kind, int type, boolean isRoot, String path, String serverName) throws MalformedURLException {
		// The slash is added only to the address given to SmbFile. The stored url is set from path
		// below.
		if (!url.endsWith("/")) {
			url += "/";
		}
		this.smbFile = new SmbFile(url, auth);
		this.kind = kind;
		this.type = type;
		this.isRoot = isRoot;
		
		
		// The url field takes path, not the url argument.
		this.url = path;
		if (!isRoot) {
			try {
				if (path.length() > 0) {
					int len = path.length();
					if (path.endsWith("/")) {
						len = path.length() - 1;
					}
					// Example: path "/share/dir/" makes len one less than the length. The scan
					// stops at the slash before dir, so name becomes "dir" and parentUrl becomes
					// "/share". A path with no slash leaves name empty and parentUrl null.
					for (int i = len - 1; i >= 0; i--) {
						if (path.charAt(i) == '/') {
							name = path.substring(i + 1, len);
							this.parentUrl = path.substring(0, i);
							break;
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}

		// A server name overrides the derived name. If the name is still empty, the whole
		// path is used.
		if (!TextUtils.isEmpty(serverName)) {
			name = serverName;
		}
		
		if (TextUtils.isEmpty(name)) {
			name = path;
		}
		this.displayName = name;
		// Every item made by this constructor counts as a directory, whatever the path.
		this.isDirectory = true;
	}

	public SmbFileItem(SmbFile smbFile) {
		this.smbFile = smbFile;
		this.url = smbFile.getPath();
		this.name = smbFile.getName();
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		this.displayName = name;
		this.kind = 1;
		// kind stays 1 if isDirectory() returns false or throws. A true result makes the item kind 2 and a
		// directory.
		try {
			if (smbFile.isDirectory()) {
				kind = 2;
				isDirectory = true;
			}else
				kind = 1;
		}catch(Exception e) {
			AppLog.logThrowable(e);
		}
		
		parentUrl = smbFile.getParent();
		
		try {
			modified = smbFile.lastModified();
		}catch(Exception e) {
			AppLog.logThrowable(e);
		}
		try {
			canRead = smbFile.canRead();
			canWrite = smbFile.canWrite();
			isHidden = smbFile.isHidden();
			server = smbFile.getServer();
			hash = smbFile.hashCode();
		}catch(Exception e) {
			AppLog.logThrowable(e);
		}
		
		if(url.length()>1 && url.endsWith("/")) {
			url = url.substring(0, url.length()-1);
		}
		
		// This trims parentUrl the same way as url: a trailing slash is removed only when the
		// string is longer than one character.
		if(parentUrl.length()>1 && parentUrl.endsWith("/")) {
			parentUrl = parentUrl.substring(0, parentUrl.length()-1);
		}
		
	}
}
