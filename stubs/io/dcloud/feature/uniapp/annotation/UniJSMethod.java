/*
 * Stand-in for the uni-app host's annotation (io.dcloud.feature.uniapp.annotation.UniJSMethod).
 * The host is not served by any registry; this holds only what the plug-in uses.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that JS may call by its name; uiThread says on which thread. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
