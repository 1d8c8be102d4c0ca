package com.solvelin.appsupport.graphics;

/**
 * A width x height pair in pixels.
 */
public class Size {
	public int width, height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
