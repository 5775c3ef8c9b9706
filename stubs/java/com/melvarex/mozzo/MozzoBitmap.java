// Stand-in for the Mozzo page-reader library: a bitmap held by MozzoBitmapManager. While lock is
// true the manager never drops it; users clear lock when they are done with it.
package com.melvarex.mozzo;

import android.graphics.Bitmap;

public class MozzoBitmap {
	public Bitmap bmp;
	public int width;
	public int height;
	public boolean lock;

	MozzoBitmap(Bitmap bmp) {
		this.bmp = bmp;
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
	}
}
