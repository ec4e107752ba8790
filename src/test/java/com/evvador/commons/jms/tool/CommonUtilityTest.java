/*
 * Checks CommonUtility: parsing query strings whose quoted values may hold ? and &, converting
 * strings to primitive wrappers, calling setters with converted strings, spotting blank
 * properties, and finding fields and accessors by reflection. The nested Base, Bean and FarApart
 * classes are fixtures whose members are picked so that each filter and sort rule decides which
 * methods are returned.
 */
package com.evvador.commons.jms.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvador.commons.jms.annotation.InvisibleReflectionMethod;
import com.evvador.commons.jms.annotation.SortMethod;
import com.evvador.commons.jms.execption.ConvertException;
import com.evvador.commons.jms.execption.MethodException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CommonUtilityTest {

    /**
     * Holds a private field solely so field lookup has to climb from Bean to its superclass.
     */
    public static class Base {
	@SuppressWarnings("unused")
	private int inherited;
    }

    /**
     * Only setA and setB are expected as setters: setHidden carries InvisibleReflectionMethod,
     * setShared is static, setPair takes two parameters and setPackage is not public.
     */
    public static class Bean extends Base {
	private int b;

	/**
	 * sortIndex, not declaration order, puts setA (1) before setB (2).
	 */
	@SortMethod(sortIndex = 2)
	public void setB(int b) {
	    this.b = b;
	}

	@SortMethod(sortIndex = 1)
	public void setA(String a) {
	}

	@InvisibleReflectionMethod
	public void setHidden(int hidden) {
	}

	public static void setShared(int shared) {
	}

	public void setPair(int first, int second) {
	}

	void setPackage(int value) {
	}

	public int getB() {
	    return b;
	}

	/**
	 * getNothing returns void and getWith takes a parameter; neither, nor getClass from Object, is
	 * expected among the getters.
	 */
	public void getNothing() {
	}

	public int getWith(int key) {
	    return key;
	}

	public boolean isReady() {
	    return true;
	}
    }

    /**
     * 1 minus Integer.MIN_VALUE does not fit in an int, so the expected order setMin then setOne
     * holds only if indexes are compared without subtraction.
     */
    public static class FarApart {
	@SortMethod(sortIndex = 1)
	public void setOne(int one) {
	}

	@SortMethod(sortIndex = Integer.MIN_VALUE)
	public void setMin(int min) {
	}
    }

    private static List<String> names(List<Method> methods) {
	List<String> names = new ArrayList<String>();
	for (Method method : methods) {
	    names.add(method.getName());
	}
	return names;
    }

    @Test
    public void readsPlainAndQuotedQueryPairs() throws Exception {
	Map<String, String> expected = new HashMap<String, String>();
	expected.put("a", "1");
	expected.put("url", "vm://x?y=1&z=2");
	expected.put("c", "3");
	// The quoted value keeps its inner ? and & wherever the pair stands, and the quotes are
	// stripped.
	assertEquals(expected, CommonUtility.getQueryMap("url='vm://x?y=1&z=2'&a=1&c=3"));
	assertEquals(expected, CommonUtility.getQueryMap("a=1&url='vm://x?y=1&z=2'&c=3"));
	assertTrue(CommonUtility.getQueryMap(null).isEmpty());
	assertTrue(CommonUtility.getQueryMap("").isEmpty());
	// A pair without = is expected to throw.
	assertThrows(Exception.class, () -> CommonUtility.getQueryMap("novalue"));
    }

    @Test
    public void convertsStringsToPrimitiveWrappers() throws Exception {
	// assertEquals on boxed values also compares their types, so each target type must yield its
	// own wrapper, such as Long 7L rather than Integer 7.
	Object[][] cases = { { int.class, 7 }, { long.class, 7L }, { double.class, 7d }, { float.class, 7f },
		{ byte.class, (byte) 7 }, { short.class, (short) 7 } };
	for (Object[] pair : cases) {
	    assertEquals(pair[1], CommonUtility.convert("7", (Class<?>) pair[0]));
	}
	assertEquals(Boolean.TRUE, CommonUtility.convert("true", boolean.class));
	String text = "as is";
	// A String target returns the same instance unchanged.
	assertSame(text, CommonUtility.convert(text, String.class));

	// char is not a supported target, and non-numeric text fails for int; both surface as
	// ConvertException.
	assertThrows(ConvertException.class, () -> CommonUtility.convert("c", char.class));
	assertThrows(ConvertException.class, () -> CommonUtility.convert("seven", int.class));
    }

    @Test
    public void invokesASetterWithConvertedStrings() throws Exception {
	Bean bean = new Bean();
	Method setB = Bean.class.getMethod("setB", int.class);
	// The string 12 is converted to the int parameter of setB before the call.
	CommonUtility.invokeMethod(bean, setB, "12");
	assertEquals(12, bean.getB());
	assertThrows(MethodException.class, () -> CommonUtility.invokeMethod(bean, setB, "twelve"));
    }

    @Test
    public void rejectsMissingAndBlankProperties() {
	// Whitespace-only text counts as missing, like null and empty.
	assertFalse(CommonUtility.isValidProperty(null));
	assertFalse(CommonUtility.isValidProperty(""));
	assertFalse(CommonUtility.isValidProperty(" \t"));
	assertTrue(CommonUtility.isValidProperty("x"));
    }

    @Test
    public void findsVisibleAccessorsInSortOrder() {
	assertEquals(Arrays.asList("setA", "setB"), names(CommonUtility.findSetMethods(Bean.class)));
	assertEquals(Arrays.asList("getB"), names(CommonUtility.findGetMethods(Bean.class)));
	assertEquals(Arrays.asList("isReady"), names(CommonUtility.findMethods(Bean.class, "is", 0, true)));
    }

    @Test
    public void sortsFarApartIndexes() {
	assertEquals(Arrays.asList("setMin", "setOne"), names(CommonUtility.findSetMethods(FarApart.class)));
    }

    @Test
    public void findsADeclaredFieldInASuperclass() {
	// The field is found on Base, and an absent name gives null rather than an exception.
	assertEquals(Base.class, CommonUtility.findDeclaredField(Bean.class, "inherited").getDeclaringClass());
	assertNull(CommonUtility.findDeclaredField(Bean.class, "missing"));
    }
}
