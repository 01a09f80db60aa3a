/*
 * Looks up the host app's resource ids by name at run time. There is one helper per resource type,
 * and each passes the context's own package name to Resources.getIdentifier. It also provides a
 * context for the platform package. The helpers return 0 when no resource of that name and type
 * exists, so a caller that inflates a layout or finds a view with the result gets nothing back for
 * a misspelled or missing name.
 */
package com.mm.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * All methods are static and keep no state. Each call reads the package name again from the given
 * context, so the same helper works for any app that ships these resources.
 */
public class MMResourcesUtils {

	public static int getIdentifierForAnimType(Context context, String animName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(animName, "anim", packageName);
	}
	
	public static int getIdentifierForArrayType(Context context, String arrayName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(arrayName, "array", packageName);
	}
	
	public static int getIdentifierForAttrType(Context context, String attrName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(attrName, "attr", packageName);
	}
	
	public static int getIdentifierForBoolType(Context context, String boolName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(boolName, "bool", packageName);
	}
	
	public static int getIdentifierForColorType(Context context, String colorName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(colorName, "color", packageName);
	}
	
	public static int getIdentifierForDrawableType(Context context, String drawableName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(drawableName, "drawable", packageName);
	}
	
	public static int getIdentifierForDimenType(Context context, String dimenName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(dimenName, "dimen", packageName);
	}
	
	public static int getIdentifierForIdType(Context context, String idName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(idName, "id", packageName);
	}
	
	public static int getIdentifierForIntegerType(Context context, String intName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(intName, "integer", packageName);
	}
	
	public static int getIdentifierForLayoutType(Context context, String layoutName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(layoutName, "layout", packageName);
	}
	
	public static int getIdentifierForStyleType(Context context, String styleName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(styleName, "style", packageName);
	}
	
	public static int getIdentifierForStyleableType(Context context, String styleableName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(styleableName, "styleable", packageName);
	}
	
	public static int getIdentifierForStringType(Context context, String stringName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(stringName, "string", packageName);
	}
	
	public static int getIdentifierForXmlType(Context context, String xmlName) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(xmlName, "xml", packageName);
	}
	
	
	/**
	 * General form of the typed helpers. defaultType is the resource type folder, such as "layout"
	 * or "id". The lookup is limited to the context's package, so a name that exists only in
	 * another package yields 0.
	 */
	public static int getIdentifier(Context context, String name, String defaultType) {		
	    String packageName = context.getPackageName();
	    return context.getResources().getIdentifier(name, defaultType, packageName);
	}
	
	
	/**
	 * Get the system level context  
	 * 
	 * @param context
	 * @return android context	
	 */
	public static Context getAndroidContext(Context context) {
		// Stays null if the platform package cannot be opened, so callers must check the result
		// for null.
		Context systemContext = null;
		try {
			// CONTEXT_IGNORE_SECURITY lets the context for the "android" package be created
			// regardless of the usual security restrictions on loading another package.
			systemContext = context.createPackageContext("android",
					Context.CONTEXT_IGNORE_SECURITY);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return systemContext;
	}
}
