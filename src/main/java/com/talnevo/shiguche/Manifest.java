/*
 * Declares one fully qualified permission name string constant, JPUSH_MESSAGE.
 */
package com.talnevo.shiguche;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String JPUSH_MESSAGE = "com.talnevo.shiguche.permission.JPUSH_MESSAGE";
	}
}
