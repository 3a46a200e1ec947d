/*
 * Marks constructors, methods or types as experimental; kept at runtime so reflection can read the
 * required tryIt flag.
 */
package com.welletro.pocketcloudfree;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for experimental features of the code
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.TYPE } )
public @interface Experimental {
	boolean tryIt();
}
