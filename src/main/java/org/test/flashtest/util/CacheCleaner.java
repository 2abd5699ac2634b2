/*
 * Frees cache space, first by calling the package manager's hidden freeStorageAndNotify through
 * reflection and, if that call throws, by deleting other apps' external cache directories on a
 * background task and then opening a manufacturer's storage screen. The outcome goes to the
 * optional BiCallback as a success flag and a message string. The static cleaning flag stops
 * overlapping runs, and every path that ends a run clears it. Launching a storage screen goes
 * through createSettingsIntent, which uses hasMatchingActivity to decide between a launcher intent
 * and a view intent.
 */
package org.test.flashtest.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import callback.BiCallback;

public abstract class CacheCleaner {

	/**
	 * True from the start of clearCache until its run ends; while set, clearCache returns without
	 * doing anything or calling back.
	 */
	private static boolean cleaning;

	/**
	 * Deletes depth first and stops at the first child that cannot be deleted, so a failure can
	 * leave part of the tree in place; a missing path returns false from delete.
	 */
	private static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			String[] children = file.list();
			// list() returns null when the directory cannot be read, and the directory is then
			// left alone.
			if (children == null) {
				return false;
			}
			for (String child : children) {
				boolean success = deleteRecursively(new File(file, child));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty or this is a file so delete it
		return file.delete();
	}

	/**
	 * Returns true only when startActivity does not throw; since createSettingsIntent never
	 * returns null, a missing activity shows up here as a caught exception.
	 */
	private static boolean tryStartActivity(Context context, String packageName, String classname) {
		Intent intent = createSettingsIntent(context, packageName, classname);
		if (intent != null) {
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
		}
		return false;
	}

