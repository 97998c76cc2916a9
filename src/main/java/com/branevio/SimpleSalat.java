/*
 * Main prayer-time screen. On create it starts SimpleSalatService if that service is not already
 * running, and on every resume it fills the labels from the "data" preferences. While resumed, a
 * receiver for the UPDATELABELS broadcast replaces those labels with the DayPrayers, location and
 * date carried in each broadcast; onPause unregisters it. Tapping the compass view registers
 * accelerometer and magnetic listeners. Each sensor event combines the latest readings of both
 * sensors into an azimuth for the compass, until onPause removes the listeners. Menu items either
 * send an operation to the service or open other screens or store pages.
 */
package com.branevio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

// The main activity class. Contains methods for class instantiation, activity
// lifecycle, option menu creation, and compass sensors. Also contains methods
// for updating GUI w\ broadcasted prayer times.

public class SimpleSalat extends SherlockActivity implements View.OnClickListener,
		SensorEventListener {

	/**
	 * The ad load starts in onResume and is stopped in onPause.
	 */
	private AdView adView;
	/**
	 * Gets the azimuth in degrees through updateDirection and is reset on every pause and resume.
	 */
	private Compass compass;
	/**
	 * Preferences file "data". This class writes only the firstRun flag; it reads the prayer
	 * times, location and hijri date from it.
	 */
	private SharedPreferences data;
	/**
	 * Created once in onCreate and reused for the firstRun commit.
	 */
	private SharedPreferences.Editor dataEditor;

	private Sensor sensorAccelerometer;
	private Sensor sensorMagneticField;
	private SensorManager sensorManager;

	/**
	 * The latest reading from each sensor. Both must be non-null before any heading is computed,
	 * so the compass waits until each sensor has reported at least once.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;

	/**
	 * The rotation and inclination matrices are 3x3 matrices stored as 9 floats; matrixValues
	 * holds azimuth, pitch and roll in radians. All three are reallocated on each event that
	 * computes a heading.
	 */
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;

	/**
	 * Registered in onResume for "com.branevio.UPDATELABELS" only, and forwards each broadcast to
	 * the Intent overload of updateLabels.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			updateLabels( intent );
		}
	};

	// Checks if service instance of prayer retrieval is currently running.
	// returns Boolean
	private boolean isSvcRunning() {

		// Sets activity manager object and iterates through
		// running services, if the simpleSalatService is running
		// it will be true.
		ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
		// The service is matched by its full class name as a string, so moving or renaming
		// SimpleSalatService requires changing this literal.
		for ( ActivityManager.RunningServiceInfo service : manager
				.getRunningServices( Integer.MAX_VALUE ) ) {
			if ( "com.branevio.SimpleSalatService"
					.equals( service.service.getClassName() ) ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );
		if ( intent.hasExtra( "date" ) ) {

			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( intent.getStringExtra( "date" ) + "\n\n"
					+ intent.getStringExtra( "info" ) );
			AlertDialog alert = builder.create();
			alert.setButton( AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					} );
			alert.show();
		}

	}

	/**
	 * Compass tap: listening runs at UI rate until onPause unregisters both listeners, so after a
	 * pause the compass needs another tap.
	 */
	public void onClick( View v ) {
		sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );

		// Listeners for significant changes and magnetic field.
		sensorManager.registerListener( this, sensorAccelerometer,
				SensorManager.SENSOR_DELAY_UI );
		sensorManager.registerListener( this, sensorMagneticField,
				SensorManager.SENSOR_DELAY_UI );

	}

	// Instantiates views and sets typeface
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView( R.layout.main );

		// Loaded here so that onResume's firstRun check and updateLabels can read it.
		data = this.getSharedPreferences( "data", MODE_PRIVATE );
		dataEditor = data.edit();

		// This intent has no "operation" extra, unlike the firstRun and refreshLocation intents
		// below.
		Intent intent = new Intent( SimpleSalat.this, SimpleSalatService.class );

		// If service isnt running then begin service.
		if ( !isSvcRunning() )
			startService( intent );

		// Clicks go to this activity's onClick, which starts compass sensing.
		compass = (Compass) findViewById( R.id.comp );
		compass.setOnClickListener( this );

		adView = (AdView) findViewById( R.id.ad );

		sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
		sensorAccelerometer = sensorManager
				.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		sensorMagneticField = sensorManager
				.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );

		// Must follow setContentView, because it looks the labels up by id.
		setTypeFace();
		// Lets a launch intent that carries a date show its dialog the same way as a later intent.
		onNewIntent( getIntent() );

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart( this );

	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop( this );

	}

	public void onPause() {

		// Removes the receiver so that label broadcasts stop while paused, then stops the ad and
		// the compass sensors.
		sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
		unregisterReceiver( receiver );
		adView.stopLoading();
		compass.reset();
		sensorManager.unregisterListener( this, sensorAccelerometer );
		sensorManager.unregisterListener( this, sensorMagneticField );
		super.onPause();

	}

	public void onResume() {

		super.onResume();
		compass.reset();

		// loadAd touches the view, so it runs here on the UI thread.
		adView.loadAd( new AdRequest() );

		// Matches only the custom action that the receiver handles.
		IntentFilter filter = new IntentFilter();
		filter.addAction( "com.branevio.UPDATELABELS" );
		registerReceiver( receiver, filter );

		// Check network settings.
		boolean networkLoc = Settings.Secure.isLocationProviderEnabled(
				getApplicationContext().getContentResolver(),
				LocationManager.NETWORK_PROVIDER );
		// If it is not on display warning.
		if ( !networkLoc ) {
			// With network location off, this dialog has no buttons and the first-run handling is
			// skipped. The first-run notice is therefore deferred until network location is
			// enabled.
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( "Please enable \"Use Wireless networks\""
					+ " under Location Settings to continue." );
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			// A missing key counts as true, so a fresh install enters here. The flag is cleared
			// afterwards, so the notice and the firstRun service operation happen only once.
			if ( data.getBoolean( "firstRun", true ) == true ) {

				AlertDialog.Builder builder = new AlertDialog.Builder( this );

				builder.setMessage( "SimpleSalat uses the following default settings: "
						+ "\n\n\n"
						+ "Calculation Method - ISNA"
						+ " \n\n"
						+ "Madhab - Hanafi"
						+ " \n\n"
						+ "Notification - Notifications Only"
						+ " \n\n\n"
						+ "Please change these settings to best suit your preferences." );

				AlertDialog alert = builder.create();
				alert.setButton( AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog,
									int which ) {
								dialog.dismiss();
							}
						} );

				Intent intent = new Intent( SimpleSalat.this,
						SimpleSalatService.class );
				// Tells the service to run its first-run operation.
				intent.putExtra( "operation", "firstRun" );
				startService( intent );

				alert.show();
				dataEditor.putBoolean( "firstRun", false );
				// Persists the cleared flag synchronously, before the next resume checks it.
				dataEditor.commit();

			}

		}

		// Runs on every resume, whichever branch ran above, so stored values show before any
		// broadcast arrives.
		updateLabels();

	}

	public boolean onCreateOptionsMenu( Menu menu ) {
		// Returning true makes the inflated settings menu visible.
		getSupportMenuInflater().inflate( R.menu.settings, menu );
		return true;
	}

	public boolean onOptionsItemSelected( MenuItem item ) {

		switch ( item.getItemId() ) {

		case R.id.refresh_menu:

			// Refresh the location by starting the service again.
			Intent i = new Intent( getApplicationContext(),
					SimpleSalatService.class );
			// Asks the running or new service to refresh the location; the toast is shown before
			// the service is started.
			i.putExtra( "operation", "refreshLocation" );
			Toast t = Toast.makeText( getApplicationContext(),
					"Updating location", Toast.LENGTH_LONG );
			t.show();
			startService( i );
			break;

		case R.id.settings_menu:
			// Opens the Pref settings screen.
			Intent settingsActivity = new Intent( getBaseContext(), Pref.class );
			startActivity( settingsActivity );
			break;

		case R.id.rate_menu:
			// market: URIs with ACTION_VIEW go to whichever app handles them; the rate, upgrade
			// and more-apps items differ only in the URI.
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri
					.parse( "market://details?id=com.branevio" ) );
			startActivity( intent );
			break;
		case R.id.upgrade_menu:
			Intent upgradeIntent = new Intent( Intent.ACTION_VIEW );
			upgradeIntent
					.setData( Uri
							.parse( "market://details?id=com.simplesalat2pro" ) );
			startActivity( upgradeIntent );
			break;

		case R.id.moreapps_menu:

			Intent intentMA = new Intent( Intent.ACTION_VIEW );
			intentMA.setData( Uri
					.parse( "market://search?q=pub:SimpleSalat" ) );
			startActivity( intentMA );

			break;
		}

		// Returns true for every item, including ids not matched above.
		return true;
	}

	/**
	 * True when Double.parseDouble accepts the text: "12.5" and "1e3" give true, "abc" gives
	 * false, and null throws an exception that is caught, giving false.
	 */
	public Boolean checkIfNum( String item ) {

		Boolean b = true;

		try {
			Double.parseDouble( item );
		} catch ( Exception e ) {
			b = false;
		}
		return b;
	}

	// Displays any existing data on first run.
	public void updateLabels() {

		// Any key that is missing shows the text N\A, the Java literal with its escaped backslash.
		String loc = data.getString( "location", "N\\A" );
		String date = data.getString( "hijridate", "N\\A" );

		String fajr = data.getString( "Fajr", "N\\A" );
		String sunrise = data.getString( "Shuruq", "N\\A" );
		String zuhr = data.getString( "Zuhr", "N\\A" );
		String asr = data.getString( "Asr", "N\\A" );
		String maghrib = data.getString( "Maghrib", "N\\A" );
		String isha = data.getString( "Isha", "N\\A" );

		TextView tv = (TextView) findViewById( R.id.lblfajrtime );
		tv.setText( fajr );

		TextView tv1 = (TextView) findViewById( R.id.lblsunrisetime );
		tv1.setText( sunrise );

		TextView tv2 = (TextView) findViewById( R.id.lblzuhrtime );
		tv2.setText( zuhr );

		TextView tv3 = (TextView) findViewById( R.id.lblasrtime );
		tv3.setText( asr );

		TextView tv4 = (TextView) findViewById( R.id.lblmaghribtime );
		tv4.setText( maghrib );

		TextView tv5 = (TextView) findViewById( R.id.lblishatime );
		tv5.setText( isha );

		TextView tv6 = (TextView) findViewById( R.id.GpsLoc );
		tv6.setText( loc );

		// The stored hijri date becomes the action bar subtitle.
		getSupportActionBar().setSubtitle( date );

	}

	// Update display w\ new values.
	public void updateLabels( Intent intent ) {

		String date = data.getString( "hijridate", "N\\A" );

		// Uses the "prayers" parcelable and shows the toString of each prayer accessor. The
		// location and subtitle come from the "location" and "date" extras, not from preferences.
		DayPrayers dp = intent.getParcelableExtra( "prayers" );

		TextView tv = (TextView) findViewById( R.id.lblfajrtime );
		tv.setText( dp.fajr().toString() );

		TextView tv1 = (TextView) findViewById( R.id.lblsunrisetime );
		tv1.setText( dp.shuruq().toString() );

		TextView tv2 = (TextView) findViewById( R.id.lblzuhrtime );
		tv2.setText( dp.thuhr().toString() );

		TextView tv3 = (TextView) findViewById( R.id.lblasrtime );
		tv3.setText( dp.assr().toString() );

		TextView tv4 = (TextView) findViewById( R.id.lblmaghribtime );
		tv4.setText( dp.maghrib().toString() );

		TextView tv5 = (TextView) findViewById( R.id.lblishatime );
		tv5.setText( dp.ishaa().toString() );

		TextView tv6 = (TextView) findViewById( R.id.GpsLoc );
		tv6.setText( intent.getStringExtra( "location" ) );

		getSupportActionBar().setSubtitle( intent.getStringExtra( "date" ) );

	}

	@Override
	// Implements sensor event values
	// for compass
	public void onSensorChanged( SensorEvent event ) {
		// Only the array for the sensor that fired is replaced; the other keeps its last reading.
		switch ( event.sensor.getType() ) {

		case Sensor.TYPE_ACCELEROMETER:
			valuesAccelerometer = event.values;
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			valuesMagneticField = event.values;
			break;
		}

		boolean success = false;

		if ( valuesAccelerometer != null && valuesMagneticField != null ) {

			matrixR = new float[9];
			matrixI = new float[9];
			// Returns false when the two readings cannot yield a rotation matrix; in that case the
			// compass is not updated.
			success = SensorManager
					.getRotationMatrix( matrixR, matrixI, valuesAccelerometer,
							valuesMagneticField );

			// map the axis, based on the current orientation of the device
			if ( success ) {
				WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );

				int rotation = wm.getDefaultDisplay().getRotation();
				// Remapping the axes makes the azimuth measured from the top of the screen in its
				// current rotation, not from the device's natural top. It reads a copy: remapping
				// a 3x3 matrix in place corrupts it.
				switch ( rotation ) {
				case Surface.ROTATION_0:
					// no orientation changes, default behavior
					break;
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem( matrixR.clone(),
							SensorManager.AXIS_Y,
							SensorManager.AXIS_MINUS_X, matrixR );
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem( matrixR.clone(),
							SensorManager.AXIS_MINUS_X,
							SensorManager.AXIS_MINUS_Y, matrixR );
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem( matrixR.clone(),
							SensorManager.AXIS_MINUS_Y,
							SensorManager.AXIS_X, matrixR );
					break;
				}

				matrixValues = new float[3];
				SensorManager.getOrientation( matrixR, matrixValues );
				// getOrientation gives the azimuth in radians between -π and π, so -π/2 becomes
				// -90 degrees before it is passed to the compass.
				double azimuth = Math.toDegrees( matrixValues[0] );
				double pitch = Math.toDegrees( matrixValues[1] );
				double roll = Math.toDegrees( matrixValues[2] );
				compass.updateDirection( azimuth );

			}

		}

	}

	@Override
	// Check sensor accuracy
	public void onAccuracyChanged( Sensor sensor, int accuracy ) {

		// Each change to low or unreliable accuracy creates and shows a new dialog.
		if ( accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
				|| accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( "Please calibrate compass!" );
			AlertDialog alert = builder.create();
			alert.setButton( AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					} );
			alert.show();
		}

	}

	// Set geosans light typeface
	public void setTypeFace() {

		// The regular font is used for the time values and the location; the oblique font loaded
		// below is used for the prayer names and the vicinity label.
		Typeface tf = Typeface.createFromAsset( getBaseContext().getAssets(),
				"fonts/GeosansLight.ttf" );

		TextView tv = (TextView) findViewById( R.id.lblfajrtime );
		tv.setTypeface( tf );

		TextView tv1 = (TextView) findViewById( R.id.lblsunrisetime );
		tv1.setTypeface( tf );

		TextView tv2 = (TextView) findViewById( R.id.lblzuhrtime );
		tv2.setTypeface( tf );

		TextView tv3 = (TextView) findViewById( R.id.lblasrtime );
		tv3.setTypeface( tf );

		TextView tv4 = (TextView) findViewById( R.id.lblmaghribtime );
		tv4.setTypeface( tf );

		TextView tv5 = (TextView) findViewById( R.id.lblishatime );
		tv5.setTypeface( tf );

		TextView tv6 = (TextView) findViewById( R.id.GpsLoc );
		tv6.setTypeface( tf );

		tf = Typeface.createFromAsset( getBaseContext().getAssets(),
				"fonts/GeosansLightOblique.ttf" );

		TextView tv7 = (TextView) findViewById( R.id.lblfajr );
		tv7.setTypeface( tf );

		TextView tv8 = (TextView) findViewById( R.id.lblsunrise );
		tv8.setTypeface( tf );

		TextView tv9 = (TextView) findViewById( R.id.lblzuhr );
		tv9.setTypeface( tf );

		TextView tv10 = (TextView) findViewById( R.id.lblasr );
		tv10.setTypeface( tf );

		TextView tv11 = (TextView) findViewById( R.id.lblmaghrib );
		tv11.setTypeface( tf );

		TextView tv12 = (TextView) findViewById( R.id.lblisha );
		tv12.setTypeface( tf );

		TextView tv13 = (TextView) findViewById( R.id.vicinity );
		tv13.setTypeface( tf );

	}

}
