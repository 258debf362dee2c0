/*
 * Tests of the preset path from Menu to ring, procedure, insert and control, plus the
 * direct-control shortcut and the header web link. Every test starts from a connected Menu, so
 * Menu does not forward to device selection. Screens are built straight from the extras each step
 * sends: ringIndex and teethIndex, then insertName, power, maxPower and irrig. The pairs checked
 * in the gallery test are exactly the ring and procedure buttons that the teeth test finds
 * enabled.
 */
package com.selnodex.p5xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mode, ring, procedure and insert choice, and the web link. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /**
     * Procedure buttons in procedure order, so procedure t is TEETH[t - 1].
     */
    private static final int[] TEETH = {R.id.teeth1, R.id.teeth2, R.id.teeth3, R.id.teeth4, R.id.teeth5};

    /**
     * The connected Menu from setUp; tests click its buttons and read the intents it starts.
     */
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        menu = AppDriver.connect();
    }

    private static SelectTeethActivity teeth(int ring) {
        // ringIndex is the 1-based ring number, as the ring buttons send it.
        return Robolectric.buildActivity(SelectTeethActivity.class,
                new Intent().putExtra("ringIndex", ring)).setup().get();
    }

    private static SelectInsertActivity inserts(int ring, int teeth) {
        return Robolectric.buildActivity(SelectInsertActivity.class,
                new Intent().putExtra("ringIndex", ring).putExtra("teethIndex", teeth)).setup().get();
    }

    /**
     * The menu and the gallery must both open this same address in a view intent.
     */
    private static void assertWebLink(Activity activity) {
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.vendor.example"), web.getData());
    }

    @Test
    public void menuOpensDirectControlWithDefaultsOrRingsAndSwallowsBack() {
        menu.findViewById(R.id.bDirect).performClick();
        Intent direct = shadowOf(menu).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), direct.getComponent().getClassName());
        // Direct control sends no extras, so the control screen falls back to the generic insert
        // image, power 1 and irrigation 0.
        assertNull(direct.getExtras());
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, direct).setup().get();
        ImageView image = control.findViewById(R.id.insertImageView);
        assertEquals(R.drawable.insert, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("1", AppDriver.text(control, R.id.ultrasoundLevelLabel));
        assertEquals("0", AppDriver.text(control, R.id.irrigationLevelLabel));

        menu.findViewById(R.id.bPreset).performClick();
        AppDriver.next(menu, SelectRingActivity.class);

        // Menu consumes back and does not finish, so the connected menu is not closed by it.
        assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void eachRingButtonOpensTeethWithItsIndex() {
        menu.findViewById(R.id.bPreset).performClick();
        SelectRingActivity rings = AppDriver.next(menu, SelectRingActivity.class);
        int[] buttons = {R.id.bGreenRing, R.id.bYellowRing, R.id.bRedRing, R.id.bBlueRing};
        // Ring numbers are 1-based and follow the button order green, yellow, red, blue.
        for (int ring = 1; ring <= 4; ring++) {
            rings.findViewById(buttons[ring - 1]).performClick();
            assertEquals(ring, AppDriver.next(rings, SelectTeethActivity.class).selectedRing);
        }
    }

    @Test
    public void eachRingEnablesOnlyItsProceduresAndATapOpensTheGallery() {
        // Enabled procedure numbers for each ring, ring 1 first.
        int[][] allowed = {{2}, {3, 4, 5}, {1, 5}, {5}};
        for (int ring = 1; ring <= 4; ring++) {
            SelectTeethActivity screen = teeth(ring);
            List<Integer> enabled = new ArrayList<>();
            for (int t = 1; t <= 5; t++) {
                ImageButton button = screen.findViewById(TEETH[t - 1]);
                if (button.isEnabled()) enabled.add(t);
                // Checks the image as well as the state: the pixel at (48, 48) is the grey
                // 0xFFBDBDBD exactly when the button is disabled.
                int centre = ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap().getPixel(48, 48);
                assertEquals("ring " + ring + " teeth " + t, !button.isEnabled(), centre == 0xFFBDBDBD);
            }
            // Buttons are scanned in order, so each enabled list comes out sorted and compares
            // directly with allowed.
            assertEquals("ring " + ring, Arrays.stream(allowed[ring - 1]).boxed().toList(), enabled);
        }
        SelectTeethActivity screen = teeth(3);
        // Ring 3 procedure 5 is enabled, so the tap starts the gallery with both indices.
        screen.findViewById(R.id.teeth5).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectInsertActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(3, gallery.getIntExtra("ringIndex", 0));
        assertEquals(5, gallery.getIntExtra("teethIndex", 0));
    }

    @Test
    public void galleryShowsOnlyThePairsInsertsInFileOrderAndATapOpensControl() {
        // These are all seven pairs that the teeth test finds enabled.
        int[][] pairs = {{1, 2}, {2, 3}, {2, 4}, {2, 5}, {3, 1}, {3, 5}, {4, 5}};
        for (int[] pair : pairs) {
            Gallery gallery = inserts(pair[0], pair[1]).findViewById(R.id.insertCoverflow);
            List<Insert> rows = ((SelectInsertActivity.InsertAdapter) gallery.getAdapter()).inserts;
            // Each pair has at least two inserts, and every row matches the pair and names a
            // drawable.
            assertTrue(rows.size() >= 2);
            for (Insert insert : rows) {
                assertEquals(pair[0], insert.ring);
                assertEquals(pair[1], insert.teeth);
                assertNotEquals(0, insert.resourceId);
            }
        }
        SelectInsertActivity screen = inserts(2, 3);
        Gallery gallery = screen.findViewById(R.id.insertCoverflow);
        SelectInsertActivity.InsertAdapter adapter = (SelectInsertActivity.InsertAdapter) gallery.getAdapter();
        assertEquals(2, adapter.getCount());
        // Rows keep the insert file's order, so et20 comes before et25.
        assertEquals("et20", adapter.inserts.get(0).insertName);
        assertEquals("et25", adapter.inserts.get(1).insertName);
        assertEquals(R.drawable.e4x_et25, adapter.inserts.get(1).resourceId);
        // getView gives the row a decoded bitmap, not just a resource id.
        ImageView item = (ImageView) adapter.getView(1, null, gallery);
        assertNotNull(((BitmapDrawable) item.getDrawable()).getBitmap());

        shadowOf(gallery).performItemClick(1);
        Intent control = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("et25", control.getStringExtra("insertName"));
        // The insert's power, max power and irrigation go to control unchanged, here 6, 9 and 12
        // for et25.
        assertEquals(6, control.getIntExtra("power", 0));
        assertEquals(9, control.getIntExtra("maxPower", 0));
        assertEquals(12, control.getIntExtra("irrig", 0));
    }

    @Test
    public void theHeaderOpensTheVendorSiteOnMenuAndGalleryOnly() {
        menu.findViewById(R.id.logo_cliquable).performClick();
        assertWebLink(menu);
        SelectInsertActivity gallery = inserts(1, 2);
        gallery.findViewById(R.id.logo_cliquable).performClick();
        assertWebLink(gallery);

        // goWeb is called directly with a null view on these three screens, and none of them
        // starts anything; Menu and the gallery were instead clicked through their header.
        Activity[] inert = {Robolectric.buildActivity(SelectRingActivity.class).setup().get(), teeth(1),
                Robolectric.buildActivity(ControlActivity.class).setup().get()};
        for (Activity screen : inert) {
            ((ActeonActivity) screen).goWeb(null);
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }
}
