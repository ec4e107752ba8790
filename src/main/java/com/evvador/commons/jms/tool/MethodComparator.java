/*
 * Orders reflected methods by SortMethod.sortIndex for the sort in CommonUtility.findMethods; a
 * pair where either method lacks the annotation compares equal.
 */
package com.evvador.commons.jms.tool;

import com.evvador.commons.jms.annotation.SortMethod;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compare method with SortMethod annotation
 */
class MethodComparator implements Comparator<Object> {

    public MethodComparator() {
    }

    @Override
    public int compare(Object o1, Object o2) {
	int ret = 0;

	SortMethod sort1 = ((Method) o1).getAnnotation(SortMethod.class);
	SortMethod sort2 = ((Method) o2).getAnnotation(SortMethod.class);
	if ((sort1 != null) && (sort2 != null)) {
	    // Indexes 2 and 5 give a negative result, so the index-2 method sorts first.
	    ret = Integer.compare(sort1.sortIndex(), sort2.sortIndex());
	}
	return ret;
    }

}
