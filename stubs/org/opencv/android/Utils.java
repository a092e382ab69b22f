/* Stand-in for OpenCV's Android utilities: copies an RGBA Mat's pixels into a bitmap. */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[rgba.length / 4];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = Color.argb(rgba[4 * i + 3] & 0xFF, rgba[4 * i] & 0xFF, rgba[4 * i + 1] & 0xFF, rgba[4 * i + 2] & 0xFF);
        }
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
