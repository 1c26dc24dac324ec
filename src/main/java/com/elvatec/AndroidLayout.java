/*
 * Type annotation kept at run time so reflection can read it. It holds one int value, which
 * defaults to 0.
 */
package com.elvatec;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AndroidLayout {

    int value() default 0;
}
