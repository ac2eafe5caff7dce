/*
 * Binds BluetoothLeService when created and talks to it only through Messenger messages. Each
 * message carries this screen's own messenger as replyTo, so the service's answers arrive on the
 * main looper. Once bound, the screen sends 10002 and then 10001. Starting sends 50005, and
 * stopping sends 50004 unless the screen is finishing. Replies either set the title from a string
 * id or finish the screen, and the binding lasts until onDestroy.
 */
package com.cydaza.k2safety;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The app's screen. It binds BluetoothLeService and is the client that the service replies to.
 */
public class CydaZaActivity extends Activity {

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendToService silently
     * drops every message while it is null.
     */
    private Messenger serviceMessenger = null;

    /**
     * 20006 brings the string id of the discovery result as decimal text, which becomes the title.
     * 20002 means the service is ending, so the screen finishes too.
     */
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
                case 20006:
                    setTitle(Integer.parseInt(msg.getData().getString("DISCOVERD_RESULT")));
                    break;
                case 20002:
                    finish();
                    break;
            }
        }
    });

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            // These are sent here, right after the binder arrives, because any earlier
            // sendToService call is dropped; 10002 always goes before 10001.
            sendToService(10002);
            sendToService(10001);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sendToService(50005);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A finishing screen skips 50004; the tests tie this stop message to the service's paused
        // state and its foreground notification.
        if ( !isFinishing() ) {
            sendToService(50004);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    /**
     * Does nothing until the service is bound.
     */
    private void sendToService(int what) {
        if ( serviceMessenger == null ) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.replyTo = messenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
