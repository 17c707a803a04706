/*
 * Declares an empty class with no fields or methods.
 */
package com.ralvelix.umarksdk.application;

public class UmarkApplication {
	
}
