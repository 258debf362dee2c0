/*
 * Tests of the control screen and the frames it sends. Each test starts from a connected Menu and
 * builds ControlActivity with an insert's name, power, max power and irrigation as extras. It then
 * reads the 12-byte frames that DataSender writes to the shadow socket. In the expected frames,
 * bytes 4–7 carry the ultrasound and irrigation levels as nibble pairs, bytes 8–9 hold a further
 * pair that purge changes, and bytes 10–11 end the frame with a two-byte sum. Other tests check
 * the purge burst, a failed write, and how back differs from leaving the app.
 */
package com.selnodex.p5xs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The control screen and the frames it streams to the handpiece. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private InputStream handpiece;

    @Before
    public void setUp() throws Exception {
        // reset has to come first, so connect starts from no connection and a fresh DataSender
        // instance.
        AppDriver.reset();
        AppDriver.connect();
        // Taken once per test; every frame read drains this same sink.
        handpiece = AppDriver.handpiece();
    }

    private static ActivityController<ControlActivity> control(String insert, int power, int maxPower, int irrig) {
        // setup runs create, start and resume, so the sender is already writing frames when this
        // returns.
        return Robolectric.buildActivity(ControlActivity.class, new Intent().putExtra("insertName", insert)
                .putExtra("power", power).putExtra("maxPower", maxPower).putExtra("irrig", irrig)).setup();
    }

    private static int warningAlpha(ControlActivity control) {
        // The warning is shown through its alpha: 0 hides it and 255 shows it.
        return ((ImageView) control.findViewById(R.id.warning)).getImageAlpha();
    }

    @Test
    public void anInsertsValuesShowReachTheHandpieceAndWarnAboveMaxPower() throws Exception {
        ControlActivity control = control("cap1", 10, 14, 40).get();
        ImageView image = control.findViewById(R.id.insertImageView);
        assertEquals(R.drawable.e5x_cap1, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("10", AppDriver.text(control, R.id.ultrasoundLevelLabel));
        // Irrigation 40 is labelled 100, while power is labelled as given.
        assertEquals("100", AppDriver.text(control, R.id.irrigationLevelLabel));
        assertEquals(0, warningAlpha(control));
        // The screen has switched sending on. In the expected frame, 120 = 0x78 is split into 0x18
        // (0x10 plus the low nibble 8) and 0x97 (0x90 plus the high nibble 7), and 255 is split
        // into 0x2F and 0xAF.
        assertTrue(DataSender.getInstance().needToSendData);
        // Power 10 scales to 120, irrigation 40 to 255.
        assertArrayEquals(new int[] {0x55, 0x40, 0x66, 0x06, 0x18, 0x97, 0x2F, 0xAF, 0x30, 0xB0, 0x03, 0x6E},
                AppDriver.frame(handpiece));

        SeekBar power = control.findViewById(R.id.powerSeekBar);
        // Progress is zero-based. Progress 14 is labelled 15, which exceeds max power 14 and shows
        // the warning; progress 13 is labelled 14, which equals the maximum and hides the warning
        // again.
        power.setProgress(14);
        assertEquals("15", AppDriver.text(control, R.id.ultrasoundLevelLabel));
        assertEquals(255, warningAlpha(control));
        power.setProgress(13);
        assertEquals(0, warningAlpha(control));
    }

    @Test
    public void framesGoToTheHandpieceEvery200Milliseconds() throws Exception {
        control("1", 20, 20, 40);
        // Five frames in under 2 s is a loose bound on the 200 ms period; it catches a stalled
        // sender.
        long start = System.currentTimeMillis();
        int[] expected = {0x55, 0x40, 0x66, 0x06, 0x1F, 0x9F, 0x2F, 0xAF, 0x30, 0xB0, 0x03, 0x7D};
        for (int i = 0; i < 5; i++) assertArrayEquals(expected, AppDriver.frame(handpiece));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void framesScaleLevelsAndSumTheChecksum() throws Exception {
        ControlActivity control = control("1", 20, 20, 40).get();
        DataSender sender = DataSender.getInstance();
        // The background sender is stopped and given 300 ms to finish any frame in flight, then
        // the sink is drained, so each run() below writes the only frame that frame() then reads.
        sender.cancel();
        Thread.sleep(300);
        handpiece.skip(handpiece.available());
        SeekBar power = control.findViewById(R.id.powerSeekBar);
        SeekBar irrigation = control.findViewById(R.id.seekBarIrrig);
        // {power progress, irrigation progress, ultrasound pair, irrigation pair, checksum}
        int[][] cases = {
            {0, 11, 0x10, 0x90, 0x20, 0xA0, 0x03, 0x41},
            {9, 0, 0x18, 0x97, 0x20, 0xA0, 0x03, 0x50},
            {19, 12, 0x1F, 0x9F, 0x21, 0xA0, 0x03, 0x60},
            {0, 111, 0x10, 0x90, 0x2F, 0xAF, 0x03, 0x5F},
        };
        // The last two bytes are the sum of bytes 0–9 as a big-endian 16-bit value: for the first
        // case 0x55+0x40+0x66+0x06+0x10+0x90+0x20+0xA0+0x30+0xB0 = 833 = 0x0341. Power progress 0
        // sends level 0 and progress 19 sends 255; irrigation progress 11 still sends 0, and
        // progress 12 sends 1.
        for (int[] c : cases) {
            power.setProgress(c[0]);
            irrigation.setProgress(c[1]);
            // Calling run() directly writes one frame built from the current seek bar values.
            sender.run();
            assertArrayEquals(new int[] {0x55, 0x40, 0x66, 0x06, c[2], c[3], c[4], c[5], 0x30, 0xB0, c[6], c[7]},
                    AppDriver.frame(handpiece));
        }
    }

    @Test
    public void purgeFillsTheNextThreeFrames() throws Exception {
        ControlActivity control = control("1", 20, 20, 40).get();
        // The click can land between frames, so up to ten frames are skipped until the purge value
        // appears in byte 8.
        control.findViewById(R.id.purgeButton).performClick();
        int[] frame = AppDriver.frame(handpiece);
        for (int i = 0; i < 10 && frame[8] != 0x35; i++) frame = AppDriver.frame(handpiece);
        // Exactly three frames carry 0x35/0xB5 in bytes 8–9; the fourth frame is back to
        // 0x30/0xB0.
        for (int i = 0; i < 3; i++) {
            assertEquals(0x35, frame[8]);
            assertEquals(0xB5, frame[9]);
            frame = AppDriver.frame(handpiece);
        }
        assertEquals(0x30, frame[8]);
        assertEquals(0xB0, frame[9]);
    }

    @Test
    public void aFailedWriteReturnsToDeviceSelectionWithOneNotice() throws Exception {
        ControlActivity control = control("1", 20, 20, 40).get();
        // Closing the sink makes the sender's next write fail, and that failure sends the app back
        // to device selection.
        handpiece.close();
        assertTrue(AppDriver.await(() -> shadowOf(control).peekNextStartedActivity() != null, 3000));
        AppDriver.next(control, SelectDeviceActivity.class);
        assertEquals("Device has disconnected.", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // A second selection screen must not show the disconnect toast again.
        Robolectric.buildActivity(SelectDeviceActivity.class).setup();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A lost handpiece leaves the process alive, unlike leaving the app.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backStopsTheFramesAndKeepsTheLink() {
        ActivityController<ControlActivity> control = control("1", 20, 20, 40);
        // Back is sent as a down and up pair, the way the framework delivers it.
        control.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        control.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(control.get().isFinishing());
        // Pausing after back has finished the screen only stops the frames: the link stays
        // connected and the process lives.
        control.pause();
        assertFalse(DataSender.getInstance().needToSendData);
        assertEquals(DataSender.STATE_CONNECTED, DataSender.getConnected());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void leavingTheAppDisconnectsAndEndsTheProcess() {
        // Pausing without finishing, as when the user leaves the app, disconnects and kills the
        // process; contrast this with the back test above.
        control("1", 20, 20, 40).pause();
        assertEquals(DataSender.STATE_NO_CONNECTION, DataSender.getConnected());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
