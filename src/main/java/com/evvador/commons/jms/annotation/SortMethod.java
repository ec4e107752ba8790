package com.evvador.commons.jms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * The methods that have this annotation, are connected one to other by index
 * </p>
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SortMethod {

    // Only compared when both methods carry this annotation; lower values sort first.
    int sortIndex();

}
