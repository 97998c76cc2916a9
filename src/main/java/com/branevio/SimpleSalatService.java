/*
 * Runs as a started, unbound service driven by the intent's "operation" extra. A location request
 * leads to onLocationChanged, which keeps the coordinates and a place name in "data" and then
 * calls compute; other starts call compute directly. compute reads the method and madhab from the
 * default preferences, stores the labels with the Hijri date, broadcasts them and sets one
 * RTC_WAKEUP alarm back to this service. That alarm's "prayer" start runs notifyPrayer and then
 * compute, so each alarm sets the next.
 */
package com.branevio;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Computes the day's prayer times at the kept place, stores them in the "data" preferences,
// broadcasts them to SimpleSalat and wakes itself at the next prayer to notify of it.
public class SimpleSalatService extends Service implements LocationListener {

	// The "data" keys of the six times, in DayPrayers' order.
	private static final String[] KEYS = { "Fajr", "Shuruq", "Zuhr", "Asr", "Maghrib", "Isha" };

	/**
	 * data holds the fix, the place name and the computed labels; settings holds the choices made
	 * in Pref. Both are set in onCreate, which runs before any onStartCommand.
	 */
	private SharedPreferences data;
	private SharedPreferences settings;

	@Override
	public void onCreate() {
		super.onCreate();
		data = getSharedPreferences( "data", MODE_PRIVATE );
		settings = PreferenceManager.getDefaultSharedPreferences( this );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	// "firstRun" and "refreshLocation" take a fresh fix first; "prayer" is the alarm of a prayer.
	// Any start computes from the kept place, once there is one.
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A missing extra gives null, which matches none of the names below, so such a start (for
		// example, Pref's) only recomputes.
		String operation = intent.getStringExtra( "operation" );
		if ( "firstRun".equals( operation ) || "refreshLocation".equals( operation ) ) {
			LocationManager lm = (LocationManager) getSystemService( LOCATION_SERVICE );
			// With a null Looper the fix is delivered on the calling thread, here the main one.
			// This start returns without computing, because onLocationChanged will compute.
			lm.requestSingleUpdate( LocationManager.NETWORK_PROVIDER, this, null );
			return START_NOT_STICKY;
		}
		if ( "prayer".equals( operation ) )
			notifyPrayer( intent.getStringExtra( "info" ) );
		// Before the first fix no coordinates are kept, and compute would read its 0, 0 defaults,
		// so it waits.
		if ( data.contains( "latitude" ) )
			compute();
		return START_NOT_STICKY;
	}

	public void onLocationChanged( Location fix ) {
		double lat = fix.getLatitude();
		double lon = fix.getLongitude();
		// The fallback name reads like "21.4225, 39.8262". Locale.US keeps the decimal point a dot
		// on any device.
		String place = String.format( Locale.US, "%.4f, %.4f", lat, lon );
		try {
			List<Address> found = new Geocoder( this ).getFromLocation( lat, lon, 1 );
			if ( found != null && !found.isEmpty() )
				place = found.get( 0 ).getLocality() + ", " + found.get( 0 ).getAdminArea();
		} catch ( IOException e ) {
			// Without a geocoder the coordinates name the place.
		}
		// The coordinates are stored as floats. commit writes synchronously, so compute reads them
		// back at once.
		data.edit().putFloat( "latitude", (float) lat ).putFloat( "longitude", (float) lon )
				.putString( "location", place ).commit();
		compute();
	}

	private void compute() {
		Coordinates place = new Coordinates( data.getFloat( "latitude", 0 ),
				data.getFloat( "longitude", 0 ) );
		// The preference must hold an enum constant's exact name, such as "EGYPTIAN"; otherwise
		// valueOf throws IllegalArgumentException. The madhab then overrides the one in the
		// method's parameters.
		CalculationParameters params = CalculationMethod.valueOf(
				settings.getString( "method", "NORTH_AMERICA" ) ).getParameters();
		params.madhab = Madhab.valueOf( settings.getString( "madhab", "HANAFI" ) );
		Date now = new Date();
		// DateComponents.from takes the calendar date of now, so the times are for the current
		// local day.
		PrayerTimes today = new PrayerTimes( place, DateComponents.from( now ), params );
		Date[] times = { today.fajr, today.sunrise, today.dhuhr, today.asr, today.maghrib,
				today.isha };

		// Gives labels such as "5:42 AM" in the default time zone. The same format writes the
		// alarm's info below.
		SimpleDateFormat format = new SimpleDateFormat( "h:mm a", Locale.US );
		String[] labels = new String[times.length];
		SharedPreferences.Editor editor = data.edit();
		// KEYS and times share positions, so index 3 puts Asr's label under "Asr".
		for ( int i = 0; i < times.length; i++ ) {
			labels[i] = format.format( times[i] );
			editor.putString( KEYS[i], labels[i] );
		}
		String date = DateTimeFormatter.ofPattern( "d MMMM y", Locale.US ).format( HijrahDate.now() );
		// A single commit writes all six labels and the Hijri date of today together.
		editor.putString( "hijridate", date ).commit();

		// An implicit broadcast that reaches any receiver registered for this action.
		Intent update = new Intent( "com.branevio.UPDATELABELS" );
		update.putExtra( "prayers", new DayPrayers( labels ) );
		update.putExtra( "location", data.getString( "location", null ) );
		update.putExtra( "date", date );
		sendBroadcast( update );

		// The next of the five prayers (Shuruq is none); after Isha, tomorrow's Fajr.
		int next = 0;
		// Trace: with now between Dhuhr and Asr, index 0 is past, 1 is always skipped and 2 is
		// past, so next is 3 (Asr). After Isha every time is past and next reaches 6.
		while ( next < times.length && ( next == 1 || !times[next].after( now ) ) )
			next++;
		// Tomorrow is now plus 86,400,000 ms (24 hours), computed with the same place and
		// parameters.
		Date at = next < times.length ? times[next] : new PrayerTimes( place,
				DateComponents.from( new Date( now.getTime() + 86400000L ) ), params ).fajr;
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every compute.
		// set therefore replaces the pending alarm instead of adding one.
		Intent alarm = new Intent( this, SimpleSalatService.class );
		alarm.putExtra( "operation", "prayer" );
		// next % 6 turns 6 into 0, so after Isha the info reads "Fajr" with tomorrow's time.
		alarm.putExtra( "info", KEYS[next % times.length] + " " + format.format( at ) );
		( (AlarmManager) getSystemService( ALARM_SERVICE ) ).set( AlarmManager.RTC_WAKEUP,
				at.getTime(), PendingIntent.getService( this, 0, alarm,
						PendingIntent.FLAG_UPDATE_CURRENT ) );
	}

	// Posts the prayer's notification, whose tap shows it in SimpleSalat's dialog, and plays the
	// device's alarm sound where the "Adhan" notification is set.
	private void notifyPrayer( String info ) {
		Intent open = new Intent( this, SimpleSalat.class );
		// The flag lets an activity start from this non-activity context. When no date is stored,
		// the empty string travels.
		open.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		open.putExtra( "date", data.getString( "hijridate", "" ) );
		open.putExtra( "info", info );
		NotificationManager manager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		// Calling this for an existing channel id only updates that channel's name; its other
		// settings are kept.
		manager.createNotificationChannel( new NotificationChannel( "prayers",
				getString( R.string.app_name ), NotificationManager.IMPORTANCE_DEFAULT ) );
		// Id 1 is reused, so each prayer's notification replaces the last one. setAutoCancel
		// removes it on tap.
		manager.notify( 1, new Notification.Builder( this, "prayers" )
				.setSmallIcon( android.R.drawable.ic_lock_idle_alarm )
				.setContentTitle( getString( R.string.app_name ) ).setContentText( info )
				.setContentIntent( PendingIntent.getActivity( this, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT ) )
				.setAutoCancel( true ).build() );

		// Only the exact value "Adhan" plays a sound; the default and every other value only
		// notify.
		if ( "Adhan".equals( settings.getString( "notification", "Notifications Only" ) ) ) {
			// The previous player, shared through SimpleSalatApplication, is released before a new
			// one is made, which ends any sound still playing.
			if ( SimpleSalatApplication.mediaPlayer != null )
				SimpleSalatApplication.mediaPlayer.release();
			SimpleSalatApplication.mediaPlayer = MediaPlayer.create( this,
					RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM ) );
			SimpleSalatApplication.mediaPlayer.start();
		}
	}
}
