/*
 * Runs the map SDK as an app would, inside a Robolectric Activity. It sets the map folder, label
 * size and icon scale, builds a MapView, sizes its GL surface and draws one frame, then opens the
 * map file named by the map system property. It then replays a drag, a two-finger pinch and turn,
 * and a tap on POI 2, printing each listener callback. GL work goes through onGLThread, which
 * blocks until the job has run and then drains the main looper. If the map does not open, the run
 * stops early.
 */
package mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import com.qualalia.mapsdk.MapLonlat;
import com.qualalia.mapsdk.MapView;
import com.qualalia.mapsdk.MapWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * An app's use of the map SDK, hosted by Robolectric over the engine stand-in in stubs/:
 * mvn -q test -Dtest=MapExample [-Dmap=path/to/map/file]
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {
    /**
     * Set at the start of run and used by the helpers, which all act on this one view.
     */
    private MapView view;
    /**
     * Written by onOpenMap and read only after the following onGLThread call has waited for the GL
     * thread and idled the main looper.
     */
    private boolean opened;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out;
        // Defaults to the bundled sample map; made absolute so getParent gives the folder even for
        // a bare relative name.
        File map = new File(System.getProperty("map", "example/maps/sample.txt")).getAbsoluteFile();
        // The engine gets the folder here and, below, the file name alone.
        MapWrap.setMapPath(map.getParent());
        MapWrap.setFontPixSize(18);
        MapWrap.setPixScale(2);

        view = new MapView(activity);
        activity.setContentView(view);
        // The view's first child is taken as the renderer, so its GL callbacks can be driven by
        // hand.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) view.getChildAt(0);
        // Sends a 320x400 surface size and one frame from the GL thread, as a live surface would.
        onGLThread(() -> { renderer.onSurfaceChanged(null, 320, 400); renderer.onDrawFrame(null); });

        view.openMap(map.getName(), new MapView.MapViewListener() {
            public void onOpenMap(boolean bSuccess) { opened = bSuccess; System.out.println("onOpenMap(" + bSuccess + ")"); }
            public void onUpdate() { System.out.println("onUpdate"); }
            public void onPan() { System.out.println("onPan"); }
            public void onScale() { System.out.println("onScale"); }
            public void onRotate() { System.out.println("onRotate"); }
            public void onNorthFlag() { System.out.println("onNorthFlag"); }
            public void onClickPoi(String rasterName) { System.out.println("onClickPoi(" + rasterName + ")"); }
        });
        // Waiting on an empty GL job lets the open finish and onOpenMap print before opened is
        // read.
        onGLThread(() -> { });
        if (!opened) return;

        System.out.println("-- drag");
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 120, 130);
        touch(MotionEvent.ACTION_UP, 120, 130);
        System.out.println("-- pinch and turn");
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        // Second finger, pointer index 1 shifted into the action bits, goes down at 120,200, 40 px
        // left of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 200, 120, 200);
        // The second finger moves to 160,250, 50 px straight below the first, so the gesture both
        // widens and turns by 90 degrees.
        touch(MotionEvent.ACTION_MOVE, 160, 200, 160, 250);
        touch(MotionEvent.ACTION_UP, 160, 200);
        System.out.println("north angle " + view.getNorthAngle());

        // Screen position is looked up after the pan and zoom, so the tap lands on POI 2 where it
        // now is.
        MapLonlat poi = view.getLonlatWithUid("2");
        Point at = view.lonlat2screen(poi);
        System.out.println("-- tap POI 2 at " + poi.longitude + "," + poi.latitude + " on screen " + at);
        touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(MotionEvent.ACTION_UP, at.x, at.y);

        // Centre of the 320x400 surface, converted to lonlat and back to show the round trip.
        MapLonlat middle = view.screenToLonlat(new Point(160, 200));
        System.out.println("screen (160,200) is " + middle.longitude + "," + middle.latitude
                + ", back on screen " + view.lonlat2screen(middle));
        // Gives other threads about 400 ms, idling the main looper each time, so late logs and
        // callbacks print before the test ends.
        for (int i = 0; i < 20; i++) { Thread.sleep(20); idle(); }
    }

    private void onGLThread(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.runOnGLThread(() -> { work.run(); done.countDown(); });
        done.await();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes x,y pairs, one per pointer; ids come from the fixed array {0, 1}, so at most two
     * pointers fit and an odd trailing value is dropped.
     */
    private void touch(int action, float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times are 0, x and y precision 1, and meta state, device, edge flags, source and
        // flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, coords.length, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }
}
