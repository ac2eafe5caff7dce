/*
 * Robolectric tests that launch CydaZaActivity from the package's launch intent and hand its
 * bindService the binder of a real BluetoothLeService, so screen and service exchange actual
 * messages. Helpers connect the service to a shadow device, send the screen to the background to
 * raise the foreground notification, and check a full teardown. The tests cover the title set from
 * discovery, showing and removing the notification, and ending both screen and service from the
 * close button or from a link lost while paused.
 */
package com.cydaza.k2safety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CydaZaActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothLeService service;
    private ActivityController<CydaZaActivity> screen;

    /** Launches the screen as the launcher would, with the real service handed to its bindService. */
    @Before
    public void launch() {
        // Other tests change these static flags, so each test starts from false.
        BluetoothLeService.connected = false;
        BluetoothLeService.paused = false;
        service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // This makes the screen's bindService receive this very service's binder, so the screen
        // and the assertions share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry names this activity before launching with it.
        assertEquals(CydaZaActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume; the idle that follows delivers the binding and the
        // messages the screen sends once connected.
        screen = Robolectric.buildActivity(CydaZaActivity.class, launcher).setup();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects the service to a device with the ffe0 service, as another part of the app would ask it. */
    private BluetoothGatt connectDevice() throws RemoteException {
        Message msg = Message.obtain(null, 50002);
        Bundle b = new Bundle();
        b.putString("BT_ADDRESS", BluetoothLeServiceTest.ADDRESS);
        msg.setData(b);
        // This message goes through a second binder and carries no replyTo;
        // discoveryResultBecomesTheTitle shows the discovery reply still reaches the screen.
        new Messenger(service.onBind(new Intent())).send(msg);
        idle();
        return BluetoothLeServiceTest.connectDevice(4);
    }

    private Notification pause() {
        // Stopping without finishing makes the screen send 50004, after which the service is
        // expected to be in the foreground with its notification.
        screen.pause().stop();
        idle();
        return shadowOf(service).getLastForegroundNotification();
    }

    private void assertTornDown(BluetoothGatt gatt) {
        // A full teardown means the screen is finishing, the GATT is closed, and the service has
        // stopped itself and left the foreground.
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startBindsTheServiceWhichRegistersAndInitialises() {
        assertTrue(shadowOf(app).hasReceiverForIntent(
                new Intent("com.cydaza.k2safety.bluetooth.le.ACTION_GATT_CONNECTED")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("ch_k2safety_cydaza"));
        assertNotNull(ReflectionHelpers.getField(service, "bluetoothAdapter"));
    }

    @Test
    public void discoveryResultBecomesTheTitle() throws RemoteException {
        connectDevice();
        assertEquals(app.getString(R.string.connected), screen.get().getTitle().toString());
    }

    @Test
    public void pauseShowsTheForegroundNotification() {
        Notification notification = pause();

        assertTrue(BluetoothLeService.paused);
        // The content view is applied to a real view so that its icon and texts are checked as
        // they would appear.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ch_k2safety_cydaza", notification.getChannelId());
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertNotNull(((ImageView) view.findViewById(R.id.iv_noti_icon)).getDrawable());
        assertEquals("Frostline 연결 중", ((TextView) view.findViewById(R.id.tv_noti_title)).getText().toString());
        assertEquals("온도를 조절 하시려면 누르세요.", ((TextView) view.findViewById(R.id.tv_noti_content)).getText().toString());
        assertEquals("닫기", ((TextView) view.findViewById(R.id.btn_noti_close)).getText().toString());
    }

    @Test
    public void resumeRemovesTheNotification() {
        pause();
        // Restarting sends 50005 from onStart, which clears paused and removes the notification.
        screen.restart().resume();
        idle();

        assertFalse(BluetoothLeService.paused);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void closeButtonEndsTheScreenAndTheService() throws RemoteException {
        BluetoothGatt gatt = connectDevice();
        Notification notification = pause();

        View view = notification.contentView.apply(app, new FrameLayout(app));
        // The close button's click fires its pending intent, which must end both the screen and
        // the service.
        view.findViewById(R.id.btn_noti_close).performClick();
        idle();

        assertTornDown(gatt);
    }

    @Test
    public void linkLostWhilePausedEndsTheScreenAndTheService() throws RemoteException {
        BluetoothGatt gatt = connectDevice();
        pause();

        // Unlike the 50006 disconnect, a link lost while paused tears down everything.
        shadowOf(gatt).notifyDisconnection(BluetoothLeServiceTest.ADDRESS);
        idle();

        assertTornDown(gatt);
    }

    @Test
    public void tapOpensTheScreen() throws PendingIntent.CanceledException {
        // Firing the notification's content intent must start CydaZaActivity.
        pause().contentIntent.send();
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CydaZaActivity.class.getName(), started.getComponent().getClassName());
    }
}
