/*
 * Tests of the route from launch to a connected handpiece. While nothing is connected, Menu
 * forwards to SelectDeviceActivity. That screen scans, lists only P5XS handpieces from discovery
 * broadcasts, and on a tap opens an RFCOMM link and starts Menu. Each test resets DataSender
 * first, because the connection state decides whether Menu forwards or stays.
 */
package com.selnodex.p5xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.widget.ListAdapter;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, finding P5XS handpieces and connecting to one. */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceActivityTest {

    @Before
    public void setUp() throws Exception {
        // Without this, a connection left by an earlier test would make Menu stay instead of
        // forwarding.
        AppDriver.reset();
    }

    @Test
    public void startWithoutConnectionOpensDeviceSelectionAndKeepsTheProcess() {
        ActivityController<Menu> menu = Robolectric.buildActivity(Menu.class).setup();
        Intent next = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
        // Pausing while unconnected must neither kill the process nor change the connection state.
        menu.pause();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(DataSender.STATE_NO_CONNECTION, DataSender.getConnected());
    }

    @Test
    public void listsEachP5xsHandpieceOnceAndNoOtherDevice() {
        SelectDeviceActivity select = AppDriver.start();
        TextView title = select.findViewById(R.id.title);
        assertEquals(select.getString(R.string.scanning), title.getText().toString());
        // The screen starts discovery itself, and its title shows the scanning text until
        // discovery finishes.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // These four broadcasts yield one row: the headset and the unnamed device are not P5XS,
        // and the repeat of the first handpiece adds nothing.
        AppDriver.announce("00:11:22:33:44:55", "P5XS 01");
        AppDriver.announce("00:11:22:33:44:66", "Headset");
        AppDriver.announce("00:11:22:33:44:77", null);
        AppDriver.announce("00:11:22:33:44:55", "P5XS 01");
        ListAdapter list = AppDriver.deviceList(select).getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("P5XS 01", list.getItem(0));

        // The finished broadcast switches the title to the select prompt and leaves the list as it
        // is.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(select.getString(R.string.select_device), title.getText().toString());

        // Refresh empties the same adapter and scans again, so a device found earlier appears only
        // when it is announced anew.
        select.findViewById(R.id.refreshButton).performClick();
        assertEquals(0, list.getCount());
        assertEquals(select.getString(R.string.scanning), title.getText().toString());
        AppDriver.announce("00:11:22:33:44:55", "P5XS 01");
        assertEquals(1, list.getCount());
    }

    @Test
    public void tappingAHandpieceConnectsOverInsecureSerialPortAndOpensMenu() throws Exception {
        Menu menu = AppDriver.connect();
        // Both the progress dialog and the toast use the device name from discovery.
        assertEquals("Connecting to device P5XS 01", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(ShadowToast.showedToast("Connected to P5XS 01"));
        BluetoothSocket socket = ReflectionHelpers.getField(DataSender.getInstance(), "socket");
        assertEquals(BluetoothSocket.TYPE_RFCOMM, socket.getConnectionType());
        // mAuth false means an insecure socket; the UUID is the standard Serial Port Profile UUID.
        assertFalse(ReflectionHelpers.<Boolean>getField(socket, "mAuth"));
        assertEquals(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB"),
                ReflectionHelpers.getField(socket, "mUuid"));
        // Connected now, the menu stays.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aFailedConnectionShowsTheFailureToastAndStays() throws Exception {
        SelectDeviceActivity select = AppDriver.start();
        AppDriver.announce("00:11:22:33:44:55", "P5XS 01");
        // With the adapter off, the connect attempt fails; the long wait allows for a failure that
        // is reported only by the toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(AppDriver.deviceList(select)).performItemClick(0);
        assertTrue(AppDriver.await(() -> ShadowToast.shownToastCount() > 0, 15000));
        assertEquals("Connection FAILED : , please try again later...", ShadowToast.getTextOfLatestToast());
        // On failure no activity is started, and the found handpiece stays listed for another try.
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals(1, AppDriver.deviceList(select).getAdapter().getCount());
    }
}
