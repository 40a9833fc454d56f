/*
 * Each test opens the camera editor from the main screen by picking item 1000 in its camera menu,
 * then builds CameraSettings from the intent that pick started. Small helpers read and type form
 * fields by view id and click buttons, idling the main looper after each click. The tests check
 * both the form's text and the static state in Data that the editor writes to, such as cameras,
 * nCameras and camera.
 */
package me.selroto.dof;

import static me.selroto.dof.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The camera editor's jobs, opened as the app opens it: camera menu, "Edit camera list...". */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    /**
     * Kept so the checks after the editor closes can read the main screen's title.
     */
    MainActivity main;
    CameraSettings editor;

    @Before
    public void openEditor() {
        main = MainActivityTest.start();
        MainActivityTest.choose(main.cameraButton, main.cameraMenu, 1000);
        // getNextStartedActivity returns the intent the menu pick launched, so the editor gets the
        // extras the app itself passes; setup then runs it through create, start and resume.
        editor = Robolectric.buildActivity(CameraSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    /**
     * Works on EditText fields too, since EditText is a TextView, so inputs and computed labels
     * are read the same way.
     */
    String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click lets work the click handler posted run before the caller asserts.
     */
    void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /** New, then the name typed in. */
    void newCamera(String name) {
        // New fills the name with this placeholder, which Prev and Back refuse as no name until it
        // is replaced.
        click(R.id.cameraNew);
        assertEquals("Enter camera name here", text(R.id.cameraName));
        type(R.id.cameraName, name);
    }

    @Test
    public void formShowsCameraAndApplyRefreshesDerivedValues() {
        // Camera 0 as first loaded, with both spinners at position 1.
        assertEquals("Generic 35mm (Sharp print)", text(R.id.cameraName));
        assertEquals("36", text(R.id.cameraFrameWidthMm));
        assertEquals(1, editor.cameraMethodSpinner.getSelectedItemPosition());
        assertEquals(1, editor.cameraTypeSpinner.getSelectedItemPosition());
        assertEquals("0.03142 mm", text(R.id.cameraCoc));
        assertEquals("f/23.41", text(R.id.cameraDiffractionLimit));
        assertEquals("1", text(R.id.cameraCropFactor));
        assertEquals("19.44", text(R.id.cameraMegapixels));

        // Apply reads the fields into the current camera, cameras[0] here, and recomputes CoC and
        // crop factor from the 24 × 16 mm frame and the new blur.
        type(R.id.cameraAllowableBlur, "1");
        type(R.id.cameraFrameWidthMm, "24");
        type(R.id.cameraFrameHeightMm, "16");
        click(R.id.cameraApply);
        assertEquals(1, Data.cameras[0].allowableBlur, 0);
        assertEquals("0.01047 mm", text(R.id.cameraCoc));
        assertEquals("1.5", text(R.id.cameraCropFactor));
    }

    @Test
    public void eachIllegalFieldIsRefusedWithItsToast() {
        // Each row holds a field id, an out-of-range value and the word its toast names; every
        // field is also tried with the non-number x.
        Object[][] fields = {
                {R.id.cameraFrameWidthMm, "1001", "frame width (mm)"},
                {R.id.cameraFrameWidthPixels, "2", "frame width (pixels)"},
                {R.id.cameraFrameHeightMm, "0", "frame height (mm)"},
                {R.id.cameraFrameHeightPixels, "1000001", "frame height (pixels)"},
                {R.id.cameraCustomCoC, "0.0001", "custom CoC"},
                {R.id.cameraAllowableBlur, "101", "allowable blur"},
                {R.id.cameraVisualResolution, "0.001", "visual resolution"},
                {R.id.cameraFilmResolution, "10001", "film resolution"},
                {R.id.cameraPrintSize, "0.01", "print size"},
                {R.id.cameraViewingDistance, "10001", "viewing distance"},
                {R.id.cameraWavelength, "-550", "wavelength"}};
        // The whole settings text before any bad Apply; comparing it after each refusal shows
        // nothing at all was stored, not only the bad field.
        String settings = Data.settingsToString();
        for (Object[] field : fields) {
            int id = (Integer) field[0];
            String good = text(id);
            for (String bad : new String[] {(String) field[1], "x"}) {
                type(id, bad);
                click(R.id.cameraApply);
                assertEquals("Illegal " + field[2], ShadowToast.getTextOfLatestToast());
                assertEquals(settings, Data.settingsToString());
            }
            // Restoring the good value matters: left bad, this field would fail every later Apply,
            // so the next row's toast could be this one's.
            type(id, good);
        }
        // A decimal comma is read as a point.
        type(R.id.cameraPrintSize, "12,5");
        click(R.id.cameraApply);
        assertEquals(12.5, Data.cameras[0].printSize, 0);
    }

    @Test
    public void spinnersEnableTheFieldsThatApply() {
        // Each setSelection is followed by idle so the spinner's listener runs; the choice goes
        // into the camera at once, without Apply.
        editor.cameraMethodSpinner.setSelection(0);
        idle();
        editor.cameraTypeSpinner.setSelection(0);
        idle();
        assertEquals(0, Data.cameras[0].cameraType);
        assertTrue(editor.frameWidthPixelsEdit.isEnabled());
        assertFalse(editor.filmResolutionEdit.isEnabled());
        assertFalse(editor.printSizeEdit.isEnabled());
        assertEquals("0.012 mm", text(R.id.cameraCoc));

        // Method 2 uses the typed custom CoC, so the blur field and camera type spinner are
        // disabled.
        editor.cameraMethodSpinner.setSelection(2);
        idle();
        assertEquals(2, Data.cameras[0].method);
        assertTrue(editor.customCocEdit.isEnabled());
        assertFalse(editor.allowableBlurEdit.isEnabled());
        assertFalse(editor.cameraTypeSpinner.isEnabled());
        assertEquals("0.033 mm", text(R.id.cameraCoc));

        editor.cameraEnterFLSpinner.setSelection(1);
        idle();
        assertEquals(1, Data.cameras[0].enter_fl);
    }

    @Test
    public void newDeletePrevAndNext() {
        // With a single camera Delete is disabled, and a click leaves the list at one camera.
        assertFalse(editor.deleteButton.isEnabled());
        click(R.id.cameraDelete);
        assertEquals(1, Data.nCameras);

        editor.cameraMethodSpinner.setSelection(2);
        idle();
        type(R.id.cameraName, "A");
        // New keeps the name A typed into the first camera and makes the new copy current.
        newCamera("B");
        // The new camera starts as a copy of the current one, method included.
        assertEquals(2, Data.cameras[1].method);
        assertTrue(editor.customCocEdit.isEnabled());
        newCamera("C");
        // Putting the placeholder back counts as no name: Prev is refused and the current index
        // stays on C, camera 2.
        type(R.id.cameraName, "Enter camera name here");
        click(R.id.cameraPrev);
        assertEquals("No camera name specified", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Data.camera);
        type(R.id.cameraName, "C");
        click(R.id.cameraPrev);
        // Two Prev clicks from C land on A, camera 0, where Prev is disabled.
        click(R.id.cameraPrev);
        assertEquals("A", text(R.id.cameraName));
        assertFalse(editor.prevButton.isEnabled());

        // Delete A, then New: B and C stay.
        click(R.id.cameraDelete);
        assertEquals("B", text(R.id.cameraName));
        assertEquals(2, Data.nCameras);
        // Delete shifts the list down so B is camera 0; New then appends at index 2, the end, not
        // after the current camera.
        click(R.id.cameraNew);
        assertEquals("B", Data.cameras[0].name);
        assertEquals("C", Data.cameras[1].name);
        assertEquals("Enter camera name here", Data.cameras[2].name);
        // Deleting the new last camera makes C current and last, so Next is disabled; Prev then
        // Next returns to it.
        click(R.id.cameraDelete);
        assertEquals("C", text(R.id.cameraName));
        assertFalse(editor.nextButton.isEnabled());
        click(R.id.cameraPrev);
        click(R.id.cameraNext);
        assertEquals("C", text(R.id.cameraName));
    }

    @Test
    public void backRefusesBadInputThenSortsSavesAndCloses() {
        // Storage must be mounted for Back's save to write DoF/DoF.txt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        type(R.id.cameraName, "Zoom camera");
        // A second camera left with the placeholder name makes Back refuse to close.
        newCamera("Enter camera name here");
        editor.onBackPressed();
        assertEquals("No camera name specified", ShadowToast.getTextOfLatestToast());
        type(R.id.cameraName, "Alpha 4x5\"");
        type(R.id.cameraWavelength, "x");
        // Back also checks the numeric fields; after both refusals the editor is still open.
        editor.onBackPressed();
        assertEquals("Illegal wavelength", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        type(R.id.cameraWavelength, "550");
        // A good Back sorts by name, so Alpha moves ahead of Zoom camera, the current index
        // follows it to 0, the main title takes its name and the list is written out.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals("Alpha 4x5\"", Data.cameras[0].name);
        assertEquals("Zoom camera", Data.cameras[1].name);
        assertEquals(0, Data.camera);
        assertEquals("Alpha 4x5\"", main.getTitle().toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DoF/DoF.txt").exists());
        // The next start reads the saved list back, the inch mark in the name included.
        Data.loadState();
        assertEquals("Alpha 4x5\"", Data.cameras[0].name);
        assertEquals(2, Data.nCameras);
    }
}
