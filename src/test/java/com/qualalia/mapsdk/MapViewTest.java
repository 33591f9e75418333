package com.qualalia.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The SDK as an app runs it: a MapView in an Activity over the engine stand-in, read through its log. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
    /**
     * Pointer-down for the second finger: pointer index 1 is shifted into the action's index bits.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private MapView view;
    private final List<String> calls = new ArrayList<>();
    /**
     * Proxy that records each MapViewListener call as its name plus first argument, so a click on
     * uid 2 is stored as onClickPoi 2 and whole lists can be compared.
     */
    private final MapView.MapViewListener listener = (MapView.MapViewListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MapView.MapViewListener.class},
            (proxy, method, args) -> {
                // args is null for methods without parameters, leaving just the name.
                calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });

    @Before
    public void setUp() throws Exception {
        // Lines are uid, name, longitude, latitude and an optional icon; Hall lies 0.001 degrees
        // east of Gate, Tower 0.001 north of it.
        Files.write(folder.newFile("town").toPath(), "1,Gate,116.39,39.9,gate.png\n2,Hall,116.391,39.9\n3,Tower,116.39,39.901\n".getBytes());
        // A file with no POI line, which fails to open.
        Files.write(folder.newFile("empty").toPath(), "no POI\n".getBytes());
        try (FileOutputStream out = new FileOutputStream(folder.newFile("gate.png"))) {
            bitmap(10, 10).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Settings are applied before the view is built; one test changes two of them again before
        // opening.
        MapWrap.setMapPath(folder.getRoot().getPath());
        MapWrap.setFontPixSize(16);
        MapWrap.setPixScale(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MapView(activity);
        activity.setContentView(view);
        // Sized through m_Render on the GL thread before each test; the pixel positions asserted
        // below assume this 300x400 size.
        onGL(() -> view.m_Render.onSurfaceChanged(null, 300, 400));
    }

    /**
     * Fails the test if the GL thread has not run the job within 5 seconds; the idle afterwards
     * lets callbacks posted to the main looper be recorded.
     */
    private void onGL(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.runOnGLThread(() -> { r.run(); done.countDown(); });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The empty GL job is a barrier: by its return, onOpenMap has been recorded, as the tests rely
     * on.
     */
    private void open(String mapName) throws InterruptedException {
        view.openMap(mapName, listener);
        onGL(() -> { });
    }

    /**
     * Polls up to 500 times, 10 ms apart, about 5 s, idling the main looper each round; on timeout
     * the error shows the whole log.
     */
    private static void engineLog(String text) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            idle();
            if (engineLogs().contains(text)) return;
        }
        throw new AssertionError(text + " not in " + engineLogs());
    }

    /**
     * Joins the messages logged under the engine's tag, one per line, so substrings can be
     * searched.
     */
    private static String engineLogs() {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JQBMapSDK")) logs.append(item.msg).append('\n');
        return logs.toString();
    }

    /**
     * Returns whether the view handled the event; a closed or paused view answers false.
     */
    private boolean touch(int action, float... xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        boolean handled = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, coords.length,
                new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
        idle();
        return handled;
    }

    private void tap(Point p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }

    /**
     * Current screen pixel of a POI, which moves as the map is panned, zoomed or turned.
     */
    private Point screenOf(String uid) {
        return view.lonlat2screen(view.getLonlatWithUid(uid));
    }

    private static MapLonlat lonlat(double lon, double lat) {
        MapLonlat lonlat = new MapLonlat();
        lonlat.set(lon, lat);
        return lonlat;
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Icon scale 3 makes the 10x10 gate.png 30x30, and the Gate label, drawn at font 30, is at
     * least 30 px high.
     */
    @Test
    public void settingsGiveTheMapFolderLabelSizeAndIconScale() throws Exception {
        MapWrap.setFontPixSize(30);
        MapWrap.setPixScale(3);
        open("town");
        assertEquals(Arrays.asList("onOpenMap true"), calls);
        engineLog("/gate.png 30x30");
        engineLog("image Gate ");
        Matcher label = Pattern.compile("image Gate \\d+x(\\d+)").matcher(engineLogs());
        assertTrue(label.find() && Integer.parseInt(label.group(1)) >= 30);
    }

    @Test
    public void renamesPoisOfAnOpenMapAndOfOneOpenedLater() throws Exception {
        // A copy named village, so the rename is tied to that map name and not to town.
        Files.copy(new File(folder.getRoot(), "town").toPath(), new File(folder.getRoot(), "village").toPath());
        // A rename given before the map is open is kept and used when village opens.
        MapWrap.updateViewPoiNameWithMapName(new ArrayList<>(Arrays.asList(1)), new ArrayList<>(Arrays.asList("Door")), "village");
        open("village");
        engineLog("image Door ");
        // A rename while village is open reaches the engine as a new label image.
        MapWrap.updateViewPoiNameWithMapName(new ArrayList<>(Arrays.asList(3)), new ArrayList<>(Arrays.asList("Spire")), "village");
        engineLog("image Spire ");
    }

    @Test
    public void convertsGcjToWgsInChinaOnly() {
        // A Beijing point moves about 0.00624 degrees west and 0.0014 south, each within 0.0003.
        MapLonlat wgs = MapLonlat.gdConvert2WGS(116.397f, 39.909f);
        assertEquals(116.397 - 0.00624, wgs.longitude, 0.0003);
        assertEquals(39.909 - 0.0014, wgs.latitude, 0.0003);
        // Paris lies outside China and keeps its latitude exactly.
        assertEquals(48.85f, MapLonlat.gdConvert2WGS(2.35f, 48.85f).latitude, 0);
    }

    @Test
    public void createsTheGlSurfaceWithHandlerAndEngineMap() {
        assertSame(view.m_Render, view.getChildAt(0));
        // A nonzero handle shows the engine map was made when the view was built.
        assertNotEquals(0, view.m_Render.nativeMap);
    }

    @Test
    public void opensAndClosesAMap_closedIgnoresTouches_missingOrEmptyFileGivesFalse() throws Exception {
        open("town");
        engineLog("map town open: 3 POIs");
        view.closeMap();
        onGL(() -> { });
        engineLog("map town closed");
        // With the map closed, the view does not handle touches.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
        open("nowhere");
        open("empty");
        // A missing file and a file without POIs each report false, after town's true.
        assertEquals(Arrays.asList("onOpenMap true", "onOpenMap false", "onOpenMap false"), calls);
    }

    @Test
    public void lifecycleSwitchesDrawing_pausedIgnoresTouches_destroyDeletesTheMap() throws Exception {
        open("town");
        view.onPause();
        // Pausing switches to drawing only on request; resuming goes back to continuous drawing.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.m_Render.getRenderMode());
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
        view.onResume();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.m_Render.getRenderMode());
        // Waits for the icon and the three labels to reach the engine before destroying.
        for (String image : new String[] {"gate.png", "Gate", "Hall", "Tower"}) engineLog(image + " ");
        view.onDestroy();
        onGL(() -> { });
        engineLog("map deleted");
        // Destroy also shuts the handler's executor, which must end within 5 s.
        assertTrue(view.mHandler.executorService.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void surfaceSizeReachesTheEngine_aSizeWhilePausedOnlyOnResume() throws Exception {
        open("town");
        // At 600x800 the centre pixel 300,400 shows longitude 116.3903333, the mean of the three
        // POI longitudes.
        onGL(() -> { view.m_Render.onSurfaceChanged(null, 600, 800); view.m_Render.onDrawFrame(null); });
        assertEquals(116.3903333, view.screenToLonlat(new Point(300, 400)).longitude, 1e-5);
        view.onPause();
        // A resize while paused is held back, so 300,400 still shows the centre latitude
        // 39.9003333, the mean of the POI latitudes.
        onGL(() -> view.m_Render.onSurfaceChanged(null, 100, 100));
        assertEquals(39.9003333, view.screenToLonlat(new Point(300, 400)).latitude, 1e-5);
        view.onResume();
        onGL(() -> { });
        // After resume the 100x100 size applies, so its centre 50,50 shows that latitude.
        assertEquals(39.9003333, view.screenToLonlat(new Point(50, 50)).latitude, 1e-5);
    }

    @Test
    public void gesturesPanPickZoomAndTurn() throws Exception {
        open("town");
        Point gate = screenOf("1");
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 140);
        touch(MotionEvent.ACTION_UP, 130, 140);
        // A 30,40 drag moves the map, and Gate with it, by the same amount.
        assertEquals(new Point(gate.x + 30, gate.y + 40), screenOf("1"));
        tap(screenOf("2"));
        touch(MotionEvent.ACTION_DOWN, 120, 120);
        // Second finger goes down 50 px left of the first.
        touch(SECOND_DOWN, 120, 120, 70, 120);
        // Distance 50 to 100 doubles the scale, so Gate and Hall, 100 px apart at the opening
        // zoom, end 200 px apart.
        touch(MotionEvent.ACTION_MOVE, 120, 120, 20, 120);
        assertEquals(200, screenOf("2").x - screenOf("1").x, 1);
        // Same 100 px distance, now straight up: no zoom, a 90 degree turn.
        touch(MotionEvent.ACTION_MOVE, 120, 120, 120, 20);
        assertEquals(90, view.getNorthAngle(), 0.01);
        // Each two-finger move reports onScale then onRotate, even when the scale or angle is
        // unchanged.
        assertEquals(Arrays.asList("onOpenMap true", "onPan", "onClickPoi 2", "onScale", "onRotate", "onScale", "onRotate"), calls);
    }

    @Test
    public void tapIsALiftUnder8PxAndUnder150Ms() throws Exception {
        open("town");
        Point hall = screenOf("2");
        touch(MotionEvent.ACTION_DOWN, hall.x, hall.y);
        // 8 px in x is too far for a tap.
        touch(MotionEvent.ACTION_UP, hall.x + 8, hall.y);
        touch(MotionEvent.ACTION_DOWN, hall.x, hall.y);
        // 8 px in y is too far as well.
        touch(MotionEvent.ACTION_UP, hall.x, hall.y - 8);
        touch(MotionEvent.ACTION_DOWN, hall.x, hall.y);
        // Holding 160 ms is too long.
        Thread.sleep(160);
        touch(MotionEvent.ACTION_UP, hall.x, hall.y);
        touch(MotionEvent.ACTION_DOWN, hall.x, hall.y);
        // 7 px on both axes is still a tap, though it is about 9.9 px in a straight line.
        touch(MotionEvent.ACTION_UP, hall.x + 7, hall.y - 7);
        assertEquals(Arrays.asList("onOpenMap true", "onClickPoi 2"), calls);
    }

    @Test
    public void pinchPassesTheRatioToThePreviousDistance_turnTheWholeAngleSinceTheSecondFinger() throws Exception {
        open("town");
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(SECOND_DOWN, 200, 200, 150, 200);
        // 50 to 100 px doubles the scale against the previous distance.
        touch(MotionEvent.ACTION_MOVE, 200, 200, 100, 200);
        // 100 to 150 px is a further 1.5, so 3 in all and Gate to Hall becomes 300 px.
        touch(MotionEvent.ACTION_MOVE, 200, 200, 50, 200);
        assertEquals(300, screenOf("2").x - screenOf("1").x, 1);
        // About 150 px at 45 degrees up and left: distance unchanged, half the turn.
        touch(MotionEvent.ACTION_MOVE, 200, 200, 93.93f, 93.93f);
        // 150 px straight up: 90 degrees in all from where the second finger went down.
        touch(MotionEvent.ACTION_MOVE, 200, 200, 200, 50);
        assertEquals(90, view.getNorthAngle(), 0.01);
    }

    @Test
    public void convertsPositionsCentresAndTellsWhatIsInView() throws Exception {
        open("town");
        // Screen to lonlat and back returns the same pixel.
        assertEquals(new Point(42, 77), view.lonlat2screen(view.screenToLonlat(new Point(42, 77))));
        view.setCenter(116.391f, 39.9f);
        idle();
        // Centring on Hall puts it at the middle of the 300x400 surface.
        assertEquals(new Point(150, 200), screenOf("2"));
        assertTrue(view.inMapViewFrame(116.39f, 39.901f));
        // Tower is in view; 116.4 is 0.009 degrees east of Hall, about 900 px at this zoom, and is
        // not.
        assertFalse(view.inMapViewFrame(116.4f, 39.9f));
        // setCenter is reported as one onUpdate.
        assertEquals(Arrays.asList("onOpenMap true", "onUpdate"), calls);
    }

    @Test
    public void looksUpPoisBothWays() throws Exception {
        open("town");
        assertEquals(116.391, view.getLonlatWithUid("2").longitude, 1e-9);
        // 0.0002 degrees east of Hall is about 20 px at the opening zoom: found within 30 px,
        // while 10 px gives -1.
        assertEquals(2, view.getUidWithLonlat(lonlat(116.3912, 39.9), 30));
        assertEquals(-1, view.getUidWithLonlat(lonlat(116.3912, 39.9), 10));
    }

    @Test
    public void routesReachTheEngineInOrderWithFlags_aListedUidIsIgnored() throws Exception {
        open("town");
        // Cleared first so only the routes below are shown.
        view.clearRoute();
        onGL(() -> { });
        view.addRoute(3, bitmap(10, 10));
        view.addRoute(1, bitmap(10, 10));
        // A second add of uid 3 keeps its place and first image; the 20x20 image never reaches the
        // engine.
        view.addRoute(3, bitmap(20, 20));
        // Uid 1 stays in the route but is flagged unable, with its own 12x12 image.
        view.unableRouteID(1, bitmap(12, 12));
        view.showRoute();
        onGL(() -> { });
        engineLog("route shown: 3 1(unable)");
        engineLog("image 1 12x12");
        assertFalse(engineLogs().contains("image 3 20x20"));
    }

    @Test
    public void imagesOfTheCallerAndOfTheEngineReachTheEngine() throws Exception {
        open("town");
        view.addImage("flag", bitmap(8, 6));
        engineLog("image flag 8x6");
        engineLog("/gate.png 10x10");
        engineLog("image Tower ");
    }

    @Test
    public void showsOnePoiLayer() throws Exception {
        // Runs without an open map; -1 is not passed to the engine.
        view.showPOILayer(2);
        onGL(() -> { });
        view.showPOILayer(-1);
        onGL(() -> { });
        engineLog("POI layer 2 shown");
        assertFalse(engineLogs().contains("POI layer -1"));
    }

    @Test
    public void addsAndRemovesPersons() throws Exception {
        open("town");
        // A person next to Hall gets Hall's uid; one far east of every POI gets an empty string.
        assertEquals("2", view.addPerson("ann", lonlat(116.391, 39.9001)));
        assertEquals("", view.addPerson("bob", lonlat(116.395, 39.9)));
        view.removePerson("ann");
        // One person is left, so bob was kept though no uid came back.
        engineLog("person ann removed; 1 persons");
    }

    @Test
    public void startsEndsAndStopsNavigation() throws Exception {
        // Navigation needs no open map; a start image is logged as image 1 and sent as nav_start,
        // a null end image as 0.
        view.setNavWithStart(lonlat(116.39, 39.9), bitmap(5, 5));
        view.setNavWithEnd(lonlat(116.391, 39.9), null);
        engineLog("navigation start at 116.39000,39.90000, image 1");
        engineLog("navigation end at 116.39100,39.90000, image 0");
        engineLog("image nav_start 5x5");
        view.stopNav();
        engineLog("navigation stopped");
    }

    @Test
    public void tapOnTheNorthFlagTellsOnNorthFlag() throws Exception {
        open("town");
        // North flag at 20,30; a tap at 25,35 falls on it and is reported as onNorthFlag, not as a
        // POI.
        view.setNorthFlagPosition(20, 30);
        // No turn has been made, so the angle is 0.
        assertEquals(0, view.getNorthAngle(), 0);
        tap(new Point(25, 35));
        assertEquals(Arrays.asList("onOpenMap true", "onNorthFlag"), calls);
    }

    @Test
    public void panoramaIsTurnedOn() throws Exception {
        view.setPanorama();
        engineLog("panorama on");
    }

    @Test
    public void updateRedrawsAndTheEngineTellsOnUpdate() throws Exception {
        open("town");
        // Clears the invalidation flag so only update can set it.
        shadowOf(view).clearWasInvalidated();
        view.update();
        idle();
        assertTrue(shadowOf(view).wasInvalidated());
        // setCenter, not update, is what reports onUpdate.
        view.setCenter(116.39f, 39.9f);
        idle();
        assertEquals(Arrays.asList("onOpenMap true", "onUpdate"), calls);
    }

    @Test
    public void withoutListenerNoCallbackIsMade() throws Exception {
        // A null listener is allowed: open, tap, centre and drag all run without any callback.
        view.openMap("town", null);
        onGL(() -> { });
        tap(screenOf("2"));
        view.setCenter(116.39f, 39.9f);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 140);
        assertTrue(calls.isEmpty());
    }
}
