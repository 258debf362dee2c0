/*
 * Test helpers that walk the app through Robolectric as a user would. reset clears DataSender's
 * static state and turns the shadow adapter back on. start and next build each activity from the
 * intent the previous one started, and announce fakes a discovery broadcast. connect chains these
 * into a tap on a found handpiece that ends on a connected Menu, after which handpiece and frame
 * read back the bytes the app writes, twelve at a time. Every test must call reset before connect
 * so no earlier sender or connection leaks in.
 */
package com.selnodex.p5xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import java.io.InputStream;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user would, with Robolectric's Bluetooth shadows as phone and handpiece. */
final class AppDriver {
    private AppDriver() {}

    /** DataSender keeps process-wide statics, which Robolectric keeps between tests. */
    static void reset() {
        // The running sender is cancelled before the instance is dropped, so frames from an
        // earlier test cannot reach a later test's socket.
        DataSender.getInstance().cancel();
        ReflectionHelpers.setStaticField(DataSender.class, "instance", null);
        DataSender.isRuning = false;
        DataSender.deviceDisconnected = false;
        DataSender.currentContext = null;
        DataSender.setConnected(DataSender.STATE_NO_CONNECTION);
        // One test switches the adapter off to force a failed connection; turning it back on here
        // keeps that from breaking the next test's scan and connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Builds the activity that {@code from} started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second call on the same activity
        // returns the one started after it; callers that only want to check must peek instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app at its launcher activity, which sends it to device selection. */
    static SelectDeviceActivity start() {
        return next(Robolectric.buildActivity(Menu.class).setup().get(), SelectDeviceActivity.class);
    }

    static void announce(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper runs the discovery receiver before this returns, so the list can
        // be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ListView deviceList(SelectDeviceActivity activity) {
        return activity.findViewById(R.id.deviceListView);
    }

    /** Idles the main looper until the condition holds or the time runs out. */
    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Real sleeps are needed because the connection and the sender finish asynchronously; each
        // round idles the main looper so work they post to it runs. A timeout returns false so
        // that the caller's assertion reports it.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** From the launcher to a connected Menu, through a found handpiece and a tap on it. */
    static Menu connect() throws Exception {
        SelectDeviceActivity select = start();
        announce("00:11:22:33:44:55", "P5XS 01");
        shadowOf(deviceList(select)).performItemClick(0);
        // Both must hold: the state changes when the socket connects, and the Menu intent follows
        // it; peek leaves that intent in place for next to consume.
        assertTrue(await(() -> DataSender.getConnected() == DataSender.STATE_CONNECTED
                && shadowOf(select).peekNextStartedActivity() != null, 3000));
        return next(select, Menu.class);
    }

    /** What the app writes to the handpiece socket. */
    static InputStream handpiece() {
        // The socket is private to DataSender, so it is read by reflection; its output stream sink
        // yields everything the app has written, in order.
        BluetoothSocket socket = ReflectionHelpers.getField(DataSender.getInstance(), "socket");
        return shadowOf(socket).getOutputStreamSink();
    }

    static int[] frame(InputStream sink) throws Exception {
        // Waits up to 3 s for a whole 12-byte frame and reads exactly 12, so successive calls stay
        // aligned on frame boundaries; a shortfall fails the test instead of returning a partial
        // frame.
        long end = System.currentTimeMillis() + 3000;
        while (sink.available() < 12 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("no frame came", sink.available() >= 12);
        int[] frame = new int[12];
        for (int i = 0; i < 12; i++) frame[i] = sink.read();
        return frame;
    }
}
