/*
 * Lets the user browse, add, delete and edit camera profiles kept in the shared static Data
 * arrays, then hands the result back to the main screen. Data.cameras holds the profiles,
 * Data.nCameras counts the live ones and Data.camera picks the one on screen. Every action first
 * runs syncUIToData, which copies and range-checks the form into the current profile and returns
 * true at the first bad field. Only when it returns false does the action go on, changing the
 * index or count and calling syncDataToUI to redraw inputs, enable states and derived values.
 * Leaving through Back also sorts, recomputes and saves.
 */
package me.selroto.dof;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A profile whose name still equals the placeholder "Enter camera name here" cannot be left by
 * New, Prev, Next or Back. Delete and Apply do not check the name.
 */
public class CameraSettings extends Activity {

    /**
     * syncDataToUI enables New only below Data.MAX_CAMERAS and Delete only with more than one
     * camera. It enables Prev and Next only when a neighbour exists on that side.
     */
    Button newButton;
    Button deleteButton;
    Button prevButton;
    Button nextButton;
    Button applyButton;

    /**
     * Their text is the only input syncUIToData reads, and syncDataToUI overwrites all of them
     * from Data.
     */
    EditText nameEdit;
    EditText frameWidthMmEdit;
    EditText frameWidthPixelsEdit;
    EditText frameHeightMmEdit;
    EditText frameHeightPixelsEdit;
    EditText customCocEdit;
    EditText allowableBlurEdit;
    EditText visualResolutionEdit;
    EditText filmResolutionEdit;
    EditText printSizeEdit;
    EditText viewingDistanceEdit;
    EditText wavelengthEdit;

    /**
     * Read-only outputs showing coc, diffractionLimit, cropFactor and megapixels of the current
     * profile after Data.updateAllCocValues has run.
     */
    TextView cocText;
    TextView diffractionLimitText;
    TextView cropFactorText;
    TextView megapixelsText;

    /**
     * Positions are stored as plain indices in method, cameraType and enter_fl, so the order of
     * entries in the string array resources fixes what each index means.
     */
    Spinner cameraMethodSpinner;
    Spinner cameraTypeSpinner;
    Spinner cameraEnterFLSpinner;

