package me.selroto.dof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static int imageOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsCameraModeButtonsAndDataView() {
        MainActivity activity = start();
        assertEquals("Generic 35mm (Sharp print)", activity.getTitle().toString());
        assertSame(activity.dofLayout, Data.dataView.getParent());
        assertEquals(R.drawable.inv_dof_button, imageOf(activity.dofButton));
        assertEquals(R.drawable.blur_button, imageOf(activity.blurButton));
    }
}
