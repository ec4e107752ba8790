package com.evvador.commons.jms.tool;

import com.evvador.commons.jms.annotation.InvisibleReflectionMethod;
import com.evvador.commons.jms.execption.ConvertException;
import com.evvador.commons.jms.execption.MethodException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonUtility {

    /**
     * Keyed by the simple name of a primitive type, for example "int" maps to Integer. The map is
     * public and mutable, and obtainClassFromPrimitiveType reads it.
     */
    public static Map<String, Class<?>> builtInTypesMap = new HashMap<String, Class<?>>();

    public final static String LINE_SEPARATOR = System
	    .getProperty("line.separator");

    /**
     * Managed object log
     */
    private static Log logger = LogFactory.getLog(CommonUtility.class);

    /**
     * message format to pass from key=value&rest to a Map
     */
    public static MessageFormat noSingleQuoteMessageFormat = new MessageFormat(
	    "{0}={1}&{2}");

    /**
     * message format to pass from key=value to a Map
     */
    public static MessageFormat noSingleQuoteMessageFormatNoRest = new MessageFormat(
	    "{0}={1}");

    /**
     * message format to pass from key='value'&rest to a Map
     */
    public static MessageFormat singleQuoteMessageFormat = new MessageFormat(
	    "{0}=''{1}''&{2}");

    /**
     * message format to pass from key='value' to a Map
     */
    public static MessageFormat singleQuoteMessageFormatNoRest = new MessageFormat(
	    "{0}=''{1}''");

    static {
	builtInTypesMap.put("int", Integer.class);
	builtInTypesMap.put("long", Long.class);
	builtInTypesMap.put("double", Double.class);
	builtInTypesMap.put("float", Float.class);
	builtInTypesMap.put("boolean", Boolean.class);
	builtInTypesMap.put("char", Character.class);
	builtInTypesMap.put("byte", Byte.class);
	builtInTypesMap.put("short", Short.class);
    }

    /**
     * <p>
     * converter for primitive type instance (char,int,long,short,byte,float,double). This method cannot create object
     * from <i>java.lang.Character</i>.
     * </p>
     * 
     * @param src
     * @param type
     * @return
     * @throws ConvertException
     */
    public static Object convert(String src, Class<?> type) throws ConvertException {
	// Matches on the simple name only, so any class named String returns src unchanged.
	if (type.getSimpleName().equals("String")) {
	    return src;
	}
	// obtain wrapper type of a primitive type
	type = obtainClassFromPrimitiveType(type);
	if (logger.isDebugEnabled()) {
	    logger.debug("Found primitive type: " + type.getName());
	}
	// obtain primitive parse method
	Method[] methods = type.getMethods();
	Method parsingMethod = null;
	boolean converted = false;
	for (Method method : methods) {
	    Class<?>[] parameterTypesArray = method.getParameterTypes();
	    String name = method.getName();
	    // Takes the first public method named parse* with one parameter accepting a String, for
	    // example Integer.parseInt(String). Multi-argument overloads and the parseUnsigned*
	    // methods, which refuse negative values, are excluded.
	    if (name.startsWith("parse") && !name.startsWith("parseUnsigned") && parameterTypesArray.length == 1 && parameterTypesArray[0]
		    .isAssignableFrom(String.class)) {
		parsingMethod = method;
		break;
	    }
	}
	// Character has no parse method, so char and Character end up here.
	if (parsingMethod == null) {
	    throw new ConvertException("Parse method not found for type:" + type);
	}
	if (logger.isDebugEnabled()) {
	    logger.debug("Found parsing method: " + parsingMethod.getName());
	}

	Object res = null;
	if (!converted) {
	    if (type.isAssignableFrom(Character.class)) {
		// is a java.lang.Character
		res = new Character(src.charAt(0));
		converted = true;
	    } else {
		// is a primitive type
		try {
		    // Static call, so the target is null. Parse errors arrive wrapped by invoke;
		    // Boolean.parseBoolean never throws, so "abc" yields false.
		    res = parsingMethod.invoke(null, src);
		    converted = true;
		} catch (Exception e) {
		    throw new ConvertException("Unable convert value '" + src + "' to String using " + parsingMethod
			    .getName(), e);
		}
	    }
	}
	if (!converted) {
	    throw new ConvertException("Unable to convert '" + src + "' in " + type.getSimpleName());
	}

	return res;

    }

    /**
     * Searches klass, then each superclass, and returns null once past the root. The found field
     * is made accessible before it is returned.
     */
    public static Field findDeclaredField(Class<?> klass, String fieldName) {
	Field field = null;
	try {
	    if (klass == null) {
		return null;
	    }
	    field = klass.getDeclaredField(fieldName);
	    field.setAccessible(true);
	    return field;
	} catch (Exception e) {
	    return findDeclaredField(klass.getSuperclass(), fieldName);
	}
    }

    /**
     * <p>
     * return ordered (by @SortMethod annotation) getter method without parameters.
     * </p>
     * 
     * @param klass
     * 
     * @return
     */
    public static List<Method> findGetMethods(Class<?> klass) {
	// Public, non-static, parameterless, non-void get* methods; getClass is excluded.
	return findMethods(klass, "get", 0, true);
    }

    /**
     * <p>
     * return ordered methods which:
     * </p>
     * <ul>
     * <li>have <i>prifixMethodName</i> as prefix</li>
     * <li> are PUBBLIC </li>
     * <li> are NOT STATIC </li>
     * <li> have <i>numberOfParameter</i> number of parameters </li>
     * <li> have return type (OPTIONAL). If <i>isReturnType = true</i> the return type is NOT <code>void</code></li>
     * </ul>
     * 
     * @param klass
     * @param prifixMethodName
     * @param numberOfParameter
     *            number of method parameter
     * @param isReturnType
     * 
     * @return
     */
    public static List<Method> findMethods(Class<?> klass, String prifixMethodName, int numberOfParameter,
	    boolean isReturnType) {
	List<Method> methodList = new ArrayList<Method>();
	Method[] allMethods = klass.getMethods();

	for (int i = 0; i < allMethods.length; i++) {
	    final Method method = allMethods[i];
	    boolean isFoundMethod = false;
	    String methodName = method.getName();
	    InvisibleReflectionMethod invisibleToReflaction = method.getAnnotation(InvisibleReflectionMethod.class);
	    // The exclusion of prefix+"Class" drops getClass. getMethods already returns only public
	    // methods, inherited ones included.
	    if (invisibleToReflaction == null && methodName.startsWith(prifixMethodName) && !methodName.equals(
		    prifixMethodName + "Class")) {
		isFoundMethod = Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())
			&& method.getParameterTypes().length == numberOfParameter;
		if (isReturnType) {
		    isFoundMethod = isFoundMethod && !method.getReturnType().equals(void.class);

		}
		if (isFoundMethod) {
		    methodList.add(method);
		}
	    }
	}
	// Only pairs that both carry @SortMethod are ordered; any pair involving an unannotated method
	// compares as equal.
	Collections.sort(methodList, new MethodComparator());
	return methodList;

    }

    /**
     * <p>
     * return ordered (by @SortMethod annotation) setter method with one parameter of any type.
     * </p>
     * 
     * @param klass
     * 
     * @return
     */
    public static List<Method> findSetMethods(Class<?> klass) {
	return findMethods(klass, "set", 1, false);
    }

    /**
     * <p>
     * Return Map representation of query <i>key1='value1'&key2='value2'</i>. Url format is incompatible with
     * JVM URI implementation.
     * </p>
     * 
     * @param query
     * @return
     * @throws Exception
     */
    public static Map<String, String> getQueryMap(String query) throws Exception {
	Map<String, String> map = new HashMap<String, String>();
	// A null or empty query gives an empty map. Duplicate keys keep the last value.
	if (query != null && query.length() > 0) {
	    String queryRest = query;
	    while (queryRest.length() != 0) {
		Object[] objData = null;
		// The quoted formats apply only when the first '=' opens a quote; else they would read
		// the key up to a later pair's ='.
		boolean quoted = queryRest.indexOf("='") == queryRest.indexOf('=');
		try {
		    // format1
		    // key='value'&rest of query
		    if (!quoted) {
			throw new ParseException(queryRest, 0);
		    }
		    objData = singleQuoteMessageFormat.parse(queryRest);
		} catch (ParseException e) {
		    try {
			// format2
			// key='value' (no rest)
			if (!quoted) {
			    throw new ParseException(queryRest, 0);
			}
			objData = singleQuoteMessageFormatNoRest.parse(queryRest);
		    } catch (ParseException e1) {
			try {
			    // format3
			    // key=value&rest of query (no single quote around
			    // value)
			    objData = noSingleQuoteMessageFormat.parse(queryRest);
			} catch (ParseException e2) {
			    try {
				// format4
				// key=value (no single quotes around value and no
				// rest of query)
				objData = noSingleQuoteMessageFormatNoRest.parse(queryRest);
			    } catch (ParseException e3) {
				// Only the last parse failure is kept as the cause.
				throw new Exception("Error parsing URI query : '" + query + "'", e3);
			    }
			}
		    }
		}

		queryRest = "";
		// parse returns three elements for the "&rest" formats and two for the others; the loop
		// ends when no rest remains.
		if (objData.length > 2) {
		    // extract rest of query
		    queryRest = (String) objData[2];
		}

		String key = (String) objData[0];
		String value = (String) objData[1];
		map.put(key, value);
	    }
	}
	return map;
    }

    /**
     * <p>
     * call a method with string array arguments. All parameters are converted in java type using convert method.
     * </p>
     * 
     * 
     * @param objInstance
     * @param method
     * @param values
     * @throws MethodException
     */
    public static void invokeMethod(Object objInstance, Method method, String... values) throws MethodException {
	try {
	    Class<?>[] parameterTypesArray = method.getParameterTypes();
	    Object[] objValue = new Object[parameterTypesArray.length];
	    // values needs at least as many entries as there are parameters, and extra entries are
	    // ignored. Too few, or a bad conversion, ends up as a MethodException.
	    for (int i = 0; i < parameterTypesArray.length; i++) {
		Class<?> parameterKlass = parameterTypesArray[i];
		objValue[i] = convert(values[i], parameterKlass);
	    }
	    method.invoke(objInstance, objValue);
	} catch (Exception e) {
	    throw new MethodException("Error invoking  method '" + method.getName() + "' with this values: '"
		    + Arrays.toString(values) + "'", e);
	}
    }

    /**
     * <p>
     * return true if a property is valid
     * </p>
     * 
     * @param propValue
     * @return
     */
    public static boolean isValidProperty(String propValue) {
	// Null, empty or whitespace-only values are invalid.
	if ((propValue == null) || (propValue.trim().length() == 0)) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * <p>
     * obtain wrapper class of a primitive type. if the class found is not primitive return the same class
     * </p>
     * 
     * @param type
     * @return
     */
    public static Class<?> obtainClassFromPrimitiveType(Class<?> type) {
	// Lookup uses the simple name, so a non-primitive class is never replaced.
	Class<?> primitiveClass = builtInTypesMap.get(type.getSimpleName());
	return primitiveClass != null ? primitiveClass : type;
    }

}
