/*
 * Drives MainActivity under Robolectric with native graphics and checks results in Data's static
 * fields, which hold the computed optics, the mode, the camera list and the scale zooms. Tests tap
 * buttons, pick popup-menu items through their listeners and send synthetic one- and two-finger
 * MotionEvents to Data.dataView. After each step idle drains the main looper and draws the data
 * view off screen, so drawing code runs as on a device; drag targets come from Data fields such as
 * ya, yn and yf. The helpers are static so CameraSettingsTest can reuse start, idle and choose.
 */
package me.selroto.dof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The main screen's jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Horizontal positions on the data view, as fractions of its width. */
    static final double LENS = 0.5 / 6, APERTURE = 1.5 / 6, DOF = 0.45, DOF_RIGHT = 0.75, BLUR = 5.5 / 6;

    /**
     * Builds the activity through create, start and resume, then idles so startup work has run
     * before a test reads Data.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper holds, then draws the data view as the screen shows it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        View view = Data.dataView;
        // dataView may still be null, and before layout its width is 0, which createBitmap would
        // reject.
        if (view != null && view.getWidth() > 0)
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The device's part: storage mounted and the storage permissions granted. */
    static void mountAndGrant() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static int imageOf(ImageButton button) {
        // The resource id the button's drawable came from; tests compare it with R.drawable ids to
        // tell which icon, plain or inverted, a button shows.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Taps a button, then picks the item with this id from the popup menu the tap built. */
    static void choose(ImageButton button, PopupMenu menu, int id) {
        button.performClick();
        // The click comes first because the tap builds the menu items; the item then goes straight
        // to the menu's listener instead of through a shown popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    /** A touch on the data view; each span adds a finger that far below the first. */
    static void touch(int action, double fx, float y, float... spans) {
        // One pointer per span plus the first, all at x = width × fx. For touch(ACTION_MOVE, LENS,
        // 300, 230), pointer 0 is at y 300 and pointer 1 at y 530, both at width / 12.
        int n = spans.length + 1;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (float) (Data.dataView.getWidth() * fx);
            coords[i].y = i == 0 ? y : y + spans[i - 1];
        }
        Data.dataView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    /**
     * A single MOVE carries the whole distance, so the view sees the drag as one step.
     */
    static void drag(double fx, float from, float to) {
        touch(MotionEvent.ACTION_DOWN, fx, from);
        touch(MotionEvent.ACTION_MOVE, fx, to);
        touch(MotionEvent.ACTION_UP, fx, to);
    }

    /** Two fingers that spread from 200 to 300 pixels apart, the first one at (fx, y). */
    static void spread(double fx, float y) {
        touch(MotionEvent.ACTION_DOWN, fx, y);
        // The action carries pointer index 1 above ACTION_POINTER_INDEX_SHIFT: 5 | (1 << 8) = 261,
        // a second finger down 200 px below the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fx, y, 200);
        // The span grows from 200 to 300 px, a ratio of 1.5, which the pinch tests see as the zoom
        // value dropping.
        for (float span : new float[] {230, 260, 300}) touch(MotionEvent.ACTION_MOVE, fx, y, span);
        // The second finger lifts first, as index 1, then the first finger's UP ends the gesture.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fx, y, 300);
        touch(MotionEvent.ACTION_UP, fx, y);
    }

    static float middle() {
        return Data.dataView.getHeight() / 2f;
    }

    @Test
    public void startShowsCameraModeButtonsAndDataView() {
        MainActivity activity = start();
        assertEquals("Generic 35mm (Sharp print)", activity.getTitle().toString());
        assertSame(activity.dofLayout, Data.dataView.getParent());
        assertEquals(R.drawable.inv_dof_button, imageOf(activity.dofButton));
        assertEquals(R.drawable.blur_button, imageOf(activity.blurButton));
        assertEquals(R.drawable.feet, imageOf(activity.unitsButton));
        assertEquals(R.drawable.inv_snap_button, imageOf(activity.snapButton));
        assertEquals(View.INVISIBLE, activity.plusButton.getVisibility());
        // The factory settings, computed: 50 mm at f/8 focused at 4 ft.
        assertEquals(1219.2, Data.focus_at, 1e-9);
        assertTrue(Data.near_focus < Data.focus_at && Data.focus_at < Data.far_focus);
        assertTrue(Data.hyperfocal_distance > Data.far_focus);
    }

    @Test
    public void dofModeDragMovesFocusAndLimits() {
        start();
        double near = Data.near_focus, far = Data.far_focus, hyperfocal = Data.hyperfocal_distance;
        drag(DOF, Data.ya, Data.ya - 60);
        assertTrue(Data.focus_at > 1220);
        assertTrue(Data.near_focus > near && Data.far_focus > far);
        assertEquals(hyperfocal, Data.hyperfocal_distance, 1e-9);
        assertEquals(Data.focus_at - Data.near_focus, Data.front_focus, 1e-9);
        assertEquals(Data.far_focus - Data.focus_at, Data.back_focus, 1e-9);
        assertEquals(Data.far_focus - Data.near_focus, Data.focus_range, 1e-9);
    }

    @Test
    public void bestFStopDragGivesFocusFStopAndBlur() {
        MainActivity activity = start();
        activity.bestFStopButton.performClick();
        idle();
        double fStop = Data.best_f_stop;
        drag(DOF, Data.yn, Data.yn - 10);
        assertTrue(Data.near_limit > 915);
        // Best focus is the harmonic mean of the limits: near 1000 and far 2000 mm give 2 × 1000 ×
        // 2000 / 3000 ≈ 1333.3 mm.
        assertEquals(2 * Data.near_limit * Data.far_limit / (Data.near_limit + Data.far_limit), Data.best_focus, 1e-6);
        assertTrue(Data.best_f_stop < fStop);
        assertTrue(Data.best_blur > 0);
        // The aperture is computed in this mode: a drag there changes nothing.
        double aperture = Data.f_stop;
        drag(APERTURE, middle(), middle() - 100);
        assertEquals(aperture, Data.f_stop, 0);
    }

    @Test
    public void focusStackingPositionsAndImageCount() {
        MainActivity activity = start();
        activity.focusStackingButton.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.plusButton.getVisibility());
        // Four positions by default, indices 0 to 3; with near 1000 and far 2000 mm the
        // reciprocals run 0.001 to 0.0005 in three equal steps, giving 1000, 1200, 1500 and 2000
        // mm.
        assertEquals(Data.near_limit, Data.f_a[0], 0);
        assertEquals(Data.far_limit, Data.f_a[3], 0);
        // Positions step evenly in 1/distance.
        assertEquals(1 / Data.f_a[0] - 1 / Data.f_a[1], 1 / Data.f_a[2] - 1 / Data.f_a[3], 1e-12);
        assertTrue(Data.fs_near < Data.near_limit && Data.fs_far > Data.far_limit);
        assertTrue(Data.best_f_stop > 0);

        // Dragging the far-limit line up takes it past 6 ft, 1828.8 mm, and the last position
        // follows it.
        drag(DOF, Data.yf, Data.yf - 10);
        assertTrue(Data.far_limit > 1829);
        assertEquals(Data.far_limit, Data.f_a[3], 0);

        // Plus adds an image and refills the positions, keeping the last on the far limit; minus
        // stops at 2, so five clicks from 5 end there, and forty plus clicks stop at MAX_FA.
        activity.plusButton.performClick();
        assertEquals(5, Data.n_i);
        assertEquals(Data.far_limit, Data.f_a[4], 0);
        for (int i = 0; i < 5; i++) activity.minusButton.performClick();
        assertEquals(2, Data.n_i);
        for (int i = 0; i < 40; i++) activity.plusButton.performClick();
        assertEquals(Data.MAX_FA, Data.n_i);
        assertEquals(Data.far_limit, Data.f_a[Data.MAX_FA - 1], 0);
    }

    @Test
    public void blurModeDragsObjectAndFocusLines() {
        MainActivity activity = start();
        activity.blurButton.performClick();
        idle();
        double blur = Data.blur_value;
        assertTrue(blur > 0);
        drag(DOF, Data.ya, Data.ya + 30);
        assertTrue(Data.focus_at < 1219);
        assertNotEquals(blur, Data.blur_value);
        blur = Data.blur_value;
        // Moving the object line from yf up to where the focus line sits brings it nearer than 6
        // ft and closer to focus, so its blur drops.
        drag(DOF, Data.yf, Data.ya);
        assertTrue(Data.blur_distance < 1828);
        assertTrue(Data.blur_value < blur);
    }

    @Test
    public void macroModeShowsFieldWidthAndOwnUnits() {
        MainActivity activity = start();
        activity.macroButton.performClick();
        idle();
        assertEquals(R.drawable.millimeters, imageOf(activity.unitsButton));
        // With the 36 mm frame and a 20 mm field, magnification is 36 / 20 = 1.8; the near limit
        // lies half the macro depth before focus, measured from focus as 0.
        assertEquals(36 / 20.0, Data.magnification, 1e-9);
        assertTrue(Data.macro_dof > 0);
        assertEquals(-Data.macro_dof / 2, Data.near_focus, 1e-12);

        // The scale moves with the finger: dragging down brings a wider field to the marker.
        drag(LENS, middle(), middle() + 40);
        assertTrue(Data.fov > 20);
        assertEquals(36 / Data.fov, Data.magnification, 1e-9);

        // Macro mode keeps its own units: item 2001 + 1 sets macro_units to 1 and the centimetre
        // icon while the main units stay feet, and the menu holds three items here.
        choose(activity.unitsButton, activity.unitsMenu, 2001 + 1);
        Menu items = activity.unitsMenu.getMenu();
        assertEquals(3, items.size());
        assertEquals(1, Data.macro_units);
        assertEquals(Data.UNITS_FT, Data.units);
        assertEquals(R.drawable.centimeters, imageOf(activity.unitsButton));
    }

    @Test
    public void lensApertureAndBlurDrags() {
        start();
        // Dragging the lens column down lengthens the focal length; with no teleconverter the
        // effective focal length equals it.
        drag(LENS, middle(), middle() + 40);
        assertTrue(Data.focal_length > 50);
        assertEquals(Data.focal_length, Data.focal_length_tc, 0);

        // Dragging the aperture column up raises the f-stop, and with snap on the result is
        // already a snapped value.
        drag(APERTURE, middle(), middle() - 60);
        assertTrue(Data.f_stop > 8);
        assertEquals(Data.snapFStop(Data.f_stop), Data.f_stop, 0);

        drag(BLUR, middle(), middle() + 40);
        assertTrue(Data.blur_threshold > 1);
    }

    @Test
    public void pinchesZoomTheirScales() {
        start();
        // Each spread begins 50 px above centre; spreading lowers the lens and blur zooms below 5
        // and, right of the DoF column, maxblur below 16.
        spread(LENS, middle() - 50);
        assertTrue(Data.fl_zoom < 5);
        spread(BLUR, middle() - 50);
        assertTrue(Data.blur_zoom < 5);
        spread(DOF_RIGHT, middle() - 50);
        assertTrue(Data.maxblur < 16);
    }

    @Test
    public void lensPinchZoomsTheScaleTheModeShows() {
        MainActivity activity = start();
        activity.macroButton.performClick();
        idle();
        // In macro mode the lens column shows field width, so the pinch zooms fov_zoom and leaves
        // fl_zoom at 5; in best f-stop mode it is the reverse.
        spread(LENS, middle() - 50);
        assertTrue(Data.fov_zoom < 5);
        assertEquals(5, Data.fl_zoom, 0);

        activity.bestFStopButton.performClick();
        idle();
        double fovZoom = Data.fov_zoom;
        spread(LENS, middle() - 50);
        assertTrue(Data.fl_zoom < 5);
        assertEquals(fovZoom, Data.fov_zoom, 0);
    }

    @Test
    public void cameraMenuListsAndPicksCameras() {
        MainActivity activity = start();
        // Fields set directly skip the editor's Apply, so the CoC values are recomputed before
        // camera 1 is picked.
        Data.nCameras = 2;
        Data.cameras[1].name = "APS-C";
        Data.cameras[1].method = 2;
        Data.cameras[1].customCoc = 0.02;
        Data.cameras[1].frameWidthMm = 24;
        Data.cameras[1].frameHeightMm = 16;
        Data.cameras[1].wavelength = 550;
        Data.updateAllCocValues();
        double hyperfocal = Data.hyperfocal_distance;

        // Camera items are 1001 plus the camera index, so 1002 picks camera 1; 1000 is the edit
        // entry.
        choose(activity.cameraButton, activity.cameraMenu, 1002);
        Menu items = activity.cameraMenu.getMenu();
        assertEquals("Edit camera list...", items.findItem(1000).getTitle().toString());
        assertEquals("APS-C", items.findItem(1002).getTitle().toString());
        assertTrue(items.findItem(1001).isChecked());
        assertEquals(1, Data.camera);
        assertEquals("APS-C", activity.getTitle().toString());
        // The smaller 24 × 16 mm frame with its 0.02 mm custom CoC gives a longer hyperfocal
        // distance than camera 0.
        assertTrue(Data.hyperfocal_distance > hyperfocal);
    }

    @Test
    public void unitsTeleconverterAndFStopIncrementMenus() {
        MainActivity activity = start();
        choose(activity.unitsButton, activity.unitsMenu, 2001 + 5);
        assertEquals(Data.UNITS_M, Data.units);
        assertEquals(R.drawable.meters, imageOf(activity.unitsButton));

        // 2012 is the 1.4× converter: 50 mm × 1.4 = 70 mm and f/8 × 1.4 = f/11.2.
        choose(activity.tcButton, activity.tcMenu, 2012);
        assertEquals(1.4, Data.teleconverter, 0);
        assertEquals(R.drawable.tc14_button, imageOf(activity.tcButton));
        assertEquals(70, Data.focal_length_tc, 1e-9);
        assertEquals(11.2, Data.f_stop_tc, 1e-9);

        // 2022 sets third-stop increments, so snapFStop picks from values_third; f/10 snaps to
        // entry 23.
        choose(activity.fsiButton, activity.fsiMenu, 2022);
        assertEquals(1, Data.f_stop_increment);
        assertEquals(R.drawable.third_stop_button, imageOf(activity.fsiButton));
        assertEquals(Data.values_third[23], Data.snapFStop(10), 0);
    }

    @Test
    public void snapRoundsValuesWhenTurnedOn() {
        MainActivity activity = start();
        // Snap starts on, so the first click turns it off before the raw values are set.
        activity.snapButton.performClick();
        assertFalse(Data.snap);
        assertEquals(R.drawable.snap_button, imageOf(activity.snapButton));
        Data.focal_length = 51.3;
        Data.focus_at = 1234;
        Data.f_stop = 7.3;
        Data.blur_threshold = 1.3;
        Data.near_limit = 1000;
        Data.far_limit = 2000;
        Data.fov = 20.26;

        // Turning snap on rounds every value: 1234 mm is 4.049 ft, shown 4.05 ft; 1000 and 2000 mm
        // are 3.28 and 6.56 ft, shown 3.3 and 6.6; 51.3 mm goes to 51, blur 1.3 to 1.5, field
        // 20.26 to 20.5.
        activity.snapButton.performClick();
        assertTrue(Data.snap);
        assertEquals(R.drawable.inv_snap_button, imageOf(activity.snapButton));
        assertEquals(51, Data.focal_length, 0);
        assertEquals(4.05 * 304.8, Data.focus_at, 1e-6);
        assertEquals(Data.values_half[13], Data.f_stop, 0);
        assertEquals(1.5, Data.blur_threshold, 0);
        assertEquals(3.3 * 304.8, Data.near_limit, 1e-6);
        assertEquals(6.6 * 304.8, Data.far_limit, 1e-6);
        assertEquals(20.5, Data.fov, 1e-9);
    }

    @Test
    public void detailsToggleAndHideOnTouch() {
        MainActivity activity = start();
        activity.showDetailsButton.performClick();
        assertTrue(Data.showDetails);
        // The touch only hides the details: the lens does not change.
        touch(MotionEvent.ACTION_DOWN, LENS, middle());
        assertFalse(Data.showDetails);
        touch(MotionEvent.ACTION_UP, LENS, middle());
        assertEquals(50, Data.focal_length, 0);
        // Two clicks show then hide the details again.
        activity.showDetailsButton.performClick();
        activity.showDetailsButton.performClick();
        assertFalse(Data.showDetails);

        // Best f-stop details give the field at best_focus, whatever focus_at holds.
        Data.focus_at = -1;
        activity.bestFStopButton.performClick();
        activity.showDetailsButton.performClick();
        // A canvas that records each string drawn, so the details text can be checked without
        // reading pixels.
        List<String> texts = new ArrayList<>();
        Data.dataView.draw(new Canvas(Bitmap.createBitmap(Data.dataView.getWidth(), Data.dataView.getHeight(),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // The 4 ft is taken from best_focus; the width and magnification lines are checked to be
        // finite and nonzero.
        assertTrue(texts.contains("Field of View @ 4ft"));
        assertFalse(texts.contains("  Width: \u221e"));
        assertFalse(texts.contains("Magnification: 0.00"));
    }

    @Test
    public void helpMenuPagesAboutAndResetScales() throws Exception {
        MainActivity activity = start();
        WebView help = activity.findViewById(R.id.wvHelp);
        // Item 2031 flips to the help page, child 1, and loads the quick-start asset; opening the
        // asset shows the file exists.
        choose(activity.helpButton, activity.helpMenu, 2031);
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        assertEquals("file:///android_asset/dof_quick_start.htm", shadowOf(help).getLastLoadedUrl());
        activity.getAssets().open("dof_quick_start.htm").close();
        // Back first leaves help for the main screen, child 0; only a second Back finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(0, activity.viewFlipper.getDisplayedChild());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        choose(activity.helpButton, activity.helpMenu, 2032);
        assertEquals(1, activity.viewFlipper.getDisplayedChild());
        assertEquals("http://www.dof-manual.example/DoF", shadowOf(help).getLastLoadedUrl());

        choose(activity.helpButton, activity.helpMenu, 2033);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DoF 4.0.11"));

        // Changed values are computed first so the reset of item 2034 has something to undo: focal
        // length back to 50 mm, focus to 48 in, 1219.2 mm, and flMax to 250 mm, 50 × 5.
        Data.focal_length = 85;
        Data.f_stop = 11;
        Data.fl_zoom = 2;
        Data.compute(true);
        choose(activity.helpButton, activity.helpMenu, 2034);
        assertEquals(50, Data.focal_length, 0);
        assertEquals(4, Data.f_stop_tc, 0);
        assertEquals(48 * 25.4, Data.focus_at, 1e-9);
        assertEquals(50 * 5, Data.flMax, 1e-9);
    }

    @Test
    public void longPressShowsEachButtonsHint() {
        MainActivity activity = start();
        Object[][] hints = {
                {activity.cameraButton, "Edit or Select Camera"}, {activity.unitsButton, "Select Units"},
                {activity.snapButton, "Toggle Snap"}, {activity.tcButton, "Select Teleconverter"},
                {activity.fsiButton, "Select f Stop Increment"}, {activity.showDetailsButton, "Show details"},
                {activity.helpButton, "Help"}, {activity.dofButton, "Depth of Field mode"},
                {activity.bestFStopButton, "Best f Stop mode"}, {activity.focusStackingButton, "Focus Stacking mode"},
                {activity.blurButton, "Blur mode"}, {activity.macroButton, "Macro mode"},
                {activity.plusButton, "Increase Number of Images"}, {activity.minusButton, "Decrease Number of Images"}};
        for (Object[] hint : hints) {
            // Each long press must report it was handled and toast the button's hint.
            assertTrue(((View) hint[0]).performLongClick());
            assertEquals(hint[1], ShadowToast.getTextOfLatestToast());
        }
        // In macro mode the units button's hint names the macro units.
        Data.mode = Data.MODE_MACRO;
        activity.unitsButton.performLongClick();
        assertEquals("Select Macro Units", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseSavesAndNextStartLoads() throws Exception {
        mountAndGrant();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().blurButton.performClick();
        // Blur mode and item 2013, the 2× converter, are what the pause must save.
        choose(controller.get().tcButton, controller.get().tcMenu, 2013);
        controller.pause();
        File dir = new File(Environment.getExternalStorageDirectory(), "DoF");
        String saved = new String(Files.readAllBytes(new File(dir, "DoF.txt").toPath()), "utf8");
        // The file opens with a header line and stores blur mode as mode 3.
        assertTrue(saved.startsWith("DoF 1.0\n"));
        assertTrue(saved.contains("mode 3\n"));
        // A second pause leaves a backup file beside the settings.
        controller.resume().pause();
        assertTrue(new File(dir, "DoF Backup.txt").exists());

        // initSettings resets Data to factory values, so the next start can only show blur mode
        // and the 2× converter by reading them from the file.
        Data.initSettings();
        MainActivity next = start();
        assertEquals(Data.MODE_BLUR, Data.mode);
        assertEquals(2, Data.teleconverter, 0);
        assertEquals(R.drawable.inv_blur_button, imageOf(next.blurButton));
        assertEquals(R.drawable.tc20_button, imageOf(next.tcButton));
    }

    @Test
    public void refusedReadShowsWarningAndFactorySettings() {
        // Storage is mounted but no permission granted, so setup asks for read permission with
        // request code 5000.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(5000, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied read falls back to factory settings, which turns this macro mode back to DoF
        // mode and its icon.
        Data.mode = Data.MODE_MACRO;
        activity.onRequestPermissionsResult(5000, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("DoF cannot save and restore its settings without storage permissions.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Data.MODE_DOF, Data.mode);
        assertEquals(R.drawable.inv_dof_button, imageOf(activity.dofButton));

        // Without write permission a pause asks for it, and a grant saves.
        controller.pause();
        assertEquals(5001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(5001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DoF/DoF.txt").exists());
    }
}
