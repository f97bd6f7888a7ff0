/*
 * Android screen that opens a TCP connection to a Wi-Fi shield, sends typed text to it and shows
 * each reply line. The connect button checks on a worker thread that Wi-Fi is on and joined to a
 * network whose SSID names an Arduino or Nucleo server, and connectSocket then opens the socket
 * and reader. A non-matching SSID shows a warning whose Ok button connects anyway. The send and
 * disconnect buttons each run on their own thread against the shared socket, out and br fields,
 * and post label and message updates back with runOnUiThread. onDestroy closes whatever socket is
 * open.
 */
package com.veltenor.shieldwifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class MainActivity extends AppCompatActivity {

    TextView messages;
    TextView connectionStatus;
    TextView input;
    Button disconnect;
    ImageButton sendButton;
    DataOutputStream out; // To be able to send messages to server
    /**
     * Shared by the connect, send and disconnect threads and by onDestroy; null until the first
     * successful connection and set back to null after a disconnect.
     */
    Socket socket;
    /**
     * Line reader over the current socket's input stream, rebuilt on each successful connection
     * and read by the send thread.
     */
    BufferedReader br;
    /**
     * The host comes from the shieldwifi.ip system property and falls back to the built-in default
     * when it is unset; SERVERPORT is the TCP port used with it.
     */
    private static final String IP = System.getProperty("shieldwifi.ip", "192.168.5.1"); //adress de la carte arduino Ethernet
    private static final int SERVERPORT = 4567;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // afterwards pick it up.
        setTheme(R.style.AppTheme);

        //Custom Bar in toolbar
        getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.bg_topbar));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbarmain);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connectionStatus = findViewById(R.id.connectionStatus);

        // Both managers are final locals so the anonymous click listener and its worker thread can
        // capture them.
        final ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        final WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        // Modify connect button's onClickListener
        Button connect = findViewById(R.id.connectButton);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if wifi is turned on, and if it is associated to an AP
                // (only arduino shield or nucleo shield are allowed)
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //checks wifi connection status
                        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        // Connecting goes ahead only when Wi-Fi is enabled and the Wi-Fi network
                        // reports connected; otherwise a toast is posted to the UI thread and the
                        // system Wi-Fi settings screen is opened.
                        if(wifiMgr.isWifiEnabled() && mWifi.isConnected()){
                            String ssid = wifiMgr.getConnectionInfo().getSSID();
                            Log.e("SSID", ssid.toLowerCase());
                            // The match is case-insensitive and substring-based: an SSID such as
                            // Arduino-Server-2 lowercases to contain arduino-server and connects.
                            // An SSID with neither marker gets the warning dialog, which has to be
                            // built on the UI thread.
                            if(ssid.toLowerCase().contains("arduino-server")){
                                // connectSocket starts its own thread, so this worker ends right
                                // after the call.
                                connectSocket();
                            }
                            else if(ssid.toLowerCase().contains("nucleo-server")){
                                connectSocket();
                            }
                            else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wrongWifiPopup();
                                    }
                                });
                            }
                        }
                        else{

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Connect to your wifi shield first", Toast.LENGTH_LONG).show();
                                }
                            });
                            Intent wifiSetting = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(wifiSetting);
                        }
                    }
                });
                t.start();
            }
        });

        //Modify disconnect button's onClickListener
        disconnect = findViewById(R.id.disconnectButton);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread disconnectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If no socket exists yet, socket.close() throws NullPointerException,
                        // which is caught and printed, so the label stays unchanged. Once socket
                        // is nulled, a later send fails with the connect-first message.
                        try {
                            // out only exists once a message has been sent
                            if (out != null) {
                                out.close();
                            }
                            socket.close();
                            socket = null;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectionStatus.setText("Disconnected");
                                    connectionStatus.setTextColor(getResources().getColor(R.color.grey));
                                }
                            });
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                });
                disconnectThread.start();
            }
        });

        input = findViewById(R.id.input);
        messages = findViewById(R.id.messages);
        sendButton = findViewById(R.id.sendButton);

        // Modify sendButton's onClickListener
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread sendMsgThread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        Log.e("Thread", "Lancé");


                        try {
                            // A fresh DataOutputStream wraps the socket on every send and replaces
                            // out. When socket is null this line throws NullPointerException,
                            // which reaches the second catch.
                            out = new DataOutputStream(socket.getOutputStream());
                            //msgEntered enclosed between ASCII control codes for start of text (STX) & end of text (ETX)
                            out.writeUTF("" + (char)2 + input.getText() + (char)3);
                            // writeUTF sends a two-byte length followed by the text, so input hi
                            // goes out as the bytes 00 04 02 68 69 03. The flush pushes them out
                            // before the thread waits for the reply.
                            out.flush();

                            // This call blocks the worker until the server sends a full line. A
                            // null result means the server closed the stream, and nothing is
                            // appended.
                            String msgReceived = br.readLine();

                            // Safely write text in MessageBox TextView
                            if (msgReceived != null) writeLine(msgReceived);

                        } catch(IOException e){
                            e.printStackTrace();
                            Snackbar.make(findViewById(R.id.constraintLayout), "Message not sent", Snackbar.LENGTH_LONG).show();
                        } catch(NullPointerException n){
                            Snackbar.make(findViewById(R.id.constraintLayout), "Please connect to the socket first", Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
                sendMsgThread.start();
            }
        });

    }

    /**
     * Appends one reply and a newline to the message view, posting the change to the UI thread
     * because the send worker calls this method.
     */
    private void writeLine(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.append(text + "\n");
            }
        });
    }

    /**
     * Opens a new connection on its own thread and returns at once. socket is assigned only if the
     * Socket constructor succeeds, so a failed attempt keeps any previous socket and reader. On
     * success br is rebuilt over the new input stream, and the old socket is closed only after the
     * swap.
     */
    private void connectSocket(){
        Log.e("connectSocket", "connectSocket");

        Thread connectSocket = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket old = socket;
                    socket = new Socket(IP, SERVERPORT);
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    if (old != null) old.close();


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectionStatus.setText("Connected");
                            connectionStatus.setTextColor(getResources().getColor(R.color.green));
                        }
                    });
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Snackbar.make(findViewById(R.id.constraintLayout), "Could not connect to the shield", Snackbar.LENGTH_LONG).show();
                }//try
            }//run
        });//thread
        connectSocket.start();
    }


    @Override
    protected void onDestroy() {
        // Only the socket is closed here; closing a Java socket also closes its input and output
        // streams, so out and br are closed along with it.
        super.onDestroy();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_screen_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The About item opens aboutActivity, and any other item falls through to the default
            // handling.
            case R.id.aboutButton:
                startAboutActivity();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Starts activity from Toolbar > About Button
    private void startAboutActivity(){
        Intent aboutIntent = new Intent(this, aboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * The dialog can't be dismissed with back or an outside tap, so the user has to press Ok. That
     * button still calls connectSocket even though the SSID did not match.
     */
    private void wrongWifiPopup(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle("Warning");
        builder.setMessage("Please make sure you are connected to your shield's wifi network and not another network.");
        // Set the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectSocket();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
