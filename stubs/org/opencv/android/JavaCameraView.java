/*
 * Stand-in for OpenCV's Java camera view, that is for the camera device: its caller hands it each
 * frame in place of the camera.
 */
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase {
    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One camera frame, RGBA. While the view is enabled it is handed to the listener, started
     * first if need be; returns the frame that the screen shows, or null while the view is off.
     */
    public Mat onPreviewFrame(Mat rgba) {
        if (!mEnabled) {
            return null;
        }
        if (!mStarted) {
            mStarted = true;
            mListener.onCameraViewStarted(rgba.cols(), rgba.rows());
        }
        return mListener.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                Mat gray = new Mat();
                Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
                return gray;
            }
        });
    }
}
