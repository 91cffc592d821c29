package app.com.secretsnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsLandingPageAndToast() {
        launch();
        assertEquals(0, MainActivity.pager_main.getCurrentItem());
        assertTrue(activity.findViewById(R.id.lay_front_camera).isShown());
        assertEquals("Please select Front Camera or Back Camera!", ShadowToast.getTextOfLatestToast());
    }
}
