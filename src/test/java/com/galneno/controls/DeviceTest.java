package com.galneno.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.galneno.controls.receivers.AdminReceiver;
import com.galneno.controls.statics.GPS;
import com.galneno.controls.statics.Kiosk;
import com.galneno.controls.statics.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Device owner, kiosk mode, location and sound helpers, run against Robolectric shadows of the
 * system services.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName admin = new ComponentName(app, AdminReceiver.class);

    @Test
    public void kioskAsDeviceOwnerSetsHomeAndLocksTask() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Before the app owns the device, both kiosk steps refuse and return false.
        assertFalse(Kiosk.PrepareKioskMode(activity));
        assertFalse(Kiosk.EnableKioskMode(activity));

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        AdminReceiver.SetHomeActivityClass(Activity.class);
        // Sending the enabled broadcast by hand stands in for the system call; the receiver is
        // expected to register the class given just above as the persistent preferred home
        // activity.
        new AdminReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        List<ComponentName> homes = new ArrayList<>();
        // Fills the second list with the preferred activities registered for this package; the
        // first list takes the intent filters, which are not checked.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), homes, app.getPackageName());
        assertEquals(new ComponentName(app, Activity.class), homes.get(0));

        assertTrue(Kiosk.PrepareKioskMode(activity));
        assertTrue(Kiosk.EnableKioskMode(activity));
        assertTrue(shadowOf(activity).isLockTask());
        // Disabling must leave lock task, so both the true return and the shadow state are
        // checked.
        assertTrue(Kiosk.DisableKioskMode(activity));
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void kioskHomeNeedsAnAdminThatOwnsTheDevice() {
        // Two refusals in order: first with no active admin, then with an admin that is not the
        // device owner.
        assertFalse(Kiosk.SetHomeActivity(Activity.class));
        // The toast is posted to the main looper, so it is only readable after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This app is not a device admin!", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertFalse(Kiosk.SetHomeActivity(Activity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This app is not the device owner!", ShadowToast.getTextOfLatestToast());
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsCallbackGetsTheNextLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Object> got = new ArrayList<>();
        // With no last known location the callback must not run at once; it runs on the first
        // update, after the looper is idled.
        GPS.GetDevicePosition(app, msg -> got.add(msg.obj));
        assertTrue(got.isEmpty());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(32.08, 34.78));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(32.08, ((Location) got.get(got.size() - 1)).getLatitude(), 0);
    }

    @Test
    public void gpsLastKnownAndAllProvidersAndDistance() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        List<Object> got = new ArrayList<>();
        // The trailing true is the all-providers form; the two zeros are passed through as given.
        GPS.GetDevicePosition(app, msg -> got.add(msg.obj), 0, 0, true);
        assertTrue(got.isEmpty());
        shadowOf(manager).simulateLocation(at(1, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((Location) got.get(got.size() - 1)).getLongitude(), 0);
        got.clear();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(3, 4));
        // A last known GPS location is reported synchronously, with no idle needed.
        GPS.GetDevicePosition(app, msg -> got.add(msg.obj));
        assertEquals(3, ((Location) got.get(0)).getLatitude(), 0);
        // One degree of longitude on the equator: 2π × 6371 km / 360 ≈ 111 195 m. The 100 m
        // tolerance allows a slightly different earth radius.
        assertEquals(111195, GPS.GetDistance(0, 0, 0, 1), 100);

        got.clear();
        List<String> providers = manager.getAllProviders();
        // Every provider's last fix is cleared so that only the last provider in the list has one.
        for (String provider : providers) shadowOf(manager).setLastKnownLocation(provider, null);
        shadowOf(manager).setLastKnownLocation(providers.get(providers.size() - 1), at(5, 6));
        GPS.GetDevicePosition(app, msg -> got.add(msg.obj), 0, 0, true);
        shadowOf(manager).simulateLocation(at(7, 8));
        shadowOf(Looper.getMainLooper()).idle();
        // A single report: the stored fix from the last provider (latitude 5), and not the later
        // simulated fix (latitude 7).
        assertEquals(1, got.size());
        assertEquals(5, ((Location) got.get(0)).getLatitude(), 0);
    }

    @Test
    public void soundsPlayOnAGivenPlayerAndFadeFromSilence() {
        File file = new File(app.getFilesDir(), "sound.ogg");
        // Resource id 1 here must match the id passed to PlaySoundResource below.
        DataSource resource = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/1"));
        DataSource sound = DataSource.toDataSource(app, Uri.fromFile(file));
        // The shadow player only prepares sources it knows: each gets 1000 ms of length and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(resource, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mp = new MediaPlayer();
        // EMULATE makes the shadow follow real player state rules, so reusing an already playing
        // player for a second sound is exercised as on a device.
        shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Media.PlaySoundResource(1, mp);
        assertTrue(mp.isPlaying());
        Media.PlaySoundFile(file, mp);
        assertTrue(mp.isPlaying());
        // The player now holds the file, not the resource.
        assertEquals(sound, shadowOf(mp).getDataSource());

        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A 300 ms fade starts at volume 0 and has reached 1 after 500 ms of looper time.
        Media.FadeInAudio(mp, 300);
        assertEquals(0, shadowOf(mp).getLeftVolume(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(mp).getLeftVolume(), 0);
    }
}
