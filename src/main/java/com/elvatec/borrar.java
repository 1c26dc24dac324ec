/*
 * Annotation for local variable declarations, declared with runtime retention. It holds an int
 * value that defaults to 0, a string id, and a required flag that defaults to true.
 */
package com.elvatec;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.LOCAL_VARIABLE)
public @interface borrar {

    int value() default 0;

    String id() default "";

     boolean required() default true;
     
   
}
