/*
 * Maps java.io.File paths under ViewerSettings.usbDrives' first entry onto Storage Access
 * Framework DocumentFile objects in a tree URI the user granted, so that files can be created,
 * opened, renamed and checked where plain File access fails. Most operations try the File API
 * first and then fall back to getDocumentFile. That method takes the path below the tree's root
 * path and either walks it one name at a time, caching each step, or builds the document URI
 * straight from ids. The static fields are shared by all calls: treeUri loads lazily from
 * preferences, and the first walk compares its result against a directly built URI to decide which
 * route later calls take.
 */
package app.otg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import app.settings.AppPrefs;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public abstract class OtgFileUtils
{
	public enum OtgOperation
	{
		CREATE_FILE, CREATE_FOLDER, DELETE, RENAME, GET
	}

	/**
	 * An empty value means the URI has not been loaded. isInOtgTree and getDocumentFile re-read
	 * the otg_doc_tree_uri preference whenever it is empty, and they give up if it is still empty.
	 */
	public static String treeUri = "";
	/**
	 * Filled by getDocumentFile's walk. renameFile clears it after a document rename, because
	 * entries stored under the old name no longer match.
	 */
	public static HashMap<String, DocumentFile> documentCache = new HashMap<String, DocumentFile>();
	/**
	 * Set once the walked and built URIs have been compared, or once the direct route has thrown.
	 * While it is false, getDocumentFile also builds a direct document for that comparison.
	 */
	public static boolean uriVerified = false;
	/**
	 * True only after the comparison found equal URIs. From then on, getDocumentFile goes through
	 * findOrCreateDocument and isInOtgTree checks permission on a built URI. The flag is reset to
	 * false if the direct route throws.
	 */
	public static boolean useTreeApi = false;

	/**
	 * DocumentsContract.buildDocumentUriUsingTree(Uri treeUri, String
	 * documentId)
	 */
	public static Uri buildDocumentUri(Uri documentUri, String childId)
	{
		// Because the call goes through reflection, an absent method or a failed call is logged
		// and gives null instead of throwing.
		Uri retUri = null;
		try
		{
			Method meth = Class.forName("android.provider.DocumentsContract")
					.getMethod("buildDocumentUriUsingTree", new Class[] { Uri.class, String.class });
			meth.setAccessible(true);
			retUri = (Uri) meth.invoke(null, new Object[] { documentUri, childId });
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
		return retUri;
	}

	/**
	 * Builds a DocumentFile without querying the provider. The child string is appended directly
	 * to the parent's document id, and the reflective TreeDocumentFile is given no parent. The
	 * object is not checked for existence, so callers test exists() where it matters.
	 */
	private static DocumentFile newTreeDocument(Context context, DocumentFile parent, String child)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException
	{
		String id = OtgFileUtils.getDocumentId(parent.getUri()) + child;
		Uri childUri = OtgFileUtils.buildDocumentUri(parent.getUri(), id);
		Class documentFileCls = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
		Constructor constructor = documentFileCls.getDeclaredConstructor(new Class[] { DocumentFile.class, Context.class, Uri.class });
		constructor.setAccessible(true);
		return (DocumentFile) constructor.newInstance(new Object[] { null, context, childUri });
	}

	/**
	 * Returns true when the file maps into the granted tree and the tree root is writable. It
	 * repeats getDocumentFile's root-path matching but creates nothing.
	 */
	public static boolean isInOtgTree(Context context, File aFile)
	{
		if (TextUtils.isEmpty(treeUri))
		{
			treeUri = AppPrefs.getStringPrefOr(context, "otg_doc_tree_uri", "");
		}

		if (TextUtils.isEmpty(treeUri))
			return false;

		Uri[] grantedUris = { Uri.parse(treeUri) };

		String canonicalPath = null;
		try
		{
			canonicalPath = aFile.getCanonicalPath();
		}
		catch (IOException e)
		{
			return false;
		}

		String treeRootPath = null;
		Uri rootUri = null;
		// Only one granted URI is held, so the loop runs at most once. It accepts the root path
		// itself or anything below it plus a separator, so "/storage/Xa" does not match the root
		// "/storage/X".
		for (int i = 0; treeRootPath == null && i < grantedUris.length; i++)
		{
			String url = getTreeRootPath(context, grantedUris[i]);
			if (canonicalPath.equals(url) || canonicalPath.startsWith(url + File.separator))
			{
				rootUri = grantedUris[i];
				treeRootPath = url;
			}
		}

		// A path outside the tree's root path is measured from the storage path instead.
		if (treeRootPath == null)
		{
			rootUri = grantedUris[0];
			treeRootPath = ViewerSettings.getStoragePath();
		}

		if (treeRootPath == null)
			return false;

		String childPath = "";
		// For example, the root "/storage/X" and the path "/storage/X/DCIM/a.jpg" give
		// "DCIM/a.jpg". Taking length plus one skips the separator.
		if (canonicalPath.length() > treeRootPath.length())
			childPath = canonicalPath.substring(treeRootPath.length() + 1);

		DocumentFile baseDir = DocumentFile.fromTreeUri(context, rootUri);
		if (baseDir == null || !baseDir.canWrite())
			return false;
		// The root document's display name must appear somewhere in the root path. Otherwise the
		// tree is taken to be on a different volume.
		if (baseDir.getName() == null || !treeRootPath.contains(baseDir.getName()))
			return false;
		try {
		  // On the direct route, write permission is checked on the built child URI. Exceptions
		  // here are only logged and still lead to true.
		  if(useTreeApi && childPath.length() > 0)
		  {
			  Uri nextUri = buildDocumentUri(baseDir.getUri(), OtgFileUtils.getDocumentId(baseDir.getUri()) + childPath);
			  Class documentFileCls = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
				Constructor constructor = documentFileCls.getDeclaredConstructor(new Class[] { DocumentFile.class, Context.class, Uri.class });
				constructor.setAccessible(true);
				DocumentFile nextDocument = (DocumentFile) constructor.newInstance(new Object[] { null, context, nextUri });
				if (context.checkCallingOrSelfUriPermission(nextDocument.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED)
					return false;
		  }
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return true;
	}

	public static boolean createFile(Context context, File aFile)
	{
		return createFileWithDocument(context, aFile, null);
	}

	/**
	 * The plain File route is tried first. If createdDocument is non-empty, index 0 receives the
	 * document, but only on the document route. Missing parent folders make this fail.
	 */
	public static boolean createFileWithDocument(Context context, File aFile, DocumentFile[] createdDocument)
	{
		// An existing entry counts as success only if it is a regular file, so a directory with
		// that name gives false.
		if (aFile.exists())
			return aFile.isFile();

		try
		{
			/* 먼저 파일을 생성해 본다. */
			if (aFile.createNewFile())
			{
				return true;
			}
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}

		// Intermediate folders are not created. In CREATE_FILE mode, getDocumentFile creates only
		// the last name, and creates it as a file.
		DocumentFile docFile = OtgFileUtils.getDocumentFile(context, aFile, false, false, OtgOperation.CREATE_FILE);
		if (docFile == null)
			return false;

		if (createdDocument != null && createdDocument.length > 0)
		{
			createdDocument[0] = docFile;
		}

		// Success here means the document is writable; the file's existence is not checked
		// separately.
		return docFile.canWrite();
	}

	/**
	 * From Android M on, an unreadable path under the first drive that is not inside the granted
	 * tree opens the OTG access screen and returns true. Every other case returns false and has no
	 * side effects.
	 */
	public static boolean getIntPref(Context context, String fileFullPath)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			File aFile = new File(fileFullPath);
			if (!aFile.canRead())
			{
				if (isInStorageRoot(fileFullPath))
				{
					/* File가 OTG Tree에서 읽을수 없는 상태인지 체크하여 OTG 설정을 권유해야 한다. */
					if (!isInOtgTree(context, aFile))
					{
						OtgLauncher.launchOtgActivity(context);
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean exists(Context context, String fileFullPath)
	{
		File aFile = new File(fileFullPath);
		if (aFile.exists())
			return true;

		// The document lookup is tried only from Android M on, and only for paths under the first
		// drive. GET mode never creates anything.
		if (needsDocumentApi(fileFullPath))
		{
			DocumentFile docFile = getDocumentFile(context, aFile, false, false, OtgOperation.GET);
			if (docFile != null && docFile.exists())
				return true;
		}
		return false;
	}

	/**
	 * Returns null when no tree is stored, when the path cannot be canonicalised, or when a name
	 * on the path is missing and is not created. An empty child path returns the tree root itself.
	 */
	public static DocumentFile getDocumentFile(Context context, File aFile, boolean isDirectory, boolean createIntermediates, OtgOperation opMode)
	{
		if (TextUtils.isEmpty(treeUri))
		{
			treeUri = AppPrefs.getStringPrefOr(context, "otg_doc_tree_uri", "");
		}

		if (TextUtils.isEmpty(treeUri))
			return null;

		Uri[] grantedUris = { Uri.parse(treeUri) };

		String canonicalPath = null;
		try
		{
			canonicalPath = aFile.getCanonicalPath();
		}
		catch (IOException e)
		{
			return null;
		}

		String treeRootPath = null;
		Uri rootUri = null;
		for (int i = 0; treeRootPath == null && i < grantedUris.length; i++)
		{
			String url = getTreeRootPath(context, grantedUris[i]);
			if (canonicalPath.equals(url) || canonicalPath.startsWith(url + File.separator))
			{
				rootUri = grantedUris[i];
				treeRootPath = url;
			}
		}

		if (treeRootPath == null)
		{
			rootUri = grantedUris[0];
			treeRootPath = ViewerSettings.getStoragePath();
		}

		if (treeRootPath == null)
			return null;

		String childPath = "";
		if (canonicalPath.length() > treeRootPath.length())
			childPath = canonicalPath.substring(treeRootPath.length() + 1);

		DocumentFile nextDocument = DocumentFile.fromTreeUri(context, rootUri);
		// Path resolution follows isInOtgTree step for step, so the child path is measured from
		// the tree root or, failing that, from the storage path.
		if (childPath.length() == 0)
			return nextDocument;
		DocumentFile directDocument = null;

		try
		{
			// The direct route returns at once through findOrCreateDocument. Before verification,
			// a directly built document is kept only for comparison. Any exception permanently
			// switches later calls to walking.
			if (useTreeApi || !uriVerified)
			{
				if (useTreeApi)
				{
					return findOrCreateDocument(context, aFile, isDirectory, createIntermediates, nextDocument, treeRootPath, childPath, opMode);
				}
				directDocument = newTreeDocument(context, nextDocument, childPath);
			}
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
			useTreeApi = false;
			uriVerified = true;
		}

		StringBuilder tempUri = new StringBuilder();

		// The child path is split on "/". Each name is looked up through DocumentsHelper, and
		// DocumentFile.findFile is used if that throws.
		String[] paths = childPath.split("\\/");
		for (int i = 0; i < paths.length; i++)
		{
			DocumentFile childDocument;

			// the accumulated path is the cache key
			tempUri.append(File.pathSeparator + paths[i]);
			// Keys join the names with File.pathSeparator, so on Android "DCIM/a.jpg" is looked up
			// as ":DCIM" and then ":DCIM:a.jpg". A hit skips the provider query.
			childDocument = documentCache.get(tempUri.toString());
			if (childDocument == null)
			{
				if (nextDocument != null)
				{
					try
					{
						childDocument = DocumentsHelper.findDocumentFile(context, nextDocument.getUri(), paths[i]);
					}
					catch (Exception e)
					{
						AppLog.logThrowable(e);
						childDocument = nextDocument.findFile(paths[i]);
					}
				}
				if (childDocument != null)
					documentCache.put(tempUri.toString(), childDocument);
			}

			// Missing names are created only in the create modes. A missing intermediate folder
			// needs createIntermediates, otherwise null is returned. The last name becomes a
			// folder or a file according to isDirectory.
			if (childDocument == null && nextDocument != null && (opMode == OtgOperation.CREATE_FILE || opMode == OtgOperation.CREATE_FOLDER))
			{
				if (i < paths.length - 1)
				{
					/* 중간 폴더를 생성할지 하위 폴더를 생성할지 파일을 생성할지 판단... */
					if (createIntermediates)
					{
						childDocument = nextDocument.createDirectory(paths[i]);
					}
					else
					{
						return null;
					}
				}
				else
				{
					if (isDirectory)
						childDocument = nextDocument.createDirectory(paths[i]);
					else
						childDocument = nextDocument.createFile(FileUtils2.getMimeType(paths[i]), paths[i]);
				}
			}
			// A name that is missing and not created leaves nextDocument null. Later lookups need
			// a non-null parent, so the result is null unless a deeper key is already cached.
			nextDocument = childDocument;
		}

		/* Until verified, compare the directly built tree uri with the one found by walking the path. */
		if (!uriVerified && nextDocument != null)
		{
			boolean found = false;
			AppLog.logDebug("OTGFileUtils", nextDocument.getUri().toString());
			AppLog.logDebug("OTGFileUtils", directDocument.getUri().toString());
			if (nextDocument.getUri().toString().equals(directDocument.getUri().toString()))
			{
				found = true;
			}
			AppLog.logDebug("OTGFileUtils", "isEqual=" + found);
			if (!found)
				AppLog.logError("OTGFileUtils", "isEqual=" + found);
			// The comparison runs once. uriVerified becomes true either way, and only a match
			// moves later calls to the direct route.
			uriVerified = true;
			if (found)
				useTreeApi = true;
		}
		return nextDocument;
	}

	/**
	 * Looks up the document of the given file without creating it.
	 * 
	 * @param context the context instance
	 * @param aFile the aFile instance
	 * @return the document, or null
	 */
	public static DocumentFile getExistingDocument(Context context, File aFile)
	{
		return getDocumentFile(context, aFile, true, false, OtgOperation.GET);
	}

	/**
	 * Builds documents from ids instead of listing folders. Modes other than create return the
	 * built document unchecked. The create modes can first create missing intermediate folders,
	 * then create the final name in its parent when the matching java.io.File is absent. A null
	 * result throws, and getDocumentFile's catch then switches back to walking.
	 */
	private static DocumentFile findOrCreateDocument(Context context, File aFile, boolean isDirectory, boolean createIntermediates,
			DocumentFile rootDocFile, String treeRootPath, String childPath, OtgOperation opMode)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
	{
		DocumentFile nextDocument = null;

		if (opMode == OtgOperation.CREATE_FILE || opMode == OtgOperation.CREATE_FOLDER)
		{
			if (createIntermediates)
			{
				DocumentFile parentDocument = rootDocFile;
				StringBuilder tempUri = new StringBuilder();
				String[] paths = childPath.split("\\/");
				// The loop stops before the last name, which is the item itself. An existing
				// prefix is reused; otherwise the folder is created in the previous parent.
				for (int i = 0; i < paths.length - 1; i++)
				{ // last one is file name
					if (i > 0)
						tempUri.append(File.separator);
					tempUri.append(paths[i]);
					DocumentFile child = newTreeDocument(context, rootDocFile, tempUri.toString());
					if (!child.exists())
					{
						parentDocument = parentDocument.createDirectory(paths[i]);
					}
					else
					{
						parentDocument = child;
					}
					// A failed creation ends the loop, but the final creation below still runs.
					if (parentDocument == null)
					{
						break;
					}
				}
			}
			String ch = File.separator;
			int len = childPath.lastIndexOf(ch);
			DocumentFile parentDoc = rootDocFile;
			// For "DCIM/Camera/a.jpg" the parent is built for "DCIM/Camera". A bare name gives -1
			// and keeps the tree root as the parent.
			if (len > 0)
			{
				parentDoc = newTreeDocument(context, rootDocFile, childPath.substring(0, len));
			}
			nextDocument = newTreeDocument(context, rootDocFile, childPath);
			StringBuilder sb = new StringBuilder(treeRootPath).append(ch).append(childPath);
			File tempFile = new File(sb.toString());
			// Whether to create is decided by the java.io.File under the tree root path, not by
			// asking the provider.
			if (nextDocument == null || !tempFile.exists())
			{
				if (isDirectory)
				{
					nextDocument = parentDoc.createDirectory(aFile.getName());
				}
				else
					nextDocument = parentDoc.createFile(FileUtils2.getMimeType(aFile.getName()), aFile.getName());
			}
		}
		else
		{
			nextDocument = newTreeDocument(context, rootDocFile, childPath);
		}

		if (nextDocument == null)
		{
			throw new RuntimeException("nextDocument is null");
		}
		return nextDocument;
	}

	/**
	 * @param documentUri the document uri
	 * @return the document id, or an empty string on failure
	 */
	public static String getDocumentId(Uri documentUri)
	{
		// An empty result makes getDocumentPath fall back to the separator.
		String path = "";
		try
		{
			Method meth = Class.forName("android.provider.DocumentsContract").getMethod("getDocumentId", new Class[] { Uri.class });
			meth.setAccessible(true);
			path = (String) meth.invoke(null, new Object[] { documentUri });
		}
		catch (Exception e)
		{
			AppLog.logThrowable(e);
		}
		return path;
	}

	/**
	 * Takes the id's part after its first colon, so "X:Music/Pop" gives "Music/Pop". An id with no
	 * colon, or with nothing after the colon, gives the separator.
	 */
	private static String getDocumentPath(Uri documentUri)
	{
		final String docId = getDocumentId(documentUri);
		String[] split = docId.split(":");
		String path = split.length >= 2 ? split[1] : File.separator;
		if (path == null)
			path = File.separator;
		return path;
	}

	/**
	 * Joins the storage path, without its trailing separator, to the tree's document path. For
	 * example, storage "/storage/X/" and id "X:Music" give "/storage/X/Music", while a tree at the
	 * volume root gives "/storage/X".
	 */
	public static String getTreeRootPath(Context context, Uri treeUri)
	{
		if (treeUri == null)
			return null;

		String path = ViewerSettings.getStoragePath();
		if (path.endsWith(File.separator))
		{
			path = path.substring(0, path.length() - 1);
		}

		String treePath = getDocumentPath(treeUri);
		if (StringUtils.isNotEmpty(treePath) && !File.separator.equals(treePath))
		{
			if (!treePath.startsWith(File.separator))
				treePath = File.separator + treePath;
			path += treePath;
		}
		return path;
	}

	/**
	 * File로 읽을수 없는 경우에만 DocumentFile을 이용하도록 했다.
	 * 
	 * @param context the context
	 * @param aFile the file instance
	 * @return the InputStream
	 * @throws FileNotFoundException if the document cannot be opened
	 */
	public static InputStream openInputStream(Context context, File aFile) throws FileNotFoundException
	{
		InputStream in = null;
		if (aFile.canRead())
		{
			try
			{
				in = new FileInputStream(aFile);
			}
			catch (Exception e)
			{
				AppLog.logThrowable(e);
			}
		}
		// The fallback is used only from Android M on and only for paths under the first drive,
		// and null is returned if neither route works. createIntermediates is true, but GET mode
		// never creates anything.
		if (in == null && DocumentFileUtils.isAtLeastMarshmallow() && isInStorageRoot(aFile.getAbsolutePath()))
		{
			DocumentFile docFile = getDocumentFile(context, aFile, false, true, OtgOperation.GET);
			if (docFile != null)
				in = context.getContentResolver().openInputStream(docFile.getUri());
		}
		return in;
	}

	public static OutputStream openOutputStream(Context context, File aFile) throws FileNotFoundException
	{
		OutputStream out = null;
		// The document route is used from Lollipop on and runs in GET mode, so it finds only
		// existing documents. A missing target gives null.
		if (canWriteDirectly(aFile))
		{
			out = new FileOutputStream(aFile);
		}
		else
		{
			if (DocumentFileUtils.isAtLeastLollipop())
			{
				DocumentFile docFile = getDocumentFile(context, aFile, false, false, OtgOperation.GET);
				if (docFile != null)
				{
					out = context.getContentResolver().openOutputStream(docFile.getUri());
				}
			}
		}
		return out;
	}

	public static OutputStream openOutputStreamCreating(Context context, File aFile, DocumentFile[] docFile)
			throws FileNotFoundException
	{
		OutputStream out = null;
		if (canWriteDirectly(aFile))
		{
			out = new FileOutputStream(aFile);
		}
		else
		{
			if (DocumentFileUtils.isAtLeastLollipop())
			{
				DocumentFile doc = getDocumentFile(context, aFile, false, true, OtgOperation.CREATE_FILE);
				// The array is filled only when it has exactly one element, and it receives null
				// if resolution failed.
				if (docFile != null && docFile.length == 1)
					docFile[0] = doc;
				if (doc != null)
					out = context.getContentResolver().openOutputStream(doc.getUri());
			}
		}
		return out;
	}

	public static boolean needsDocumentApi(String fileFullPath)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isInStorageRoot(fileFullPath))
		{
			return true;
		}
		return false;
	}

	private static boolean isInStorageRoot(String fileFullPath)
	{
		// This is a substring match, not a prefix match: any path containing the first drive's
		// absolute path counts. With no drives listed it is false.
		return ViewerSettings.usbDrives.size() > 0 && fileFullPath.contains(((File) ViewerSettings.usbDrives.get(0)).getAbsolutePath());
	}

	/**
	 * Tests by opening the file in append mode, which keeps existing content. A file that did not
	 * exist beforehand is created by this test and then deleted. A failed open returns false;
	 * otherwise the result is File.canWrite.
	 */
	public static boolean canWriteDirectly(File aFile)
	{
		boolean fileExists = aFile.exists();
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(aFile, true);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			//ignore
		}
		boolean result = aFile.canWrite();
		if (!fileExists)
		{
			aFile.delete();
		}
		return result;
	}

	public static boolean createDirectory(Context context, File aFile)
	{
		// An existing path succeeds only if it is a directory. The document fallback creates
		// intermediate folders and reports whether the final document exists.
		if (aFile.exists())
			return aFile.isDirectory();
		boolean result = false;
		if (aFile.mkdirs())
			return true;

		if (DocumentFileUtils.isAtLeastLollipop())
		{
			DocumentFile docFile = getDocumentFile(context, aFile, true, true, OtgOperation.CREATE_FOLDER);
			if (docFile != null)
			{
				result = docFile.exists();
			}
		}
		return result;
	}

	/**
	 * File.renameTo is tried first, and an existing target fails. The document fallback from
	 * Android M on needs both files in the same folder, which holds when neither name contains a
	 * separator. Identical names succeed without doing anything.
	 */
	public static boolean renameFile(Context context, File srcPath, String oldFileName, String curFileName)
	{
		File oFile = new File(srcPath, oldFileName);
		File nFile = new File(srcPath, curFileName);

		//rename에 성공하면 그냥 성공 
		if (oFile.renameTo(nFile))
		{
			return true;
		}
		else
		{
			/**
			 * 1. 이미 파일이 있어서 실패에 의한 경우 실패 
			 * 2. otg와 같이 파일에 의한 실패인 경우 실패가 떨어지기때문에 둘다 실패인 경우 대응이 가능
			 */
			if (nFile.exists())
			{
				return false;
			}
			else
			{
				if (DocumentFileUtils.isAtLeastMarshmallow())
				{
					// special case of File -> File
					if (oFile.getParent().equals(nFile.getParent()))
					{
						if (oldFileName.equals(curFileName))
							return true;
						// A case-only change reports success once the document is found, whatever
						// renameTo returns. Other names also need renameTo to succeed. isDirectory
						// has no effect in RENAME mode.
						if (oldFileName.equalsIgnoreCase(curFileName))
						{
							/* 대소문자만 바꾸어준 경우는 new File 처리를 하고 -> document로 변경해야 한다. */
							DocumentFile docFile = getDocumentFile(context, oFile, false, false, OtgOperation.RENAME);
							if (docFile != null)
							{
								docFile.renameTo(nFile.getName());
								documentCache.clear();
								return true;
							}
						}
						else
						{
							DocumentFile docFile = getDocumentFile(context, oFile, true, false, OtgOperation.RENAME);
							if (docFile != null && docFile.renameTo(nFile.getName()))
							{
								documentCache.clear();
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

}
