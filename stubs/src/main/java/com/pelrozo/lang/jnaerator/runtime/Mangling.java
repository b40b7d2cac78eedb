// Stand-in for the JNAerator runtime's mangled-symbol annotation (served under another package):
// the C++ symbol names MangledFunctionMapper tries for a library method.
package com.pelrozo.lang.jnaerator.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mangling
{
	String[] value();
}
