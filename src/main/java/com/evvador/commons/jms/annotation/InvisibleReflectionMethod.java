package com.evvador.commons.jms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * The method with this annotation is not visible to reflection. <br>
 * For example: It helpful if a public getter method have no parameter, in this
 * case this method is seen as a <i>field</i> rather than a <i>method</i>.
 * </p>
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface InvisibleReflectionMethod {
}
