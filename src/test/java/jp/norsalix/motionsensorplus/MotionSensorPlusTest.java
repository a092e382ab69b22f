/*
 * Tests of MotionSensorPlus under Robolectric, driven through Start.launch and Start.film with
 * synthetic frames built by frame(). They check the level and detection labels, the two
 * MediaPlayer fields, gallery inserts, sensor listeners and menu modes. Most tests call settled()
 * first, so that the frame under test is compared against a run of still frames. Tests that rely
 * on the one-second gap between counted detections sleep on the real clock, so they take over a
 * second each.
 */
package jp.norsalix.motionsensorplus;

import static jp.norsalix.motionsensorplus.Start.film;
import static jp.norsalix.motionsensorplus.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MotionSensorPlusTest {
    /** A 160x120 RGBA camera frame, a black square of the given side on it when side > 0. */
    static Mat frame(int side) {
        // Mat takes rows then columns, so the frame is 120 high and 160 wide. The background is
        // opaque and far from black, so the square stands out against it.
        Mat rgba = new Mat(120, 160, CvType.CV_8UC4, new Scalar(120, 160, 220, 255));
        if (side > 0) {
            // Both corners are inclusive and thickness -1 fills the shape. With side 50 the square
            // covers rows 40..89 and columns 60..109, which stays inside the frame.
            Imgproc.rectangle(rgba, new Point(60, 40), new Point(59 + side, 39 + side), new Scalar(0, 0, 0, 255), -1);
        }
        return rgba;
    }

    /** Films ten still frames, so that the phone-movement check has its ten samples. */
    static MotionSensorPlus settled(MotionSensorPlus app) {
        for (int i = 0; i < 10; i++) {
            film(app, frame(0));
        }
        return app;
    }

    static String text(MotionSensorPlus app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static MediaPlayer sound(MotionSensorPlus app, String name) {
        // Reads a private field of the activity by name; the tests use "mp" for the warning sound
        // and "mpCamera" for the shutter sound.
        return ReflectionHelpers.getField(app, name);
    }

    static int pictures(MotionSensorPlus app) {
        // Each saved picture is one insert recorded by the shadow resolver, so this counts photos
        // taken.
        return shadowOf(app.getContentResolver()).getInsertStatements().size();
    }

    static boolean differs(Mat a, Mat b) {
        Mat diff = new Mat();
        Core.absdiff(a, b, diff);
        // reshape(1) views the four-channel difference as one channel, because countNonZero
        // accepts only single-channel input.
        return Core.countNonZero(diff.reshape(1)) > 0;
    }

    @Test
    public void startShowsLevelAndAdAndListensToSensorsAndCamera() {
        // Back from the OpenCV Manager's prompt before OpenCV has loaded: JUnit runs this test
        // first, before any test loads the native library.
        MotionSensorPlus early = Robolectric.buildActivity(MotionSensorPlus.class).create().start().resume().pause().resume().get();
        MotionSensorPlus app = launch().get();
        // Filmed only after launch has loaded the native library; the early instance must still
        // return a frame.
        assertNotNull(film(early, frame(0)));
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        assertEquals("Sensor Level 50", text(app, R.id.textView1));
        assertEquals("", text(app, R.id.textView2));
        assertEquals(1, ((LinearLayout) app.findViewById(R.id.layout_ad)).getChildCount());
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION}) {
            assertTrue(sensors.hasListener(app, sensors.getSensorList(type).get(0)));
        }
        // The shown frame keeps the camera frame's 120 rows.
        assertEquals(120, film(app, frame(0)).rows());
    }

    @Test
    public void seekBarLevelDecidesWhatIsDetected() {
        MotionSensorPlus app = settled(launch().get());
        SeekBar bar = app.findViewById(R.id.seekBar1);
        bar.setProgress(0);
        assertEquals("Sensor Level 0", text(app, R.id.textView1));
        // At level 0, a 20-pixel square that appears and then vanishes produces no detection.
        film(app, frame(20));
        film(app, frame(0));
        assertEquals("", text(app, R.id.textView2));
        bar.setProgress(100);
        // The same 20-pixel square is counted at level 100.
        film(app, frame(20));
        assertEquals("1 Detect", text(app, R.id.textView2));
    }

    @Test
    public void detectionCountsShowsMarkedFrameAndWarns() {
        MotionSensorPlus app = settled(launch().get());
        // Sound on, photo off: the warning plays, the shutter does not, and nothing is saved.
        app.findViewById(R.id.toggleButton2).performClick();
        Mat camera = frame(50);
        Mat shown = film(app, camera);
        assertEquals("1 Detect", text(app, R.id.textView2));
        assertTrue(differs(camera, shown));
        assertTrue(sound(app, "mp").isPlaying());
        assertFalse(sound(app, "mpCamera").isPlaying());
        assertEquals(0, pictures(app));
    }

    @Test
    public void photoAndSoundSwitchesTurnOnAndOff() throws Exception {
        MotionSensorPlus app = settled(launch().get());
        app.findViewById(R.id.toggleButton1).performClick();
        app.findViewById(R.id.toggleButton2).performClick();
        // With both switches on, the shutter sound replaces the warning and exactly one picture is
        // inserted.
        film(app, frame(50));
        assertTrue(sound(app, "mpCamera").isPlaying());
        assertFalse(sound(app, "mp").isPlaying());
        assertEquals(1, pictures(app));
        String name = shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_display_name");
        assertTrue(name, name.matches("MSP\\d{8}_\\d{6}"));

        app.findViewById(R.id.toggleButton1).performClick();
        app.findViewById(R.id.toggleButton2).performClick();
        // Waits past the one-second window so that the next change is counted.
        Thread.sleep(1100);
        // The square vanishing is itself a change and counts as the second detection; with both
        // switches off, no sound plays and no picture is added.
        film(app, frame(0));
        assertEquals("2 Detects", text(app, R.id.textView2));
        assertFalse(sound(app, "mp").isPlaying());
        assertEquals(1, pictures(app));
    }

    @Test
    public void detectionsWithinOneSecondAreNotCounted() throws Exception {
        MotionSensorPlus app = settled(launch().get());
        film(app, frame(50));
        // The square vanishing within the same second is not counted, so the label stays at 1.
        film(app, frame(0));
        assertEquals("1 Detect", text(app, R.id.textView2));
        Thread.sleep(1100);
        film(app, frame(50));
        assertEquals("2 Detects", text(app, R.id.textView2));
    }

    @Test
    public void phoneMovementStopsDetection() {
        MotionSensorPlus app = settled(launch().get());
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        // One accelerometer reading of magnitude 1, far from the 9.8 of still samples, marks the
        // phone as moving, so the square is not counted.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 0, 0}).build());
        film(app, frame(50));
        assertEquals("", text(app, R.id.textView2));
    }

    @Test
    public void pauseStopsAndResumeStartsDetectionAfresh() {
        ActivityController<MotionSensorPlus> controller = launch();
        MotionSensorPlus app = settled(controller.get());
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        controller.pause();
        assertFalse(sensors.hasListener(app));
        // After pause the camera view is disabled, so film returns null and no frame reaches the
        // app.
        assertNull(film(app, frame(50)));
        controller.resume();
        // Runs the work that resume posted to the main looper before the next frame.
        shadowOf(Looper.getMainLooper()).idle();
        film(app, frame(50));
        assertTrue(sensors.hasListener(app));
        // The first frame after resume is not counted as a change, because detection starts
        // afresh.
        assertEquals("", text(app, R.id.textView2));
        film(app, frame(0));
        // The square vanishing on the next frame counts as the first detection.
        assertEquals("1 Detect", text(app, R.id.textView2));
    }

    @Test
    public void nativeDetectorComparesWithFrameBefore() {
        MotionSensorPlus app = launch().get();
        Mat still = frame(0);
        Mat changed = frame(50);
        Mat shown = new Mat();
        app.HotReset();
        app.SetSensorLevel(50);
        // On a still frame the call returns 0 and the output equals the input.
        assertEquals(0, app.FindFeatures(160, 120, still.getNativeObjAddr(), shown.getNativeObjAddr(), false));
        assertFalse(differs(still, shown));
        assertEquals(0, app.FindFeatures(160, 120, still.getNativeObjAddr(), shown.getNativeObjAddr(), false));
        // Called with true on the changed frame, it still returns 0.
        assertEquals(0, app.FindFeatures(160, 120, changed.getNativeObjAddr(), shown.getNativeObjAddr(), true));
        // The still frame that follows the changed one returns 1 and comes back marked.
        assertEquals(1, app.FindFeatures(160, 120, still.getNativeObjAddr(), shown.getNativeObjAddr(), false));
        assertTrue(differs(still, shown));
    }

    @Test
    public void menuSwitchesViewModes() {
        MotionSensorPlus app = settled(launch().get());
        Menu menu = shadowOf(app).getOptionsMenu();
        assertEquals(4, menu.size());

        app.onOptionsItemSelected(menu.getItem(0));
        assertEquals("Preview RGBA", menu.getItem(0).getTitle());
        // Preview RGBA passes the camera frame through unchanged.
        assertFalse(differs(frame(50), film(app, frame(50))));

        app.onOptionsItemSelected(menu.getItem(2));
        assertEquals("Canny", menu.getItem(2).getTitle());
        Mat edges = film(app, frame(50));
        // Row 40, column 60 is the square's corner, on an edge; row 60, column 80 lies inside the
        // square and row 10, column 10 on the background, both without edges.
        assertEquals(255.0, edges.get(40, 60)[0], 0);
        assertEquals(0.0, edges.get(60, 80)[0], 0);
        assertEquals(0.0, edges.get(10, 10)[0], 0);
        Mat white = new Mat();
        Core.inRange(edges, new Scalar(255, 255, 255, 255), new Scalar(255, 255, 255, 255), white);
        Core.inRange(edges, new Scalar(0, 0, 0, 255), new Scalar(0, 0, 0, 255), edges);
        // Each pixel is either opaque white or opaque black, so the two counts add up to 160*120.
        assertEquals(160 * 120, Core.countNonZero(white) + Core.countNonZero(edges));

        app.onOptionsItemSelected(menu.getItem(3));
        assertEquals("Find Features", menu.getItem(3).getTitle());
        // Find Features marks the frame with the square and leaves the plain frame unchanged.
        assertTrue(differs(frame(50), film(app, frame(50))));
        assertFalse(differs(frame(0), film(app, frame(0))));

        app.onOptionsItemSelected(menu.getItem(1));
        assertEquals("Motion Sensor", menu.getItem(1).getTitle());
        film(app, frame(50));
        // Back in Motion Sensor mode, the square frame is counted as a detection again.
        assertEquals("1 Detect", text(app, R.id.textView2));
    }

    @Test
    public void sensorCheckMovesUntilFullAndOutsideItsBand() {
        SensorCheck check = new SensorCheck(10, MotionSensorPlus.ACC_THRESHOLD);
        // While fewer than ten samples are held, isMove stays true, even for steady readings.
        for (int i = 0; i < 9; i++) {
            check.add(9.8f);
            assertTrue(check.isMove());
        }
        check.add(10.2f);
        // The tenth sample fills the window, and readings of 10.2 and 10.4 count as still.
        assertFalse(check.isMove());
        check.add(10.4f);
        assertFalse(check.isMove());
        check.add(11.0f);
        // A reading of 11.0 counts as movement again.
        assertTrue(check.isMove());
    }
}
