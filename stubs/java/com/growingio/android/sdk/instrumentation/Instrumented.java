// Stand-in for GrowingIO's @Instrumented marker (put on methods its build plugin hooked).
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface Instrumented {
}
