/*
 * Declares one method that supplies a horizontal pixel offset as a float.
 */
package com.ixvoto.twistedflowerslwplite;

public interface Resolver {
	float getxPixelOffset();
}
