/*
 * Drives MainActivity under Robolectric against ShieldServer, which is started once per class on a
 * loopback socket and echoes each sent text back as one line. Each test first sets the Wi-Fi state
 * through joinWifi, then starts the activity from its launcher intent and clicks its buttons.
 * Results are polled through waitFor, which sleeps and drains the main looper until a condition
 * holds or about five seconds pass. The tests cover the about menu, connecting on shield, foreign
 * and missing networks, sending, and sending without a socket.
 */
package com.veltenor.shieldwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

import stubs.ShieldServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startShield() {
        // Tests must never reach the real shield's address.
        assertEquals("127.0.0.1", System.getProperty("shieldwifi.ip"));
        // Runs the accept loop on its own thread because ShieldServer.main never returns; with no
        // arguments it binds the default port 4567.
        Thread shield = new Thread(() -> {
            try {
                ShieldServer.main(new String[0]);
            } catch (Exception e) {
                // Wrapping lets the lambda throw IOException; such a failure ends only this
                // thread, not the test run.
                throw new RuntimeException(e);
            }
        });
        // Daemon, so the endless accept loop does not keep the JVM alive after the tests finish.
        shield.setDaemon(true);
        shield.start();
    }

    private static void joinWifi(String ssid, boolean associated) {
        Application app = RuntimeEnvironment.getApplication();
        // Passing associated as false marks the Wi-Fi network DISCONNECTED while the SSID is still
        // reported.
        NetworkInfo.State state = associated ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // SSIDs are passed with their surrounding double quotes, in the form WifiInfo.getSSID
        // returns.
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    // Starts MainActivity as Android's launcher does, on a Wi-Fi network with the given SSID.
    private static MainActivity launch(String ssid, boolean associated) {
        joinWifi(ssid, associated);
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checking the resolved launch intent's class proves the manifest makes MainActivity the
        // launcher entry.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist before the test touches them.
        return Robolectric.buildActivity(MainActivity.class, start).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 passes of 20 ms, about five seconds; on timeout it returns quietly and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Draining the main looper runs callbacks posted to it, which is how UI updates reach
            // the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void expectStatus(MainActivity activity, String status, int color) throws InterruptedException {
        waitFor(() -> activity.connectionStatus.getText().toString().equals(status));
        assertEquals(status, activity.connectionStatus.getText().toString());
        // Compares resolved colour values, since the view holds the colour int, not the resource
        // id.
        assertEquals(activity.getResources().getColor(color), activity.connectionStatus.getCurrentTextColor());
    }

    @Test
    public void startShowsCustomBarContentAndAboutMenu() {
        MainActivity activity = launch("\"arduino-server\"", true);
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        // Freshly launched on the shield's network, the status still reads Disconnected until
        // Connect is clicked.
        assertEquals("Disconnected", activity.connectionStatus.getText().toString());
        RoboMenu menu = new RoboMenu(activity);
        // Inflating into a RoboMenu lets the test look up the About item by its id.
        activity.onCreateOptionsMenu(menu);
        assertEquals("About", menu.findItem(R.id.aboutButton).getTitle().toString());
    }

    @Test
    public void aboutMenuOpensAboutScreen() {
        MainActivity activity = launch("\"arduino-server\"", true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.aboutButton));
        // The started intent is only recorded, so it is read here to check its target class.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(aboutActivity.class.getName(), about.getComponent().getClassName());
        // A non-null match means aboutActivity is declared in the manifest, so the intent would
        // actually open it.
        assertNotNull(activity.getPackageManager().resolveActivity(about, 0));
        aboutActivity screen = Robolectric.buildActivity(aboutActivity.class, about).setup().get();
        // The content frame's first child is the about layout root; its second child is expected
        // to hold the about text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.about_text), ((TextView) layout.getChildAt(1)).getText().toString());
    }

    @Test
    public void connectsOnShieldWifiInAnyCaseAndDisconnects() throws InterruptedException {
        // Mixed-case ARDUINO and a Nucleo name must both count as the shield's network, unlike
        // HomeNetwork in the next test.
        for (String ssid : new String[] {"\"My-ARDUINO-Server\"", "\"Nucleo-Server\""}) {
            MainActivity activity = launch(ssid, true);
            activity.findViewById(R.id.connectButton).performClick();
            expectStatus(activity, "Connected", R.color.green);
            activity.findViewById(R.id.disconnectButton).performClick();
            expectStatus(activity, "Disconnected", R.color.grey);
        }
    }

    @Test
    public void otherNetworkWarnsAndOkConnects() throws InterruptedException {
        MainActivity activity = launch("\"HomeNetwork\"", true);
        activity.findViewById(R.id.connectButton).performClick();
        // The warning dialog may appear after the click returns, so it is polled for before being
        // read.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        // Pressing OK accepts the foreign network and must still connect to the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        expectStatus(activity, "Connected", R.color.green);
    }

    @Test
    public void withWifiOffOrNotAssociatedAsksToJoinTheShieldThenConnects() throws InterruptedException {
        // Wi-Fi off while associated, then Wi-Fi on but not associated
        for (boolean wifiOn : new boolean[] {false, true}) {
            // First pass: associated but Wi-Fi disabled; second pass: Wi-Fi enabled but not
            // associated.
            MainActivity activity = launch("\"arduino-server\"", !wifiOn);
            RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(wifiOn);
            // Clearing toasts keeps the first pass's toast from satisfying the second pass's wait.
            ShadowToast.reset();
            activity.findViewById(R.id.connectButton).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Connect to your wifi shield first", ShadowToast.getTextOfLatestToast());
            // Besides the toast, the click must open the system Wi-Fi settings screen.
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            // back from the settings on the shield's network, connect works
            joinWifi("\"arduino-server\"", true);
            RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(true);
            activity.findViewById(R.id.connectButton).performClick();
            expectStatus(activity, "Connected", R.color.green);
        }
    }

    @Test
    public void sendShowsEachReplyOnItsOwnLine() throws InterruptedException {
        MainActivity activity = launch("\"arduino-server\"", true);
        activity.findViewById(R.id.connectButton).performClick();
        expectStatus(activity, "Connected", R.color.green);
        for (String message : new String[] {"hello", "shield 2"}) {
            // The expected log is the current text plus the message and one newline, the line
            // ShieldServer echoes; from an empty log, hello gives "hello\n", then shield 2 gives
            // "hello\nshield 2\n".
            String expected = activity.messages.getText() + message + "\n";
            activity.input.setText(message);
            activity.findViewById(R.id.sendButton).performClick();
            waitFor(() -> activity.messages.getText().toString().equals(expected));
            assertEquals(expected, activity.messages.getText().toString());
        }
    }

    @Test
    public void withoutSocketSendAsksToConnectAndDisconnectKeepsStatus() throws InterruptedException {
        MainActivity activity = launch("\"arduino-server\"", true);
        // Disconnecting before any connection must be harmless and leave the status unchanged.
        activity.findViewById(R.id.disconnectButton).performClick();
        activity.findViewById(R.id.sendButton).performClick();
        // The snackbar text is found by the design library's id and waited for, since the snackbar
        // may be added after the click returns.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Please connect to the socket first",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals("Disconnected", activity.connectionStatus.getText().toString());
    }
}
