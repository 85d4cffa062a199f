/*
 * Gives typed access to a string key-value store in another module, reached only through
 * reflection on gcsClassName's static get(String) and set(String, String). Each Key is translated
 * to a fixed store name through keys. When the class or method cannot be found, the call is only
 * logged and get returns null, so callers never see an exception. init and destroy send marker
 * entries through the same set path.
 */
package csdk.glucustomersupport.util;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StringStore
{
	private static final String gcsClassName = "csdk.glucentralservices.kvstore.StringStore";
	private static final String getMethodName = "get";
	private static final String setMethodName = "set";
	public static void init(){
		set("*init","glucustomersupport");
	}
	public static void destroy(){
		set("*destroy","glucustomersupport");
	}

	public enum Key{
		ANALYTICS_ID,
		LOCATION_ISO_CODE,
		IDENTITY_PIN,
		UNDER_AGE_USER
	}

	/**
	 * Every Key constant has an entry here, so the containsKey checks below fail only for a null
	 * key.
	 */
	private static final Map<Key, String> keys = new HashMap<Key, String>()
	{{
		put(Key.ANALYTICS_ID, "AnalyticsID");
		put(Key.LOCATION_ISO_CODE, "LocationISOCode");
		put(Key.IDENTITY_PIN, "IdentityPin");
		put(Key.UNDER_AGE_USER, "UnderAge");
	}};

	private static void log(String msg){
		Log.d("StringStore",msg);
	}

	private static String get(String key){
		try {
			// The class and method are looked up again on every call. Failures other than lookup
			// failures, such as an exception thrown by the invoked method, print a stack trace,
			// and get then returns null.
			Class GluCentralServices = Class.forName(gcsClassName);
			Method getMethod = GluCentralServices.getMethod(getMethodName,String.class);

			return (String) getMethod.invoke(null,key);

		} catch (ClassNotFoundException | NoSuchMethodException e) {
			log("Can't find GCS");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	private static void set(String key,String value){
		try {
			Class GluCentralServices = Class.forName(gcsClassName);
			Method setMethod = GluCentralServices.getMethod(setMethodName,String.class, String.class);

			setMethod.invoke(null,key, value);

		} catch (ClassNotFoundException | NoSuchMethodException e) {
			log("Can't find GCS");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String get(Key key){
		if(!keys.containsKey(key)){
			log("Invalid Key: "+ key);
			return null;
		}

		return get(keys.get(key));
	}
	public static String getOrDefault(Key key,String defaultValue){
		String value = get(key);

		// Both a missing and an empty stored value fall back, so a stored "" returns defaultValue.
		if(value == null || value.isEmpty())
			return defaultValue;

		return value;
	}
	public static void set(Key key, String value){
		if(!keys.containsKey(key)){
			log("Invalid Key: "+ key);
			return;
		}

		set(keys.get(key),value);
	}
}
