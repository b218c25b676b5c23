package org.opcfoundation.ua.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the OPC UA stack's Description annotation: a text describing a member.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
	String value();
}
