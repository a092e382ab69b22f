/*
 * The start example: the phone's part for MotionSensorPlus under Robolectric. It launches the app
 * with an accelerometer, an orientation sensor and the two sounds, presses Photo and Sound when
 * -Dphoto=true and -Dsound=true ask for it, and films every image of the folder -Dframes names, in
 * name order, at the camera rate below. Then it prints what the app shows and how many pictures
 * went to the gallery, and writes the last frame shown to target/last_frame.png.
 */
package jp.norsalix.motionsensorplus;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The camera rate: a frame every 100 ms, 10 frames a second. */
    static final long FRAME_MS = 100;

    /** Starts the app as the phone does, with its sensors and sounds, OpenCV loaded. */
    static ActivityController<MotionSensorPlus> launch() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        for (int sound : new int[] {R.raw.warning, R.raw.camera}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "android.resource://jp.norsalix.motionsensorplus/" + sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        ActivityController<MotionSensorPlus> controller = Robolectric.buildActivity(MotionSensorPlus.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** One camera frame, RGBA, through the camera view; returns the frame shown. */
    static Mat film(MotionSensorPlus app, Mat rgba) {
        Mat shown = ((JavaCameraView) app.findViewById(R.id.tutorial2_activity_surface_view)).onPreviewFrame(rgba);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void start() throws Exception {
        MotionSensorPlus app = launch().get();
        if (Boolean.getBoolean("photo")) {
            app.findViewById(R.id.toggleButton1).performClick();
        }
        if (Boolean.getBoolean("sound")) {
            app.findViewById(R.id.toggleButton2).performClick();
        }
        File[] images = new File(System.getProperty("frames")).listFiles();
        Arrays.sort(images);
        Mat shown = null;
        for (File image : images) {
            Mat rgba = new Mat();
            Imgproc.cvtColor(Imgcodecs.imread(image.getPath()), rgba, Imgproc.COLOR_BGR2RGBA);
            shown = film(app, rgba);
            Thread.sleep(FRAME_MS);
        }
        System.out.println(((TextView) app.findViewById(R.id.textView1)).getText());
        System.out.println(((TextView) app.findViewById(R.id.textView2)).getText());
        System.out.println(shadowOf(app.getContentResolver()).getInsertStatements().size() + " pictures in the gallery");
        Imgproc.cvtColor(shown, shown, Imgproc.COLOR_RGBA2BGR);
        Imgcodecs.imwrite("target/last_frame.png", shown);
        System.out.println("last frame shown: target/last_frame.png");
    }
}
