/*
 * Runs the main screen of a depth-of-field calculator: it wires each toolbar button to the shared
 * static state in Data, then calls Data.compute(true) to refresh results and repaints
 * Data.dataView. Popup menus are cleared and rebuilt from Data on every tap, so their check marks
 * reflect the current settings. Each selection writes back into Data, updates its button image and
 * recomputes. onCreate initializes Data, loads saved state once read permission is held (otherwise
 * onRequestPermissionsResult does it later), syncs every button image and only then creates the
 * DataView. onPause saves state, and the back key leaves the help page before it leaves the
 * activity.
 */
package me.selroto.dof;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;
import android.widget.ViewFlipper;

/**
 * Views are looked up once in onCreate and kept in the public fields below; every other method
 * assumes onCreate has already set them, and onCreate also stores this instance in
 * Data.mainActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Child 1 holds the help WebView (wvHelp); child 0 is the page shown again when help is closed
     * with the back key.
     */
    public ViewFlipper     viewFlipper;
    public ImageButton     cameraButton, unitsButton, snapButton, tcButton, fsiButton, showDetailsButton,
                    helpButton,
                    dofButton, bestFStopButton, focusStackingButton, blurButton, macroButton,
                    plusButton, minusButton;
    /**
     * Created once in onCreate and anchored to their buttons; their items are cleared and re-added
     * on every tap, so each menu is rebuilt from the current Data values.
     */
    public PopupMenu       cameraMenu, unitsMenu, tcMenu, fsiMenu, helpMenu;
    public LinearLayout    dofLayout;
    public LinearLayout.LayoutParams layoutParams;

    /**
     * Base item ids for each popup. Items are numbered base plus offset, and each click handler
     * subtracts the base to recover the offset. Units use 2001 to 2006, teleconverter 2011 to
     * 2013, f stop increment 2021 to 2022 and help 2031 to 2034, so these ranges do not overlap;
     * camera ids run from 1000 up to 1000 plus the number of cameras.
     */
    private final int   ID_CAMERA_MENU = 1000;
    private final int   ID_UNITS_MENU  = 2001;
    private final int   ID_TC_MENU     = 2011;
    private final int   ID_FSI_MENU    = 2021;
    private final int   ID_HELP_MENU   = 2031;

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell the read request from the write request.
     */
    private final int   PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE   = 5000;
    private final int   PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE  = 5001;

    /**
     * True while flipper child 1 (help) is displayed; onBackPressed reads it to decide whether
     * back closes help or goes to the default back handling.
     */
    public boolean     showHelp = false;

    private int request_code = -1;

    // Inflates the camera menu when camera button clicked
    public void buildCameraMenu() {
        // Clearing first keeps items from piling up, since the same PopupMenu object is reused on
        // every tap.
        cameraMenu.getMenu().clear();
        cameraMenu.getMenu().add(0, ID_CAMERA_MENU, 0, "Edit camera list...");
        // Camera i gets id 1001 + i, so the click handler recovers the index as id − 1001; for
        // example the third camera, id 1003, gives index 2.
        for (int i = 0; i < Data.nCameras; ++i)
            cameraMenu.getMenu().add(0, ID_CAMERA_MENU + i + 1, 0, Data.cameras[i].name);
        // Only the entry whose index equals Data.camera is checked; the edit entry with id 1000 is
        // never made checkable.
        for (int i = 0; i < Data.nCameras; ++i) {
            MenuItem cameraItem = cameraMenu.getMenu().findItem(ID_CAMERA_MENU + i + 1);
            cameraItem.setCheckable(true);
            cameraItem.setChecked(Data.camera == i);
        }
    }

    // Inflates the units menu when units button clicked
    public void buildUnitsMenu() {
        unitsMenu.getMenu().clear();
        unitsMenu.getMenu().add(0, ID_UNITS_MENU + 0,0, "mm");
        unitsMenu.getMenu().add(0, ID_UNITS_MENU + 1,0, "cm");
        unitsMenu.getMenu().add(0, ID_UNITS_MENU + 2,0, "in");
        // Macro mode lists only mm, cm and in. The later block must test the same condition,
        // because findItem returns null for items that were not added, and calling setCheckable on
        // null would throw.
        if (Data.mode != Data.MODE_MACRO) {
            unitsMenu.getMenu().add(0, ID_UNITS_MENU + 3,0, "ft");
            unitsMenu.getMenu().add(0, ID_UNITS_MENU + 4,0, "yd");
            unitsMenu.getMenu().add(0, ID_UNITS_MENU + 5,0, "m");
        }
        // Macro mode keeps its own unit choice in Data.macro_units, and the other modes share
        // Data.units.
        int units = (Data.mode == Data.MODE_MACRO) ? Data.macro_units : Data.units;
        // The click handler stores the item offset itself as the unit value, so offsets 0 to 5
        // must match the values of Data.UNITS_MM through Data.UNITS_M in this order for the checks
        // here to line up.
        MenuItem millimetersItem = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 0);
        millimetersItem.setCheckable(true);
        millimetersItem.setChecked(units == Data.UNITS_MM);
        MenuItem centimetersItem = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 1);
        centimetersItem.setCheckable(true);
        centimetersItem.setChecked(units == Data.UNITS_CM);
        MenuItem inchesItem      = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 2);
        inchesItem.setCheckable(true);
        inchesItem.setChecked(units == Data.UNITS_IN);
        if (Data.mode != Data.MODE_MACRO) {
            MenuItem feetItem        = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 3);
            feetItem.setCheckable(true);
            feetItem.setChecked(units == Data.UNITS_FT);
            MenuItem yardsItem       = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 4);
            yardsItem.setCheckable(true);
            yardsItem.setChecked(units == Data.UNITS_YD);
            MenuItem metersItem      = unitsMenu.getMenu().findItem(ID_UNITS_MENU + 5);
            metersItem.setCheckable(true);
            metersItem.setChecked(units == Data.UNITS_M);
        }
    }

    // Inflates the teleconverter menu when TC button clicked
    public void buildTCMenu() {
        // Items carry no stored factor; the click handler maps offsets 0, 1 and 2 to the factors
        // 1.0, 1.4 and 2.0.
        tcMenu.getMenu().clear();
        tcMenu.getMenu().add(0, ID_TC_MENU + 0, 0, "No teleconverter");
        tcMenu.getMenu().add(0, ID_TC_MENU + 1, 0, "1.4X");
        tcMenu.getMenu().add(0, ID_TC_MENU + 2, 0, "2X");
        MenuItem no_tc = tcMenu.getMenu().findItem(ID_TC_MENU + 0);
        no_tc.setCheckable(true);
        // Data.teleconverter is a double, and these exact comparisons match the literals the click
        // handler assigns; if it holds any other value, no item is checked.
        no_tc.setChecked(Data.teleconverter == 1);
        MenuItem tc_14 = tcMenu.getMenu().findItem(ID_TC_MENU + 1);
        tc_14.setCheckable(true);
        tc_14.setChecked(Data.teleconverter == 1.4);
        MenuItem tc_2 = tcMenu.getMenu().findItem(ID_TC_MENU + 2);
        tc_2.setCheckable(true);
        tc_2.setChecked(Data.teleconverter == 2);
    }

    // Inflates the f stop increment menu when FSI button clicked
    public void buildFSIMenu() {
        // Data.f_stop_increment is 0 for half stops and 1 for third stops, and this matches the
        // item offsets the click handler switches on.
        fsiMenu.getMenu().clear();
        fsiMenu.getMenu().add(0, ID_FSI_MENU + 0, 0, "Half Stop");
        fsiMenu.getMenu().add(0, ID_FSI_MENU + 1, 0, "Third Stop");
        MenuItem halfStopItem = fsiMenu.getMenu().findItem(ID_FSI_MENU + 0);
        halfStopItem.setCheckable(true);
        halfStopItem.setChecked(Data.f_stop_increment == 0);
        MenuItem thirdStopItem = fsiMenu.getMenu().findItem(ID_FSI_MENU + 1);
        thirdStopItem.setCheckable(true);
        thirdStopItem.setChecked(Data.f_stop_increment == 1);
    }

    // Inflates the help menu when help button clicked
    public void buildHelpMenu() {
        // Offsets 0 to 3 must stay in step with the cases of the help click handler's switch. None
        // of these items is checkable, because they are actions rather than settings.
        helpMenu.getMenu().clear();
        helpMenu.getMenu().add(0,ID_HELP_MENU + 0, 0, "Quick Start");
        helpMenu.getMenu().add(0,ID_HELP_MENU + 1, 0, "Download Reference Manual");
        helpMenu.getMenu().add(0,ID_HELP_MENU + 2, 0, "About DoF");
        helpMenu.getMenu().add(0,ID_HELP_MENU + 3, 0, "Reset Scales");
    }

    // Sets a mode button image based on the mode
    public void setModeButtons() {
        // The active mode's button shows the inverted image.
        dofButton.setImageResource(Data.mode == Data.MODE_DOF ? R.drawable.inv_dof_button : R.drawable.dof_button);
        bestFStopButton.setImageResource(Data.mode == Data.MODE_BEST_F_STOP ? R.drawable.inv_best_f_stop_button : R.drawable.best_f_stop_button);
        focusStackingButton.setImageResource(Data.mode == Data.MODE_FOCUS_STACKING ? R.drawable.inv_focus_stacking_button : R.drawable.focus_stacking_button);
        blurButton.setImageResource(Data.mode == Data.MODE_BLUR ? R.drawable.inv_blur_button : R.drawable.blur_button);
        macroButton.setImageResource(Data.mode == Data.MODE_MACRO ? R.drawable.inv_macro_button : R.drawable.macro_button);
        if (Data.mode == Data.MODE_FOCUS_STACKING) {
            // Invisible keeps the buttons' layout space, so the row does not shift. Plus and minus
            // apply only to focus stacking.
            plusButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
        }
        else {
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
        }
        // The data view does not exist yet when this is called from onCreate.
        if (Data.dataView != null)
            Data.dataView.invalidate();
    }

    // Sets snap button image based on Data.snap flag.
    public void setSnapButton() {
        // Inverted image while snapping is on, plain image while it is off.
        snapButton.setImageResource(Data.snap ? R.drawable.inv_snap_button : R.drawable.snap_button);
    }

    // Sets teleconverter button correct image based on current teleconverter setting
    public void setTCButton() {
        // If Data.teleconverter holds none of the three values, the button keeps whatever image it
        // had before.
        if (Data.teleconverter == 1)
            tcButton.setImageResource(R.drawable.tc10_button);
        else   if (Data.teleconverter == 1.4)
            tcButton.setImageResource(R.drawable.tc14_button);
        else    if (Data.teleconverter == 2)
            tcButton.setImageResource(R.drawable.tc20_button);
    }

    // Sets FSI button to correct image based on current f stop increment setting
    public void setFStopIncrementButton() {
        // Any value other than 0 or 1 leaves the button image unchanged.
        if (Data.f_stop_increment == 0)
            fsiButton.setImageResource(R.drawable.half_stop_button);
        else if (Data.f_stop_increment == 1)
            fsiButton.setImageResource(R.drawable.third_stop_button);
    }

    // Sets Units button to correct image based on current units
    public void setUnitsButton() {
        // Reads the same per-mode unit as buildUnitsMenu. Every mode button calls this after
        // changing Data.mode, because entering or leaving macro mode switches which stored unit
        // applies.
        int units = (Data.mode == Data.MODE_MACRO ? Data.macro_units : Data.units);
        // A unit value outside these six cases leaves the current image in place.
        switch (units) {
            case Data.UNITS_MM:  unitsButton.setImageResource(R.drawable.millimeters); break;
            case Data.UNITS_CM:  unitsButton.setImageResource(R.drawable.centimeters); break;
            case Data.UNITS_IN:  unitsButton.setImageResource(R.drawable.inches); break;
            case Data.UNITS_FT:  unitsButton.setImageResource(R.drawable.feet); break;
            case Data.UNITS_YD:  unitsButton.setImageResource(R.drawable.yards); break;
            case Data.UNITS_M:  unitsButton.setImageResource(R.drawable.meters); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Data.appendLog("setContentView");
        // Must come before any findViewById call, since those look up views in this layout.
        setContentView(R.layout.activity_main);

        Data.appendLog("initialize controls");

        // Data.mainActivity is set before any listener can fire, so the camera handler can use it
        // to set the title.
        Data.mainActivity = this;   // so we can set title when camera name changed.

        //-------------------------------------------------------------------------------------------
        // Initialize the GUI objects we are going to use.
        //-------------------------------------------------------------------------------------------
        viewFlipper        = findViewById(R.id.viewFlipper);
        cameraButton       = findViewById(R.id.cameraButton);
        dofButton          = findViewById(R.id.dofButton);
        bestFStopButton    = findViewById(R.id.bestFStopButton);
        focusStackingButton= findViewById(R.id.focusStackingButton);
        blurButton         = findViewById(R.id.blurButton);
        macroButton        = findViewById(R.id.macroButton);
        showDetailsButton  = findViewById(R.id.showDetailsButton);
        unitsButton        = findViewById(R.id.unitsButton);
        snapButton         = findViewById(R.id.snapButton);
        helpButton         = findViewById(R.id.helpButton);
        tcButton           = findViewById(R.id.tc10Button);
        fsiButton          = findViewById(R.id.halfButton);
        plusButton         = findViewById(R.id.moreImagesButton);
        minusButton        = findViewById(R.id.lessImagesButton);
        // Each PopupMenu anchors to its button, so the buttons must be looked up before the menus
        // are built.
        cameraMenu         = new PopupMenu(this, cameraButton);
        unitsMenu          = new PopupMenu(this, unitsButton);
        tcMenu             = new PopupMenu(this, tcButton);
        fsiMenu            = new PopupMenu(this, fsiButton);
        helpMenu           = new PopupMenu(this, helpButton);
        dofLayout          = findViewById(R.id.dofLayout);

        //-------------------------------------------------------------------------------------------
        // Camera button.
        //-------------------------------------------------------------------------------------------
        cameraButton.setOnClickListener(new View.OnClickListener() {    // onTap
            @Override
            public void onClick(View v) {
                // The menu is rebuilt and its listener attached again on every tap; each new
                // listener replaces the previous one.
                buildCameraMenu();
                cameraMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // The fixed first entry opens the CameraSettings screen instead of
                        // selecting a camera.
                        if (id == ID_CAMERA_MENU) {
                            Intent cameraSettingsIntent = new Intent(getApplicationContext(),
                                    CameraSettings.class);
                            startActivity(cameraSettingsIntent);
                            return true;
                        }
                        else if (id > ID_CAMERA_MENU && id <= ID_CAMERA_MENU + Data.MAX_CAMERAS) {
                            Data.camera = id - ID_CAMERA_MENU - 1;
                            // The title tracks the selected camera's name, and compute(true)
                            // recalculates with the new camera before the click is reported as
                            // handled.
                            Data.mainActivity.setTitle(Data.cameras[Data.camera].name);
                            Data.compute(true);
                            return true;
                        }
                        else
                            return false;
                    }
                });
                cameraMenu.show();
            } // onTap
        });
        cameraButton.setOnLongClickListener(new View.OnLongClickListener() {    // onHold
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Edit or Select Camera", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Units button.
        //-------------------------------------------------------------------------------------------
        unitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildUnitsMenu();
                unitsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Removing the base leaves the offset 0 to 5, which is used directly as a
                        // Data.UNITS_* value.
                        id -= ID_UNITS_MENU;
                        // Every unit is accepted even in macro mode, although the macro menu lists
                        // only mm, cm and in.
                        if (id >= Data.UNITS_MM && id <= Data.UNITS_M) {
                            if (Data.mode == Data.MODE_MACRO)
                                Data.macro_units = id;
                            else
                                Data.units = id;
                            // The image is synced before compute, so the button shows the new unit
                            // even if compute takes time.
                            setUnitsButton();   //Syncs button image.
                            Data.compute(true);
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                });
                unitsMenu.show();
            }
        });
        unitsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The hint names macro units in macro mode, because that mode keeps its own unit
                // setting.
                if (Data.mode == Data.MODE_MACRO)
                    Toast.makeText(MainActivity.this, "Select Macro Units", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(MainActivity.this, "Select Units", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Teleconverter button.
        //-------------------------------------------------------------------------------------------
        tcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildTCMenu();
                tcMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        id -= ID_TC_MENU;
                        // Unknown offsets return false before anything changes, so no button
                        // update or recompute happens for them.
                        switch (id) {
                            case 0: Data.teleconverter = 1.0;break;
                            case 1: Data.teleconverter = 1.4; break;
                            case 2: Data.teleconverter = 2.0; break;
                            default: return false;
                        }
                        setTCButton();  //Syncs button image.
                        Data.compute(true);
                        return true;
                    }
                });
                tcMenu.show();
            }
        });
        tcButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Select Teleconverter", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // f stop Increment button.
        //-------------------------------------------------------------------------------------------
        fsiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildFSIMenu();
                fsiMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        id -= ID_FSI_MENU;
                        // Same pattern as the teleconverter handler: offset 0 selects half stops,
                        // offset 1 selects third stops, and anything else returns false unhandled.
                        switch (id) {
                            case 0: Data.f_stop_increment = 0; break;
                            case 1: Data.f_stop_increment = 1; break;
                            default: return false;
                        }
                        setFStopIncrementButton();  //sync button image
                        Data.compute(true);
                        return true;
                    }
                });
                fsiMenu.show();
            }
        });
        fsiButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Select f Stop Increment", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // DoF mode button
        //-------------------------------------------------------------------------------------------
        dofButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every mode button follows the same order: set Data.mode, redraw the mode images
                // and plus/minus visibility, refresh the units image because macro mode has its
                // own units, then recompute.
                Data.mode = Data.MODE_DOF;
                setModeButtons();
                setUnitsButton();
                Data.compute(true);
            }
        });
        dofButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Depth of Field mode", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Best f stop mode button
        //-------------------------------------------------------------------------------------------
        bestFStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the DoF button, for the best f stop mode.
                Data.mode = Data.MODE_BEST_F_STOP;
                setModeButtons();
                setUnitsButton();
                Data.compute(true);
            }
        });
        bestFStopButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Best f Stop mode", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Focus stacking mode button
        //-------------------------------------------------------------------------------------------
        focusStackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting this mode makes the plus and minus buttons visible through
                // setModeButtons.
                Data.mode = Data.MODE_FOCUS_STACKING;
                setModeButtons();
                setUnitsButton();
                Data.compute(true);
            }
        });
        focusStackingButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Focus Stacking mode", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Blur mode button
        //-------------------------------------------------------------------------------------------
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same sequence as the other mode buttons; the plus and minus buttons are hidden
                // again.
                Data.mode = Data.MODE_BLUR;
                setModeButtons();
                setUnitsButton();
                Data.compute(true);
            }
        });
        blurButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Blur mode", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Macro mode button
        //-------------------------------------------------------------------------------------------
        macroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering macro mode switches the units image to Data.macro_units through
                // setUnitsButton.
                Data.mode = Data.MODE_MACRO;
                setModeButtons();
                setUnitsButton();
                Data.compute(true);
            }
        });
        macroButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Macro mode", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Show details button.
        //-------------------------------------------------------------------------------------------
        showDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the display changes, so the view is repainted without calling compute.
                // Data.dataView is not null here, because clicks are handled only after onCreate
                // has created it.
                Data.showDetails = !Data.showDetails;
                Data.dataView.invalidate();
            }
        });
        showDetailsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Show details", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Snap button.
        //-------------------------------------------------------------------------------------------
        snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When snap is turned on, current values are snapped at once before recomputing;
                // turning it off leaves the values as they are.
                Data.snap = !Data.snap;
                setSnapButton();
                if (Data.snap) Data.doSnap();
                Data.compute(true);
            }
        });
        snapButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Toggle Snap", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Help button.
        //-------------------------------------------------------------------------------------------
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildHelpMenu();
                helpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        id -= ID_HELP_MENU;
                        switch (id) {
                            // Offsets follow the order of buildHelpMenu: quick start, reference
                            // manual, about, reset scales.
                            case 0: {   //open short form instruction manual
                                showHelp = true;
                                // Showing flipper child 1 and setting showHelp lets the back key
                                // return to the calculator page.
                                viewFlipper.setDisplayedChild(1);
                                WebView webView;
                                webView = findViewById(R.id.wvHelp);
                                // The quick start page is a bundled asset, so it loads without a
                                // network connection.
                                webView.loadUrl("file:///android_asset/dof_quick_start.htm");
                                break;
                            }
                            case 1: {   //open online reference manual
                                showHelp = true;
                                // Same steps as the quick start case, but this page is loaded from
                                // the network rather than from the app's assets.
                                viewFlipper.setDisplayedChild(1);
                                WebView webView;
                                webView = findViewById(R.id.wvHelp);
                                webView.loadUrl("http://www.dof-manual.example/DoF");
                                break;
                            }
                            case 2: {   //about dof
                                Toast.makeText(getApplicationContext(),
                                        "DoF 4.0.11\n\n" +
                                        "Copyright \u00a9 1996-2019, Alex Example\n" +
                                        "All Rights Reserved", Toast.LENGTH_LONG).show();
                                break;
                            }
                            case 3: {   //restore default scale metrics
                                // Resets the scales to fixed defaults. Distances are given in
                                // inches: 36, 48 and 72 in are 3, 4 and 6 feet. Focal length and f
                                // stop are set both with and without the _tc suffix. Mode, units
                                // and camera are left as they are.
                                Data.focal_length_tc    = 50;
                                Data.focal_length       = 50;
                                Data.f_stop_tc          = 4;
                                Data.f_stop             = 4;
                                Data.near_focus         = 36*Data.MMPERIN;
                                Data.focus_at           = 48*Data.MMPERIN;
                                Data.far_focus          = 72*Data.MMPERIN;
                                Data.near_limit         = 36*Data.MMPERIN;
                                Data.far_limit          = 72*Data.MMPERIN;
                                Data.fov                = 20;
                                Data.blur_distance      = 72*Data.MMPERIN;
                                Data.blur_threshold     = 1;
                                Data.fl_zoom            = 5.0;
                                Data.fov_zoom           = 5.0;
                                Data.blur_zoom          = 5.0;
                                Data.maxblur            = 16;
                                // Recompute so the screen shows the restored scale values at once.
                                Data.compute(true);
                                break;
                            }
                            default:
                                return false;
                        }
                        return true;
                    }
                });
                helpMenu.show();
            }
        });
        helpButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Help", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // More images button. (plus button)
        //-------------------------------------------------------------------------------------------
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image count stays within 2 to Data.MAX_FA, the size of Data.f_a. A tap at the
                // limit does nothing and skips compute.
                if (Data.n_i < Data.MAX_FA) {
                    // The count changes by one per tap and compute(true) recalculates the stack
                    // for the new count.
                    Data.n_i += 1;
                    Data.compute(true);
                }
            }
        });
        plusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Increase Number of Images", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //-------------------------------------------------------------------------------------------
        // Fewer images button. (minus button)
        //-------------------------------------------------------------------------------------------
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound of 2 is the counterpart of the plus limit; a tap at 2 does nothing
                // and skips compute.
                if (Data.n_i > 2) {
                    Data.n_i -= 1;
                    Data.compute(true);
                }
            }
        });
        minusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(MainActivity.this, "Decrease Number of Images", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        Data.appendLog("init f stop values");
        // Order matters: the f stop table is built first, then factory defaults are set, and saved
        // state (below) overrides those defaults only when read permission is already granted.
        Data.initFStopValues();             //Initialize table of f stop values.
        Data.initSettings();                //Initialize settings to factory defaults.
        Data.appendLog("request read permission");
        // Without permission, requestPermissions returns at once and the rest of onCreate runs on
        // factory defaults; onRequestPermissionsResult later loads state or reinitializes and
        // repeats the steps that follow.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            Data.appendLog("load state");
            Data.loadState();            //Reset settings according to saved state file.
        }
        Data.appendLog("set title");
        // Data.camera is used as an index into Data.cameras, so whichever of initSettings or
        // loadState ran last must leave it within range.
        this.setTitle(Data.cameras[Data.camera].name);
        Data.appendLog("update all CoC Values");
        // Called after settings are final, so the CoC values match the loaded camera and settings.
        Data.updateAllCocValues();
        Data.appendLog("snap values if necessary");
        Data.doSnap();

        Data.appendLog("highlight radio buttons");
        //Restore settings that are not saved to load state file.   This highlights the correct buttons.
        setModeButtons();
        setSnapButton();
        setTCButton();
        setFStopIncrementButton();
        setUnitsButton();

        Data.appendLog("compute");
        // compute runs before the DataView exists; setModeButtons checks for a null data view for
        // the same reason.
        Data.compute(true);

        // Each launch starts with details hidden, whatever the earlier toggle state was.
        Data.showDetails = false;
        //-------------------------------------------------------------------------------------------
        // Create data view, DataView, and add it to the dofLayout view.
        //-------------------------------------------------------------------------------------------

        Data.appendLog("create data view and add to dof layout");
        // Created last, after all state is ready, and sized to fill dofLayout in both directions.
        Data.dataView = new DataView(this);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dofLayout.addView(Data.dataView, layoutParams);
    }  // onCreate

    // Respond to permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles both request codes. After the read case, control continues into the write case,
        // which checks the same grantResults and calls saveState if the first result is granted.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Data.appendLog("load state");
                    Data.loadState();
                } else {
                    // NO STORAGE PERMISSION. Warn user that DoF cannot save and restore state, initialize settings.
                    Toast.makeText(this,
                            "DoF cannot save and restore its settings without storage permissions.",
                            Toast.LENGTH_LONG).show();
                    Data.appendLog("initialize settings");
                    // Without permission, the settings fall back to factory defaults, and the
                    // toast above tells the user they will not be saved.
                    Data.initSettings();
                }
                //Restore settings that are not saved to load state file.   This highlights the correct buttons.
                setTitle(Data.cameras[Data.camera].name);
                Data.updateAllCocValues();
                Data.doSnap();
                setModeButtons();
                setSnapButton();
                setTCButton();
                setFStopIncrementButton();
                setUnitsButton();
                Data.compute(true);
                Data.showDetails = false;
                // fall through
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Each request asks for a single permission, so grantResults[0] is its only
                // result; an empty array means the request was cancelled and nothing is saved.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    Data.appendLog("save state");
                    Data.saveState();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // State is saved on every pause. If write permission is missing, a request is made
        // instead, and saving happens in onRequestPermissionsResult only once it is granted; a
        // denial means nothing is saved for this pause.
        super.onPause();
        Data.appendLog("request write permission");
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            Data.appendLog("save state");
            Data.saveState();
        }
    }

    @Override
    public void onBackPressed() {
        // While help is shown, back returns to flipper child 0 and clears the flag instead of
        // passing back to the default handling.
        if (showHelp) {
            viewFlipper.setDisplayedChild(0);
            showHelp = false;
        }
        else
            super.onBackPressed();
    }
}  // MainActivity
