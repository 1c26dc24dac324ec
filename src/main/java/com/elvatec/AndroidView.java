/*
 * Field annotation kept at run time so reflection can read it. It holds an int value that defaults
 * to 0, a string id, and a required flag that defaults to true.
 */
package com.elvatec;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AndroidView {

    int value() default 0;

    String id() default "";

     boolean required() default true;
     
   
}
