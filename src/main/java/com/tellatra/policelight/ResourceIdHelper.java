/*
 * Looks up generated resource ids by name through reflection on the app's R inner classes, giving
 * -1 when the lookup fails, and reads string resources by name on top of that.
 */
package com.tellatra.policelight;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class ResourceIdHelper {

	/**
	 * 根据R文件中变量名称，获取资源id
	 * 
	 * @param resourceClassName
	 *            R文件内部类的名字，如，drawable，string，anim
	 * @param fieldName
	 *            R文件内部类内部的字段
	 * @return 资源id，找不到时返回-1
	 */
	public static int getResourceId(Context context, String resourceClassName,
			String fieldName) {
		if (context == null || TextUtils.isEmpty(resourceClassName)
				|| TextUtils.isEmpty(fieldName)) {
			return -1;
		}

		int resourceId = -1;
		try {
			// For this package and "drawable" this names "com.tellatra.policelight.R$drawable".
			String clazzName = context.getPackageName() + ".R$"
					+ resourceClassName;
			Class<?> clazz = Class.forName(clazzName);
			Field field = clazz.getField(fieldName);
			// The field is static, so the object argument is ignored.
			resourceId = field.getInt(clazz);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resourceId;
	}

	/**
	 * 根据名称读取string资源的值，找不到时返回null
	 */
	public static String getCustomVarInStringResource(Context context,
			String varName) {
		String value = null;
		int resourceId = getResourceId(context, "string", varName);
		if (resourceId != -1) {
			value = context.getString(resourceId);
		}
		return value;
	}
}