	/**
	 * Package and class names are paired by index, so classnames must be at least as long as
	 * packageNames; the first pair that starts wins and the rest are not tried.
	 */
	private static boolean tryStartActivities(Context context, String[] packageNames, String[] classnames) {
		int len = packageNames.length;
		Intent intent = null;
		for (int i = 0; i < len; i++) {
			String packageName = packageNames[i];
			String classname = classnames[i];
			intent = createSettingsIntent(context, packageName, classname);
			if (intent != null) {
				try {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return true;
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
		return false;
	}

	/**
	 * Matches on both package and class name among the activities that resolve the given intent;
	 * an empty or null result gives false.
	 */
	public static boolean hasMatchingActivity(Context context, Intent intent, String packageName, String classname) {
		boolean settingsActivityExist = false;
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if (activities != null && activities.size() > 0) {
			for (ResolveInfo ri : activities) {
				ActivityInfo ai = ri.activityInfo;
				if (ai != null) {
					if (ai.packageName.equals(packageName) && ri.activityInfo.name.equals(classname)) {
						settingsActivityExist = true;
						break;
					}
				}
			}
		}

		return settingsActivityExist;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public static void clearCache(final BiCallback callback) {
		// A call made while another run is active returns at once and never calls the callback.
		if (cleaning) {
			return;
		}
		cleaning = true;
		final Context appContext = ImageViewerApp.getInstance();
		PackageManager pm = appContext.getPackageManager();

		try {
			// freeStorageAndNotify is not public API, so it is called through reflection
			Method method = pm.getClass().getMethod("freeStorageAndNotify", new Class[] { long.class, IPackageDataObserver.class });
			// The observer reports success with true for every completion, whatever the succeeded
			// argument holds.
			method.invoke(pm, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
				@Override
				public void onRemoveCompleted(String packageName, boolean succeeded) {
					if (callback != null) {
						callback.onResult(true, appContext.getString(R.string.completed_cache_clean));
					}
				}
			});
			// Cleared as soon as invoke returns, not when the observer fires.
			cleaning = false;
		} catch (Exception e) {
			AppLog.logThrowable(e);
			// Fall back to deleting other apps' external caches and opening the vendor's storage screen
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Reached only when the reflective call throws; the deletion and the
				// storage-screen launch run on the app's task executor so the caller is not
				// blocked.
				ImageViewerApp.getTaskExecutor().execute(new Runnable() {
					@Override
					public void run() {
						boolean isSamsung = false;
						boolean isLg = false;
						boolean isFoxconn = false;
						boolean isAsus = false;
						boolean isXiaomi = false;
						boolean isGoogle = false;
						try {
							// Checks run in this order and the first match wins, so at most one
							// vendor flag is set.
							String manufacturer = Build.MANUFACTURER.toLowerCase();
							if (manufacturer.contains("samsung")) {
								isSamsung = true;
							} else if (manufacturer.contains("lge")) {
								isLg = true;
							} else if (manufacturer.contains("foxconn")) {
								isFoxconn = true;
							} else if (manufacturer.contains("asus")) {
								isAsus = true;
							} else if (manufacturer.contains("xiaomi")) {
								isXiaomi = true;
							} else if (manufacturer.contains("google")) {
								isGoogle = true;
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
						// Set only when every cache directory was visited without an exception
						boolean success = false;
						try {
							File externalCacheDir = appContext.getExternalCacheDir();
							if (externalCacheDir != null) {
								try {
									PackageManager pm = appContext.getPackageManager();
									List<ApplicationInfo> packages = pm.getInstalledApplications(256);
									for (ApplicationInfo pi : packages) {
										// Swaps every occurrence of this app's package name in its
										// own external cache path for the other package's name,
										// e.g. ".../Android/data/a.b/cache" with package "c.d"
										// becomes ".../Android/data/c.d/cache".
										String otherEtc = externalCacheDir.getAbsolutePath().replace(appContext.getPackageName(), pi.packageName);
										File dir = new File(otherEtc);
										if (dir.exists() && dir.isDirectory()) {
											// Delete the cache directory
											deleteRecursively(dir);
										}
									}
									success = true;
								} catch (Exception e) {
									AppLog.logThrowable(e);
								}
							}
						} finally {
							// Runs even if deletion threw, so the flag is always cleared and a
							// storage screen is still tried.
							cleaning = false;
							boolean ret = false;
							if (isSamsung) {
								// Samsung Phones
								String[] packages = { "com.samsung.android.sm", "com.samsung.android.lool", "com.samsung.android.lool" };
								// Both Samsung entries in the same package are tried with
								// different class names.
								String[] classnames = { "com.samsung.android.sm.ui.storage.StorageActivity", "com.samsung.android.sm.ui.storage.StorageActivity",
										"com.samsung.android.sm.storage.StorageActivity" };
								ret = tryStartActivities(appContext, packages, classnames);
							} else if (isLg) {
								// LG Phones
								String[] packages = { "com.lge.springcleaning", "com.lge.phonemanagement" };
								String[] classnames = { "com.lge.springcleaning.ui.SpringCleaningActivity",
										"com.lge.phonemanagement.springcleaning.SpringCleaningActivity" };
								ret = tryStartActivities(appContext, packages, classnames);
							} else if (isFoxconn) {
								String packageName = "com.fihtdc.lunacare";
								String classname = "com.fihtdc.lunacare.storage.StorageActivity";
								ret = tryStartActivity(appContext, packageName, classname);
							} else if (isAsus) {
								String packageName = "com.android.settings";
								String classname = "com.android.settings.Settings$StorageSettingsActivity";
								ret = tryStartActivity(appContext, packageName, classname);
							} else if (isXiaomi) {
								String packageName = "com.miui.cleanmaster";
								String classname = "com.miui.optimizecenter.MainActivity";
								ret = tryStartActivity(appContext, packageName, classname);
							} else if (isGoogle) {
								// Google Phones
								String packageName = "com.android.settings";
								String classname = "com.android.settings.Settings$StorageDashboardActivity";
								ret = tryStartActivity(appContext, packageName, classname);
							}
							// The callback is skipped when a storage screen was opened; otherwise
							// the message tells whether the deletion loop finished.
							if (!ret) {
								if (success) {
									if (callback != null) {
										callback.onResult(false, appContext.getString(R.string.not_all_deleted_cache_data));
									}
								} else {
									if (callback != null) {
										callback.onResult(false, appContext.getString(R.string.failed_cache_clean));
									}
								}
							}
						}
					}
				});
			} else {
				// Below Lollipop there is no fallback, so failure is reported and the flag cleared
				// at once.
				if (callback != null) {
					callback.onResult(false, appContext.getString(R.string.failed_cache_clean));
				}
				cleaning = false;
			}
		}
	}

	/**
	 * Always returns an explicit intent for the given component, using MAIN with LAUNCHER if such
	 * a launcher activity resolves and VIEW if not.
	 */
	public static Intent createSettingsIntent(Context context, String packageName, String classname) {
		Intent intentCheck = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Intent intentCheckDefault = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT);

		Intent[] intentsArr = new Intent[] { intentCheck, intentCheckDefault };
		Intent intent = null;
		// Only the launcher intent is checked
		boolean settingsActivityExist = hasMatchingActivity(context, intentsArr[0], packageName, classname);
		// Created on both branches, so callers never receive null.
		intent = new Intent();
		if (settingsActivityExist) {
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(packageName, classname);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(packageName, classname);
		}
		return intent;
	}
}
