package emi.analysis.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells the static analysis which warnings to leave out, and why.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings
{
	String[] value() default {};
	String justification() default "";
}
