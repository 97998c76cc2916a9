/*
 * Runs the app in three steps: launch builds the activity on a faked device, runServices runs the
 * service starts the app queued, and fix sends a network location to the waiting service. The
 * static helpers are shared with SimpleSalatTest and must run in this order, because the service
 * asks for a fix only once its "firstRun" start has run. Firing the next scheduled alarm then
 * queues the "prayer" start, which runServices runs again.
 */
package com.branevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

// Starts the app on Robolectric, which plays the device: network location on, a network fix at
// -Dlocation=LAT,LON, an accelerometer and a magnetic sensor. Prints the main screen's labels
// and subtitle, saves target/SimpleSalat.png, then fires the set alarm and prints its
// notification. Its name is no test's, so `mvn test` skips it:
// mvn test -Dtest=Launcher -Dlocation=21.4225,39.8262
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Launcher {

	@Test
	public void start() throws Exception {
		// Without the property, Mecca is used. A value with no comma leaves at with one element,
		// and at[1] throws.
		String[] at = System.getProperty( "location", "21.4225,39.8262" ).split( "," );
		SimpleSalat activity = launch( true );
		runServices();
		fix( Double.parseDouble( at[0] ), Double.parseDouble( at[1] ) );

		// Ids alternate between a name label and its value label, so the loop steps by two and
		// prints "name: value" pairs.
		int[] labels = { R.id.vicinity, R.id.GpsLoc, R.id.lblfajr, R.id.lblfajrtime,
				R.id.lblsunrise, R.id.lblsunrisetime, R.id.lblzuhr, R.id.lblzuhrtime, R.id.lblasr,
				R.id.lblasrtime, R.id.lblmaghrib, R.id.lblmaghribtime, R.id.lblisha,
				R.id.lblishatime };
		for ( int i = 0; i < labels.length; i += 2 )
			System.out.println( text( activity, labels[i] ) + ": " + text( activity, labels[i + 1] ) );
		System.out.println( "Subtitle: " + activity.getSupportActionBar().getSubtitle() );

		View root = activity.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, and NATIVE graphics mode makes draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap( root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( shot ) );
		try ( FileOutputStream out = new FileOutputStream( "target/SimpleSalat.png" ) ) {
			// PNG is lossless, so the quality of 100 has no effect.
			shot.compress( Bitmap.CompressFormat.PNG, 100, out );
		}

		AlarmManager alarms = app().getSystemService( AlarmManager.class );
		// peekNextScheduledAlarm leaves the alarm queued. fireAlarm sends its PendingIntent, which
		// queues the "prayer" start.
		shadowOf( alarms ).fireAlarm( shadowOf( alarms ).peekNextScheduledAlarm() );
		runServices();
		// get(0) is the first posted notification; this run posts one.
		System.out.println( "Notification: " + shadowOf( app().getSystemService(
				NotificationManager.class ) ).getAllNotifications().get( 0 ).extras.get(
						Notification.EXTRA_TEXT ) );
	}

	static CharSequence text( SimpleSalat activity, int id ) {
		return ( (TextView) activity.findViewById( id ) ).getText();
	}

	// The device: network location on or off, both sensors present; then the app starts as
	// Android starts it.
	static SimpleSalat launch( boolean networkLocation ) {
		// The proxy answers every call on the location binder with networkLocation, which is how
		// the device reports network location on or off.
		ShadowServiceManager.addBinderService( Context.LOCATION_SERVICE, ILocationManager.class,
				(ILocationManager) Proxy.newProxyInstance( ILocationManager.class.getClassLoader(),
						new Class<?>[] { ILocationManager.class }, ( proxy, method, args ) -> networkLocation ) );
		// The two sensors are added before the activity starts, so its getDefaultSensor lookups
		// find them.
		SensorManager sensors = (SensorManager) app().getSystemService( Context.SENSOR_SERVICE );
		shadowOf( sensors ).addSensor( ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER ) );
		shadowOf( sensors ).addSensor( ShadowSensor.newInstance( Sensor.TYPE_MAGNETIC_FIELD ) );
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity( SimpleSalat.class ).setup().get();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Runs each service start that the app asked for.
	static void runServices() {
		Intent start;
		// Each start gets a fresh service that is created and given onStartCommand with flags and
		// id 0. No service state carries between starts except the preferences.
		while ( ( start = shadowOf( app() ).getNextStartedService() ) != null )
			Robolectric.buildService( SimpleSalatService.class, start ).create().startCommand( 0, 0 );
		// Idling runs the work posted to the main looper, such as the broadcast to the activity.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	// The network provider's fix.
	static void fix( double latitude, double longitude ) {
		Location fix = new Location( LocationManager.NETWORK_PROVIDER );
		fix.setLatitude( latitude );
		fix.setLongitude( longitude );
		fix.setTime( System.currentTimeMillis() );
		// simulateLocation hands the fix to listeners of the network provider, here the service's
		// single update. Idling then delivers it and the broadcast that compute sends.
		shadowOf( (LocationManager) app().getSystemService( Context.LOCATION_SERVICE ) )
				.simulateLocation( fix );
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
