package com.valravik.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ReflectionUtils {
	
	/**
	 * Returns the given meta-data defined in the application's AndroidManifest.xml.
	 * <p>
	 * <p>Retrieving the given meta-data may have some performance penalty, because it will query the  <code>PackageManager</code> for data each time.
	 * <p>You are advised to cache the result if you are using it in a performance sensitive block or if you plan to access meta-data with high frequency at runtime.
	 *
	 * @param context Context where the meta-data belongs to
	 * @param key     String representing the meta-data key
	 * @return the value of the meta-data
	 */
	@SuppressWarnings("TypeParameterUnusedInFormals")
	public static <T> T getMetaData(Context context, String key) {
		ApplicationInfo appInfo;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				// Null is returned when the key is absent or the manifest has no meta-data at all.
				return (T) appInfo.metaData.get(key);
			}
		} catch (Exception e) {
			Log.w("Couldn't find meta-data: " + key);
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns whether the given <code>Class</code> is a subclass of a given <code>Class</code>
	 *
	 * @param subclass the object you want to check the superclass of
	 * @param clazz    the superclass you want to check against the subclass
	 * @return boolean
	 */
	public static boolean isSubclassOf(Class<?> subclass, Class<?> clazz) {
		if (subclass.getSuperclass() != null) {
			if (subclass.getSuperclass().equals(clazz)) {
				return true;
			}
			return isSubclassOf(subclass.getSuperclass(), clazz);
		}

		return false;
	}
}
