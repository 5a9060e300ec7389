package com.allaria.gamedoithuong;

/**
 * Holds the app's C2D_MESSAGE permission name, which the push messaging setup uses.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.allaria.gamedoithuong.permission.C2D_MESSAGE";
	}
}