    /**
     * One listener serves all three spinners and tells them apart by view id. Each case first
     * stores the text fields so they survive the full rewrite in syncDataToUI. It then stores the
     * chosen position, which changes which inputs are enabled.
     */
    public class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * The return value of syncUIToData is ignored here, so the new position is stored even
         * when a field is invalid. syncDataToUI then rewrites that field and every later one with
         * its last stored value, which discards the bad text.
         */
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            switch (parent.getId()) {
                case R.id.cameraMethod:
                    syncUIToData();
                    Data.cameras[Data.camera].method = pos;
                    syncDataToUI();
                    break;
                case R.id.cameraType:
                    syncUIToData();
                    Data.cameras[Data.camera].cameraType = pos;
                    syncDataToUI();
                    break;
                case R.id.enterFL:
                    syncUIToData();
                    Data.cameras[Data.camera].enter_fl = pos;
                    syncDataToUI();
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // not used
        }
    }


    /**
     * getCurrentFocus is null when no view holds focus, and then there is no window token to hide
     * the keyboard from, so nothing is done.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Checks fields in form order and stops at the first bad one, returning true after a toast.
     * Fields before it are already stored, and fields after it keep their old values. Name and the
     * three spinner positions are copied with no check. Fields are checked whether or not
     * syncDataToUI enabled them.
     */
    private boolean syncUIToData() {

        Data.cameras[Data.camera].name = nameEdit.getText().toString();
        Data.cameras[Data.camera].method = cameraMethodSpinner.getSelectedItemPosition();
        Data.cameras[Data.camera].cameraType = cameraTypeSpinner.getSelectedItemPosition();
        Data.cameras[Data.camera].enter_fl = cameraEnterFLSpinner.getSelectedItemPosition();

        String str;
        int w;
        double v;

        // The accepted range is above 0.001 and up to 1000, so 0.001 is rejected and 1000 is kept.
        // A NumberFormatException from Data.stringToDouble is handled like an out-of-range value.
        str = frameWidthMmEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.001) || (v > 1000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal frame width (mm)", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].frameWidthMm = v;
        } catch (NumberFormatException ex){
            Toast.makeText(getApplicationContext(), "Illegal frame width (mm)", Toast.LENGTH_LONG).show();
            return true;
        }

        str = frameWidthPixelsEdit.getText().toString();
        try {
            // Integer.parseInt throws NumberFormatException on an empty string, on a decimal such
            // as 1.5, or on a value beyond int range, so all of these reach the catch. The lowest
            // accepted count is 3, since 2 fails the w <= 2 test.
            w = Integer.parseInt(str);
            if ((w <= 2) || (w > 1000000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal frame width (pixels)", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].frameWidthPixels = w;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal frame width (pixels)", Toast.LENGTH_LONG).show();
            return true;
        }

        str = frameHeightMmEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.001) || (v > 1000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal frame height (mm)", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].frameHeightMm = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal frame height (mm)", Toast.LENGTH_LONG).show();
            return true;
        }

        str = frameHeightPixelsEdit.getText().toString();
        try {
            w = Integer.parseInt(str);
            if ((w <= 2) || (w > 1000000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal frame height (pixels)", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].frameHeightPixels = w;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal frame height (pixels)", Toast.LENGTH_LONG).show();
            return true;
        }

        // The lower bound of 0.0001 is ten times finer than the frame limits, in line with the
        // five decimals syncDataToUI uses to show this value.
        str = customCocEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.0001) || (v > 1000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal custom CoC", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].customCoc = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal custom CoC", Toast.LENGTH_LONG).show();
            return true;
        }

        // Blur must be above 0.01 and at most 100, a lower ceiling than the other decimal fields.
        str = allowableBlurEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.01) || (v > 100)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal allowable blur", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].allowableBlur = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal allowable blur", Toast.LENGTH_LONG).show();
            return true;
        }

        str = visualResolutionEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.001) || (v > 1000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal visual resolution", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].visualResolution = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal visual resolution", Toast.LENGTH_LONG).show();
            return true;
        }

        // Film resolution may go up to 10000, ten times the ceiling of visual resolution.
        str = filmResolutionEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.001) || (v > 10000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal film resolution", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].filmResolutionLpmm = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal film resolution", Toast.LENGTH_LONG).show();
            return true;
        }

        str = printSizeEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.01) || (v > 10000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal print size", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].printSize = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal print size", Toast.LENGTH_LONG).show();
            return true;
        }

        str = viewingDistanceEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.01) || (v > 10000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal viewing distance", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].viewingDistance = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal viewing distance", Toast.LENGTH_LONG).show();
            return true;
        }

        str = wavelengthEdit.getText().toString();
        try {
            v = Data.stringToDouble(str);
            if ((v <= 0.01) || (v > 10000)) {
                hideKeyboard();
                Toast.makeText(getApplicationContext(), "Illegal wavelength", Toast.LENGTH_LONG).show();
                return true;
            }
            Data.cameras[Data.camera].wavelength = v;
        } catch (NumberFormatException ex){
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "Illegal wavelength", Toast.LENGTH_LONG).show();
            return true;
        }

        // Reached only when all eleven numeric fields passed and were stored.
        return false;
    }


    /**
     * Redraws the form from Data.cameras[Data.camera]. It sets button and field enable states
     * first, then spinner positions and text. It then recomputes derived values with
     * Data.updateAllCocValues and shows them. Every input is overwritten, so unsaved typing is
     * lost unless syncUIToData ran first.
     */
    private void syncDataToUI() {

        newButton.setEnabled(Data.nCameras < Data.MAX_CAMERAS);
        deleteButton.setEnabled(Data.nCameras > 1);
        prevButton.setEnabled(Data.camera > 0);
        nextButton.setEnabled(Data.camera < Data.nCameras - 1);

        // Pixel counts are enabled only for cameraType 0 and film resolution only for cameraType
        // 1, both only while method is below 2. Method 2 enables the custom CoC, and method 1 adds
        // visual resolution, print size and viewing distance. For method 1 with type 0, that
        // enables pixels, blur, visual resolution, print size and viewing distance, while film
        // resolution and custom CoC stay disabled. Frame sizes in mm, wavelength, name and the
        // focal-length spinner are never disabled here.
        frameWidthPixelsEdit.setEnabled((Data.cameras[Data.camera].cameraType == 0) && (Data.cameras[Data.camera].method < 2));
        frameHeightPixelsEdit.setEnabled((Data.cameras[Data.camera].cameraType == 0) && (Data.cameras[Data.camera].method < 2));
        filmResolutionEdit.setEnabled((Data.cameras[Data.camera].cameraType == 1) && (Data.cameras[Data.camera].method < 2));
        customCocEdit.setEnabled(Data.cameras[Data.camera].method == 2);
        allowableBlurEdit.setEnabled(Data.cameras[Data.camera].method < 2);
        visualResolutionEdit.setEnabled(Data.cameras[Data.camera].method == 1);
        printSizeEdit.setEnabled(Data.cameras[Data.camera].method == 1);
        viewingDistanceEdit.setEnabled(Data.cameras[Data.camera].method == 1);
        cameraTypeSpinner.setEnabled(Data.cameras[Data.camera].method < 2);

        nameEdit.setText(Data.cameras[Data.camera].name);
        cameraMethodSpinner.setSelection(Data.cameras[Data.camera].method);
        cameraTypeSpinner.setSelection(Data.cameras[Data.camera].cameraType);
        cameraEnterFLSpinner.setSelection(Data.cameras[Data.camera].enter_fl);

        String str;
        // Values go out with four decimals, or five for CoC, and come back as typed text through
        // syncUIToData, so longer values are rounded on the next save. A width of 23.55555 shows
        // as 23.5556 and is stored as that. String.format without a Locale uses the default
        // locale's decimal separator.
        str = String.format("%.4f", Data.cameras[Data.camera].frameWidthMm);
        str = Data.removeTrailingZeros(str);
        frameWidthMmEdit.setText(str);
        str = String.format("%d", Data.cameras[Data.camera].frameWidthPixels);
        frameWidthPixelsEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].frameHeightMm);
        str = Data.removeTrailingZeros(str);
        frameHeightMmEdit.setText(str);
        str = String.format("%d", Data.cameras[Data.camera].frameHeightPixels);
        frameHeightPixelsEdit.setText(str);
        str = String.format("%.5f", Data.cameras[Data.camera].customCoc);
        str = Data.removeTrailingZeros(str);
        customCocEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].allowableBlur);
        str = Data.removeTrailingZeros(str);
        allowableBlurEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].visualResolution);
        str = Data.removeTrailingZeros(str);
        visualResolutionEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].filmResolutionLpmm);
        str = Data.removeTrailingZeros(str);
        filmResolutionEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].printSize);
        str = Data.removeTrailingZeros(str);
        printSizeEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].viewingDistance);
        str = Data.removeTrailingZeros(str);
        viewingDistanceEdit.setText(str);
        str = String.format("%.4f", Data.cameras[Data.camera].wavelength);
        str = Data.removeTrailingZeros(str);
        wavelengthEdit.setText(str);

        // Refreshes the derived values read just below from the inputs currently held in Data.
        Data.updateAllCocValues();

        str = String.format("%.5f", Data.cameras[Data.camera].coc);
        str = Data.removeTrailingZeros(str);
        str = str + " mm";
        cocText.setText(str);
        // The f/ prefix is part of the format string, so removeTrailingZeros receives text such as
        // f/8.00.
        str = String.format("f/%.2f", Data.cameras[Data.camera].diffractionLimit);
        str = Data.removeTrailingZeros(str);
        diffractionLimitText.setText(str);
        str = String.format("%.2f", Data.cameras[Data.camera].cropFactor);
        str = Data.removeTrailingZeros(str);
        cropFactorText.setText(str);
        str = String.format("%.2f", Data.cameras[Data.camera].megapixels);
        str = Data.removeTrailingZeros(str);
        megapixelsText.setText(str);

    }


    /**
     * Does not call super.onBackPressed, so Back closes the screen only through finish(). That
     * happens only after the current profile validates and has a real name; otherwise the user
     * stays here and sees a toast.
     */
    public void onBackPressed() {
        // user navigated back
        if (syncUIToData()) {
            return;
        }
        if (Data.cameras[Data.camera].name.equals("Enter camera name here")) {
            hideKeyboard();
            Toast.makeText(getApplicationContext(), "No camera name specified", Toast.LENGTH_LONG).show();
            return;
        }

        // Sorts the list, titles the main activity with the current profile's name, recomputes CoC
        // values and results with Data.compute(true), then persists with Data.saveState before
        // closing.
        Data.sortCameras();
        Data.mainActivity.setTitle(Data.cameras[Data.camera].name);
        Data.updateAllCocValues();
        Data.compute(true);
        Data.saveState();

        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because Android refuses window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera_settings);

        newButton = findViewById(R.id.cameraNew);
        deleteButton = findViewById(R.id.cameraDelete);
        prevButton = findViewById(R.id.cameraPrev);
        nextButton = findViewById(R.id.cameraNext);
        applyButton = findViewById(R.id.cameraApply);

        // New is refused at Data.MAX_CAMERAS, after a failed check, or while the current profile
        // still has the placeholder name.
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Data.nCameras >= Data.MAX_CAMERAS) {
                    return;
                }

                if (syncUIToData()) {
                    return;
                }

                if (Data.cameras[Data.camera].name.equals("Enter camera name here")) {
                    hideKeyboard();
                    Toast.makeText(getApplicationContext(), "No camera name specified", Toast.LENGTH_LONG).show();
                    return;
                }

                // new camera is appended and starts as a copy of the current one
                int from = Data.camera;
                // With 3 cameras and index 1 shown, the new profile goes in slot 3 and nCameras
                // becomes 4. That slot must already hold a Camera object, and Delete keeps this
                // true for the slots it frees.
                Data.camera = Data.nCameras;
                Data.nCameras++;

                // Every input field is copied from the source, but the name is reset to the
                // placeholder, so Prev, Next, New and Back stay blocked until it is renamed.
                // Derived outputs are not copied here; syncDataToUI calls Data.updateAllCocValues
                // before showing them.
                Data.cameras[Data.camera].name = "Enter camera name here";
                Data.cameras[Data.camera].method = Data.cameras[from].method;
                Data.cameras[Data.camera].cameraType = Data.cameras[from].cameraType;
                Data.cameras[Data.camera].enter_fl = Data.cameras[from].enter_fl;
                Data.cameras[Data.camera].frameWidthMm = Data.cameras[from].frameWidthMm;
                Data.cameras[Data.camera].frameWidthPixels = Data.cameras[from].frameWidthPixels;
                Data.cameras[Data.camera].frameHeightMm = Data.cameras[from].frameHeightMm;
                Data.cameras[Data.camera].frameHeightPixels = Data.cameras[from].frameHeightPixels;
                Data.cameras[Data.camera].filmResolutionLpmm = Data.cameras[from].filmResolutionLpmm;
                Data.cameras[Data.camera].customCoc = Data.cameras[from].customCoc;
                Data.cameras[Data.camera].allowableBlur = Data.cameras[from].allowableBlur;
                Data.cameras[Data.camera].visualResolution = Data.cameras[from].visualResolution;
                Data.cameras[Data.camera].printSize = Data.cameras[from].printSize;
                Data.cameras[Data.camera].viewingDistance = Data.cameras[from].viewingDistance;
                Data.cameras[Data.camera].wavelength = Data.cameras[from].wavelength;

                syncDataToUI();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last remaining profile can never be deleted. Validation must pass first even
                // though this profile may be about to go, but its name is not checked, so an
                // unnamed new profile can be deleted.
                if (Data.nCameras <= 1) {
                    return;
                }

                if (syncUIToData()) {
                    return;
                }

                // Shifts the later cameras' references down one slot to close the gap left by the
                // removed camera. The freed slot then gets a Camera of its own, so a later New does
                // not write into the last camera.
                int i = Data.camera;
                while (i < Data.nCameras - 1) {
                    Data.cameras[i] = Data.cameras[i+1];
                    i++;
                }
                Data.nCameras--;
                Data.cameras[Data.nCameras] = new Data.Camera();
                // With 3 cameras, deleting index 2 skips the loop, drops nCameras to 2 and moves
                // the index to 1. Deleting index 0 shifts slots 1 and 2 down and leaves the index
                // at 0, which now holds the former second profile.
                if (Data.camera >= Data.nCameras) {
                    Data.camera = Data.nCameras - 1;
                }

                syncDataToUI();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (syncUIToData()) {
                    return;
                }

                if (Data.cameras[Data.camera].name.equals("Enter camera name here")) {
                    hideKeyboard();
                    Toast.makeText(getApplicationContext(), "No camera name specified", Toast.LENGTH_LONG).show();
                    return;
                }

                // Prev and Next check the bounds again even though syncDataToUI disables them at
                // the ends, so a click at an end only redraws.
                if (Data.camera > 0) {
                    Data.camera--;
                }
                syncDataToUI();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (syncUIToData()) {
                    return;
                }

                if (Data.cameras[Data.camera].name.equals("Enter camera name here")) {
                    hideKeyboard();
                    Toast.makeText(getApplicationContext(), "No camera name specified", Toast.LENGTH_LONG).show();
                    return;
                }

                if (Data.camera < Data.nCameras - 1) {
                    Data.camera++;
                }
                syncDataToUI();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (syncUIToData()) {
                    return;
                }

                // Apply keeps the current index and count; it only stores the form, recomputes and
                // redraws.
                Data.updateAllCocValues();
                syncDataToUI();
            }
        });

        // All these views must be found before the final syncDataToUI, which touches every one of
        // them. The click listeners set above read them only later, when clicked.
        nameEdit = findViewById(R.id.cameraName);
        frameWidthMmEdit = findViewById(R.id.cameraFrameWidthMm);
        frameWidthPixelsEdit = findViewById(R.id.cameraFrameWidthPixels);
        frameHeightMmEdit = findViewById(R.id.cameraFrameHeightMm);
        frameHeightPixelsEdit = findViewById(R.id.cameraFrameHeightPixels);
        customCocEdit = findViewById(R.id.cameraCustomCoC);
        allowableBlurEdit = findViewById(R.id.cameraAllowableBlur);
        visualResolutionEdit = findViewById(R.id.cameraVisualResolution);
        filmResolutionEdit = findViewById(R.id.cameraFilmResolution);
        printSizeEdit = findViewById(R.id.cameraPrintSize);
        viewingDistanceEdit = findViewById(R.id.cameraViewingDistance);
        wavelengthEdit = findViewById(R.id.cameraWavelength);

        cameraMethodSpinner = findViewById(R.id.cameraMethod);
        cameraTypeSpinner = findViewById(R.id.cameraType);
        cameraEnterFLSpinner = findViewById(R.id.enterFL);

        // method spinner
        ArrayAdapter<CharSequence> adapter_method = ArrayAdapter.createFromResource(this, R.array.camera_methods, android.R.layout.simple_spinner_item);
        adapter_method.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraMethodSpinner.setAdapter(adapter_method);
        // Each spinner gets its own listener instance, and all of them use the id switch in
        // SpinnerOnItemSelectedListener.
        cameraMethodSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

        // type spinner
        ArrayAdapter<CharSequence> adapter_type = ArrayAdapter.createFromResource(this, R.array.camera_types, android.R.layout.simple_spinner_item);
        adapter_type.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraTypeSpinner.setAdapter(adapter_type);
        cameraTypeSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

        // Enter FL spinner
        ArrayAdapter<CharSequence> adapter_enterFL = ArrayAdapter.createFromResource(this, R.array.camera_enterFL, android.R.layout.simple_spinner_item);
        adapter_enterFL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cameraEnterFLSpinner.setAdapter(adapter_enterFL);
        cameraEnterFLSpinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

        cocText = findViewById(R.id.cameraCoc);
        diffractionLimitText = findViewById(R.id.cameraDiffractionLimit);
        cropFactorText = findViewById(R.id.cameraCropFactor);
        megapixelsText = findViewById(R.id.cameraMegapixels);

        // Fills the form from the profile at Data.camera as it stands when the screen opens.
        syncDataToUI();
    }
}
