package com.melvarex.los;

/**
 * Custom permission definitions used within this application.
 */
public final class Manifest
{
	public static final class permission
	{
		/**
		 * C2D messaging permission name, prefixed with the application package name.
		 */
		public static final String C2D_MESSAGE = "com.melvarex.los.permission.C2D_MESSAGE";
	}
}
