// Stand-in for the JNAerator runtime's bit-field marker (served under another package, before JNA 5):
// the field is a C bit-field of the given width, packed by Structure into 32-bit units.
package com.pelrozo.lang.jnaerator.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bits
{
	int value();
}
