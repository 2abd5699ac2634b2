/*
 * Maps a java.io.File path to a writable Storage Access Framework document, so files on volumes
 * the app cannot write directly can still be reached, and deletes through that document.
 * findSafDocument walks the app's persisted tree grants, and getVolumePath turns each grant's tree
 * document id into an absolute folder path. It does this by splitting the id at the colon into a
 * volume id and a relative folder. The volume id is resolved to a mount path through reflection on
 * StorageManager. A matching grant is then descended one path segment at a time until the file's
 * document is reached.
 */
package app.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.AppLog;

import app.file.DocumentFileUtils;
import app.file.DocumentFileUtils2;

public abstract class SafStorage {

	/**
	 * Returns false when the delete permission check fails, when no writable document is found, or
	 * when the provider throws FileNotFoundException, so callers cannot tell these cases apart.
	 */
	public static boolean deleteViaSaf(Context context, File file) {
		if (DocumentFileUtils.isDeletePermissionAvailable()) {
			DocumentFile documentFile = findSafDocument(file, context);
			if (documentFile != null) {
				try {
					return DocumentsContract.deleteDocument(context.getContentResolver(), documentFile.getUri());
				} catch (FileNotFoundException e) {
					AppLog.logThrowable(e);
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for every failure, including lookup errors, revoked grants and runtime
	 * exceptions, because each one is caught below and logged.
	 */
	public static DocumentFile findSafDocument(File file, Context context) {
		try {
			// The first grant whose folder contains the file decides the result. Later grants are
			// not tried. Grants on unknown volumes are skipped.
			for (Object object : context.getContentResolver().getPersistedUriPermissions()) {
				Uri safUri = ((UriPermission) object).getUri();
				DocumentFile tree = DocumentFile.fromTreeUri(context, safUri);
				String volumePath = getVolumePath(safUri, context);
				// A volume path of the separator alone is what getVolumePath returns for an
				// unresolved volume, so such grants are skipped. Appending the separator before
				// startsWith stops "/x/Download" from matching "/x/Download2/a".
				if (!File.separator.equals(volumePath) && (file.getAbsolutePath().equals(volumePath) || file.getAbsolutePath().startsWith(volumePath + File.separator))) {
					List<String> list = new ArrayList<String>();
					for (File parent = file; !volumePath.equals(parent.getAbsolutePath()); parent = parent.getParentFile()) {
						list.add(parent.getName());
					}
					// An empty list means the file is the granted folder itself, so the tree root
					// is returned if it is writable.
					if (list.size() == 0) {
						tree = DocumentFile.fromTreeUri(context, tree.getUri());
						if (tree != null) {
							if (tree.canWrite()) {
								return tree;
							} else {
								return null;
							}
						} else {
							return null;
						}
					}
					tree = DocumentFile.fromTreeUri(context, tree.getUri());
					// Takes the part of the path below the granted folder and splits it into
					// segments. For example, volumePath "/storage/emulated/0/Download" and file
					// ".../Download/a/b.txt" give ["a", "b.txt"].
					String[] split = file.getAbsolutePath().substring(volumePath.length() + 1).split("\\/");
					for (int i = 0; i < split.length; i++) {
						new StringBuilder().append(File.pathSeparator).append(split[i]);
						try {
							// If a segment is not found, tree becomes null, and the next
							// tree.getUri() throws a NullPointerException that the outer catch
							// turns into null.
							tree = DocumentFileUtils2.findDocumentFile(context, tree.getUri(), split[i]);
						} catch (Exception e1) {
							AppLog.logThrowable(e1);
							// Falls back to DocumentFile.findFile, which searches the children of
							// the current document by display name.
							tree = tree.findFile(split[i]);
						}
					}
					if (tree != null && tree.canWrite()) {
						return tree;
					}
					return null;
				}
			}
			return null;
		} catch (NullPointerException e) {
			AppLog.logThrowable(e);
			return null;
		} catch (SecurityException e2) {
			AppLog.logThrowable(e2);
			return null;
		} catch (Exception e3) {
			AppLog.logThrowable(e3);
			return null;
		}
	}

	/**
	 * Returns the second colon-separated field of the tree document id. For "primary:Download"
	 * that is "Download". For "primary:" split drops the empty trailing field, so the separator is
	 * returned.
	 */
	private static String getTreeDocumentPath(Uri safUri) {
		String str;
		String[] split = DocumentsContract.getTreeDocumentId(safUri).split(":");
		if (split.length < 2) {
			str = null;
		} else {
			str = split[1];
		}
		if (str == null) {
			str = File.separator;
		}
		return str;
	}

	/**
	 * Returns the separator alone when the volume cannot be resolved, and findSafDocument treats
	 * that as no match. For example, if the primary volume's path is "/storage/emulated/0", the id
	 * "primary:Download" gives "/storage/emulated/0/Download".
	 */
	public static String getVolumePath(Uri safUri, Context context) {
		if (safUri == null) {
			return null;
		}
		String volumePath = findStorageVolumePath(getTreeVolumeId(safUri), context);
		if (volumePath == null) {
			return File.separator;
		}
		if (volumePath.endsWith(File.separator)) {
			volumePath = volumePath.substring(0, volumePath.length() - 1);
		}
		String documentPath = getTreeDocumentPath(safUri);
		Log.e("DocumentPath", documentPath);
		if (documentPath.endsWith(File.separator)) {
			documentPath = documentPath.substring(0, documentPath.length() - 1);
		}
		if (documentPath.length() <= 0) {
			return volumePath;
		}
		if (documentPath.startsWith(File.separator)) {
			return volumePath + documentPath;
		}
		return volumePath + File.separator + documentPath;
	}

	private static String getTreeVolumeId(Uri safUri) {
		String[] split = DocumentsContract.getTreeDocumentId(safUri).split(":");
		if (split.length > 0) {
			return split[0];
		}
		return null;
	}

	/**
	 * Reaches StorageManager.getVolumeList and the StorageVolume getters by reflection. Any
	 * reflective failure is swallowed and yields null, just as an API level below 21 does.
	 */
	private static String findStorageVolumePath(String volumeId, Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			return null;
		}
		try {
			StorageManager sm = (StorageManager) context.getSystemService("storage");
			Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = sm.getClass().getMethod("getVolumeList", new Class[0]);
			Method getUuidMethod = storageVolumeClazz.getMethod("getUuid", new Class[0]);
			Method getPathMethod = storageVolumeClazz.getMethod("getPath", new Class[0]);
			Method isPrimaryMethod = storageVolumeClazz.getMethod("isPrimary", new Class[0]);
			Object result = getVolumeList.invoke(sm, new Object[0]);
			int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String) getUuidMethod.invoke(storageVolumeElement, new Object[0]);
				// The id "primary" matches the primary volume whatever its UUID, and other volumes
				// are matched by UUID.
				if (((Boolean) isPrimaryMethod.invoke(storageVolumeElement, new Object[0])).booleanValue() && "primary".equals(volumeId)) {
					return (String) getPathMethod.invoke(storageVolumeElement, new Object[0]);
				}
				if (uuid != null && uuid.equals(volumeId)) {
					return (String) getPathMethod.invoke(storageVolumeElement, new Object[0]);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

}
