/*
 * Tests the activity, widgets, settings and service on Robolectric using Launcher's helpers. Each
 * test prepares the "data" or default preferences, launches, and drives services, sensors, alarms
 * and menu items by hand. Expected times come from calling adhan directly with Mecca's coordinates
 * and today's date, so they match the service only while it computes the same way. store sets
 * firstRun to false so launches skip the welcome; tests that store nothing see the first-run
 * dialog and its service starts.
 */
package com.branevio;

import static com.branevio.Launcher.app;
import static com.branevio.Launcher.fix;
import static com.branevio.Launcher.launch;
import static com.branevio.Launcher.runServices;
import static com.branevio.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class SimpleSalatTest {

	/**
	 * This uses the same pattern and locale as the service's labels, in the default time zone, so
	 * equal Dates give equal strings.
	 */
	static final SimpleDateFormat LABEL = new SimpleDateFormat( "h:mm a", Locale.US );

	// Today's times at Mecca as adhan gives them, as labels.
	static PrayerTimes adhan( CalculationMethod method, Madhab madhab ) {
		CalculationParameters params = method.getParameters();
		params.madhab = madhab;
		// The coordinates are floats because the service reads its stored coordinates back as
		// floats, so both sides compute from identical values.
		return new PrayerTimes( new Coordinates( 21.4225f, 39.8262f ),
				DateComponents.from( new Date() ), params );
	}

	static SharedPreferences data() {
		return app().getSharedPreferences( "data", 0 );
	}

	// Mecca kept from an earlier fix, and a start of the service such as Pref's.
	static void computeAtMecca() {
		// Storing latitude is what lets onStartCommand compute. The intent has no operation, so no
		// fix is asked for.
		data().edit().putFloat( "latitude", 21.4225f ).putFloat( "longitude", 39.8262f ).commit();
		app().startService( new Intent( app(), SimpleSalatService.class ) );
		runServices();
	}

	static void setting( String key, String value ) {
		PreferenceManager.getDefaultSharedPreferences( app() ).edit().putString( key, value ).commit();
	}

	static String dialog() {
		return shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
	}

	/**
	 * Arguments alternate key and value; for example, store("Fajr", "5:01 AM") puts one string. An
	 * odd count makes pairs[i + 1] throw.
	 */
	static void store( String... pairs ) {
		SharedPreferences.Editor data = data().edit();
		for ( int i = 0; i < pairs.length; i += 2 )
			data.putString( pairs[i], pairs[i + 1] );
		data.putBoolean( "firstRun", false ).commit();
	}

	@Test
	public void showsStoredTimesPlaceAndDateOnResume() {
		store( "Fajr", "5:01 AM", "Isha", "8:02 PM", "location", "Mecca, Makkah", "hijridate",
				"7 Rajab 1448" );
		SimpleSalat activity = launch( true );
		assertEquals( "5:01 AM", text( activity, R.id.lblfajrtime ) );
		assertEquals( "8:02 PM", text( activity, R.id.lblishatime ) );
		// Asr was not stored, so its label shows the placeholder N\A.
		assertEquals( "N\\A", text( activity, R.id.lblasrtime ) );
		assertEquals( "Mecca, Makkah", text( activity, R.id.GpsLoc ) );
		assertEquals( "7 Rajab 1448", activity.getSupportActionBar().getSubtitle() );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
		// The ad loads on the UI thread: no thread of SimpleSalat's is left running.
		for ( Thread thread : Thread.getAllStackTraces().keySet() )
			assertFalse( thread.getClass().getName().startsWith( "com.branevio.SimpleSalat$" ) );
	}

	@Test
	public void warnsWhenNetworkLocationIsOff() {
		launch( false );
		assertTrue( dialog().startsWith( "Please enable \"Use Wireless networks\"" ) );
		// firstRun is still unset or true, so the welcome stays for a later launch.
		assertTrue( data().getBoolean( "firstRun", true ) );
	}

	@Test
	public void welcomesOnFirstRunAndStartsTheServiceForIt() {
		launch( true );
		assertTrue( dialog().contains( "Calculation Method - ISNA" ) );
		// The starts are read oldest first: one with no operation, then the "firstRun" one.
		assertNull( shadowOf( app() ).getNextStartedService().getStringExtra( "operation" ) );
		assertEquals( "firstRun",
				shadowOf( app() ).getNextStartedService().getStringExtra( "operation" ) );
		assertFalse( data().getBoolean( "firstRun", true ) );
	}

	@Test
	public void menuItems() {
		store();
		SimpleSalat activity = launch( true );
		// Clears the starts from launch, so the next start read is the refresh's.
		shadowOf( app() ).clearStartedServices();
		shadowOf( activity ).clickMenuItem( R.id.refresh_menu );
		assertEquals( "Updating location", ShadowToast.getTextOfLatestToast() );
		assertEquals( "refreshLocation",
				shadowOf( app() ).getNextStartedService().getStringExtra( "operation" ) );

		shadowOf( activity ).clickMenuItem( R.id.settings_menu );
		assertEquals( Pref.class.getName(),
				shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );

		// links and uris are parallel arrays, matched by index.
		int[] links = { R.id.rate_menu, R.id.upgrade_menu, R.id.moreapps_menu };
		String[] uris = { "market://details?id=com.branevio",
				"market://details?id=com.simplesalat2pro", "market://search?q=pub:SimpleSalat" };
		for ( int i = 0; i < links.length; i++ ) {
			shadowOf( activity ).clickMenuItem( links[i] );
			Intent view = shadowOf( activity ).getNextStartedActivity();
			assertEquals( Intent.ACTION_VIEW, view.getAction() );
			assertEquals( uris[i], view.getDataString() );
		}
	}

	@Test
	public void asksForCalibrationOnlyWhenAccuracyIsLow() {
		store();
		SimpleSalat activity = launch( true );
		// The sensor passed is null; only the accuracy decides. MEDIUM gives no dialog, and
		// UNRELIABLE gives the calibration one.
		activity.onAccuracyChanged( null, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
		activity.onAccuracyChanged( null, SensorManager.SENSOR_STATUS_UNRELIABLE );
		assertEquals( "Please calibrate compass!", dialog() );
	}

	@Test
	public void tappedCompassTurnsWithTheSensors() {
		store();
		SimpleSalat activity = launch( true );
		SensorManager sensors = (SensorManager) app().getSystemService( Context.SENSOR_SERVICE );
		Sensor accelerometer = sensors.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		Sensor magnetic = sensors.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
		// Tapping the compass registers the activity as a listener for both sensors.
		activity.findViewById( R.id.comp ).performClick();
		assertTrue( shadowOf( sensors ).hasListener( activity, accelerometer ) );
		assertTrue( shadowOf( sensors ).hasListener( activity, magnetic ) );

		// Lying flat with its top to the north-east, the screen turned 0, 90, 180 and 270 degrees.
		double[] headings = { 45, 135, -135, -45 };
		// With gravity on z the device lies flat. The field's horizontal part (-20, 20) leans up
		// and to the left, so north is 45 degrees left of the top and the heading is 45. Each
		// quarter turn of the screen adds 90, with 225 read as -135. direction is package-private
		// so the test can read it, within 1 degree.
		for ( int rotation = 0; rotation < 4; rotation++ ) {
			shadowOf( ShadowDisplay.getDefaultDisplay() ).setRotation( rotation );
			shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder
					.newBuilder( accelerometer, new float[] { 0, 0, 9.81f } ).build() );
			shadowOf( sensors ).sendSensorEventToListeners( SensorEventBuilder
					.newBuilder( magnetic, new float[] { -20, 20, -40 } ).build() );
			assertEquals( headings[rotation],
					( (Compass) activity.findViewById( R.id.comp ) ).direction, 1 );
		}
	}

	@Test
	public void widgetsShowStoredTimesAndOpenTheApp() {
		store( "Fajr", "5:01 AM", "Maghrib", "6:03 PM" );
		AppWidgetManager widgets = AppWidgetManager.getInstance( app() );
		int[] layouts = { R.layout.prayer_row, R.layout.prayer_table };
		Class<?>[] providers = { SimpleSalatPrayerRowWidget.class,
				SimpleSalatPrayerTableWidget.class };
		for ( int i = 0; i < layouts.length; i++ ) {
			// createWidget binds a widget of that provider and layout; its view then holds the
			// text the provider set.
			int id = shadowOf( widgets ).createWidget( (Class) providers[i], layouts[i] );
			View view = shadowOf( widgets ).getViewFor( id );
			assertEquals( "5:01 AM", ( (TextView) view
					.findViewById( R.id.lblfajrvalue ) ).getText() );
			assertEquals( "6:03 PM", ( (TextView) view
					.findViewById( R.id.lblmaghribvalue ) ).getText() );
			assertEquals( "N\\A", ( (TextView) view
					.findViewById( R.id.lblzuhrvalue ) ).getText() );
			// The click sends the widget's pending intent, and idling delivers it, which must
			// start SimpleSalat.
			view.findViewById( R.id.widgetTable ).performClick();
			shadowOf( Looper.getMainLooper() ).idle();
			assertEquals( SimpleSalat.class.getName(), shadowOf( app() )
					.getNextStartedActivity().getComponent().getClassName() );
		}
	}


	@Test
	public void fixGivesAdhansTimesStoredBroadcastAndShown() {
		// Nothing is stored, so the first-run starts are queued; running them makes the service
		// request the fix that fix() delivers.
		SimpleSalat activity = launch( true );
		runServices();
		fix( 21.4225, 39.8262 );
		PrayerTimes times = adhan( CalculationMethod.NORTH_AMERICA, Madhab.HANAFI );
		assertEquals( LABEL.format( times.fajr ), text( activity, R.id.lblfajrtime ) );
		assertEquals( LABEL.format( times.sunrise ), text( activity, R.id.lblsunrisetime ) );
		assertEquals( LABEL.format( times.dhuhr ), text( activity, R.id.lblzuhrtime ) );
		assertEquals( LABEL.format( times.asr ), text( activity, R.id.lblasrtime ) );
		assertEquals( LABEL.format( times.maghrib ), text( activity, R.id.lblmaghribtime ) );
		assertEquals( LABEL.format( times.isha ), text( activity, R.id.lblishatime ) );
		// The expected text is the coordinate fallback, which requires the geocoder to give no
		// address here.
		assertEquals( "21.4225, 39.8262", text( activity, R.id.GpsLoc ) );
		String date = activity.getSupportActionBar().getSubtitle().toString();
		// The date changes daily, so only its shape is checked: a day, a month word and a year
		// 14xx.
		assertTrue( date, date.matches( "\\d{1,2} \\S.* 14\\d\\d" ) );
		assertEquals( date, data().getString( "hijridate", null ) );
	}

	@Test
	public void alarmNotifiesAndTheTapShowsTheDialog() throws Exception {
		computeAtMecca();
		AlarmManager alarms = app().getSystemService( AlarmManager.class );
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf( alarms ).peekNextScheduledAlarm();
		// The alarm's PendingIntent keeps the service intent, whose info names the prayer and its
		// time.
		String info = shadowOf( alarm.operation ).getSavedIntent().getStringExtra( "info" );
		assertTrue( info, info.matches( "(Fajr|Zuhr|Asr|Maghrib|Isha) .*" ) );
		// info ends with the trigger time in label form, which ties the text to the alarm.
		assertTrue( info.endsWith( LABEL.format( new Date( alarm.triggerAtTime ) ) ) );
		assertTrue( alarm.triggerAtTime > System.currentTimeMillis() );

		shadowOf( alarms ).fireAlarm( alarm );
		runServices();
		Notification shown = shadowOf( app().getSystemService( NotificationManager.class ) )
				.getAllNotifications().get( 0 );
		assertEquals( info, shown.extras.getString( Notification.EXTRA_TEXT ) );
		// The "prayer" start recomputed and so set the next alarm.
		assertTrue( shadowOf( alarms ).getNextScheduledAlarm() != null );

		shown.contentIntent.send();
		// send starts the activity intent. A fresh launch receives it through onNewIntent, and the
		// dialog joins the date and info with a blank line.
		launch( true ).onNewIntent( shadowOf( app() ).getNextStartedActivity() );
		assertEquals( data().getString( "hijridate", null ) + "\n\n" + info, dialog() );
	}

	@Test
	public void adhanPlaysThroughTheSharedPlayer() {
		setting( "notification", "Adhan" );
		// Registers a 60-second clip for the alarm sound's URI, so the shadow player can prepare
		// and play it.
		ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( app(),
				RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM ) ),
				new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
		Intent prayer = new Intent( app(), SimpleSalatService.class );
		prayer.putExtra( "operation", "prayer" );
		// No latitude is stored, so this start runs notifyPrayer but not compute.
		app().startService( prayer );
		runServices();
		MediaPlayer first = SimpleSalatApplication.mediaPlayer;
		assertTrue( first.isPlaying() );
		app().startService( prayer );
		runServices();
		assertTrue( SimpleSalatApplication.mediaPlayer.isPlaying() );
		// The second prayer released the first player, now in END, while a new one plays.
		assertEquals( ShadowMediaPlayer.State.END, shadowOf( first ).getState() );
	}

	@Test
	public void madhabDecidesAsr() {
		setting( "madhab", "SHAFI" );
		computeAtMecca();
		assertEquals( LABEL.format( adhan( CalculationMethod.NORTH_AMERICA, Madhab.SHAFI ).asr ),
				data().getString( "Asr", null ) );
	}

	@Test
	public void methodChosenInPrefChangesTheStoredFajr() {
		computeAtMecca();
		Pref pref = Robolectric.buildActivity( Pref.class ).setup().get();
		( (ListPreference) pref.findPreference( "method" ) ).setValue( "EGYPTIAN" );
		// setValue persisted "EGYPTIAN", which fired Pref's listener and queued a plain start.
		// Running it recomputes the stored labels with that method.
		runServices();
		assertEquals( LABEL.format( adhan( CalculationMethod.EGYPTIAN, Madhab.HANAFI ).fajr ),
				data().getString( "Fajr", null ) );
	}
}
