/*
 * Drives the screen's track context menu through ScreenHost to set a bundled track as the
 * ringtone, notification or alarm sound. It checks the MediaStore insert, the bytes written, the
 * default URI that RingtoneManager reports and the local broadcasts the flow sends. The open
 * helper grants storage, sets the write-settings app op and launches the screen. It then records
 * the action of every SET or ERROR broadcast in order. Other tests cover asking for the
 * write-settings screen first, refusing live streams and refusing ringtones without a phone, and a
 * track that cannot be read.
 */
package com.cyrevik.alminshawi;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.cyrevik.alminshawi.ScreenHost.choose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
	{
	/**
	 * These are the actions of the two local broadcasts listened for. The receiver keeps only the
	 * action, so the assertions compare these strings.
	 */
	private static final String SET = "com.cyrevik.alminshawi.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.cyrevik.alminshawi.SetRingtoneService.ERROR";

	private final ScreenHost host = new ScreenHost();
	private final List<String> broadcasts = new ArrayList<>();
	private Audio23590 activity;

	private void open(boolean canWriteSettings)
		{
		// Storage state, permission and the app op are set before the launch. The receiver is
		// registered only after it, so broadcasts sent during launch are not recorded.
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		allowWriteSettings(canWriteSettings);
		activity = host.launch(null);
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
			{
			@Override
			public void onReceive(Context context, Intent intent)
				{
				broadcasts.add(intent.getAction());
				}
			}, filter);
		}

	// the app op that the system's "modify system settings" screen switches
	private void allowWriteSettings(boolean allowed)
		{
		// The mode is set for this process's uid and the app's package, the pair the app op is
		// looked up by.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		}

	// MediaStore's n-th insert (Robolectric numbers them from 1) writes into the returned stream.
	private ByteArrayOutputStream acceptWrite(int insert)
		{
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// This is called before an entry is chosen, so the stream is in place when the insert
		// numbered insert is written.
		shadowOf(host.app.getContentResolver()).registerOutputStream(uri(insert), written);
		return written;
		}

	private static Uri uri(int insert)
		{
		// Insert 2, for example, gives the external audio content URI followed by /2.
		return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + insert);
		}

	@Test
	public void eachEntryAddsTheBundledTrackToMediaStoreAsTheDefault() throws Exception
		{
		open(true);
		byte[] track;
		// The expected bytes are read straight from the screen's own assets.
		try (InputStream input = activity.getAssets().open("surah_001.wav"))
			{
			track = input.readAllBytes();
			}
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		// Menu groups 1 to 3 are ringtone, notification and alarm, each chosen for track 0. Group
		// entry + 1 makes the (entry + 1)-th insert, so insert statement entry and URI number
		// entry + 1 line up. For example, entry 1 gives folder Notifications/, IS_NOTIFICATION
		// true and a default notification URI ending in /2.
		for (int entry = 0; entry < 3; entry++)
			{
			ByteArrayOutputStream written = acceptWrite(entry + 1);
			choose(activity, entry + 1, 0);
			// settle runs the started service and the main looper, so the insert, the write and
			// the broadcast all happen before the checks.
			host.settle();

			ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(entry).getContentValues();
			assertEquals("surah_001.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			assertEquals(folders[entry], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
			assertTrue(values.getAsBoolean(flags[entry]));
			assertArrayEquals(track, written.toByteArray());
			assertEquals(uri(entry + 1), RingtoneManager.getActualDefaultRingtoneUri(activity, types[entry]));
			}
		// Each entry sends one SET, and no ERROR is sent.
		assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
		}

	@Test
	public void withoutWriteSettingsTheSettingsScreenIsAskedForFirst()
		{
		// Without the app op, choosing notification (group 2) first shows a dialog. Its positive
		// button requests the system's manage-write-settings screen, and nothing is set yet.
		open(false);
		choose(activity, 2, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
		assertTrue(broadcasts.isEmpty());

		// The app op is granted while the screen waits, and the result comes back as
		// RESULT_CANCELED. The track is still set, so the outcome does not depend on the result
		// code.
		allowWriteSettings(true);
		acceptWrite(1);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		host.settle();

		assertEquals(uri(1), RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
		assertEquals(Arrays.asList(SET), broadcasts);
		}

	@Test
	public void liveStreamsAndRingtonesWithoutAPhoneAreRefused()
		{
		open(true);
		// Group 3 (alarm) on track 3 is refused at once, with a toast naming the alarm sound.
		choose(activity, 3, 3);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		// Without a phone, the first three menu groups are 6, 2 and 3, so ringtone (group 1) is
		// not among them. Choosing it anyway shows the no-phone toast.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onTrackContextMenu(menu, 0);
		List<Integer> groups = new ArrayList<>();
		for (int item = 0; item < menu.size(); item++)
			groups.add(menu.getItem(item).getGroupId());
		assertEquals(Arrays.asList(6, 2, 3), groups.subList(0, 3));

		choose(activity, 1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		host.settle();
		// Neither refusal starts the flow, so no broadcast arrives.
		assertTrue(broadcasts.isEmpty());
		}

	@Test
	public void aTrackThatCannotBeReadEndsInError() throws Exception
		{
		// The saved list holds one asset that does not exist. The flow sends only ERROR, and the
		// default notification URI stays unset.
		host.savePlaylist(new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", null));
		open(true);
		acceptWrite(1);
		choose(activity, 2, 0);
		host.settle();

		assertEquals(Arrays.asList(ERROR), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION));
		}
	}
