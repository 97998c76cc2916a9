/*
 * Draws a grey disc and a red needle. updateDirection stores a heading and calls invalidate, so
 * the next onDraw turns only the needle by it; reset returns the needle to straight up.
 */
package com.branevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// A plain dial with a needle pointing north for the last heading given.
public class Compass extends View {

	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

	// The device's heading in degrees; the needle turns by minus this.
	double direction;

	public Compass( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void updateDirection( double direction ) {
		this.direction = direction;
		invalidate();
	}

	public void reset() {
		updateDirection( 0 );
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		// The dial fills 90% of the shorter half-side. For example, a 400 by 600 view gives centre
		// (200, 300) and radius 180.
		float radius = Math.min( x, y ) * 0.9f;

		paint.setColor( Color.LTGRAY );
		canvas.drawCircle( x, y, radius, paint );

		// The circle is drawn before the rotation, so only the needle turns. A heading of 90
		// rotates the canvas 90 degrees anticlockwise, which points the needle left, where north
		// is when the device faces east.
		canvas.rotate( (float) -direction, x, y );
		paint.setColor( Color.RED );
		paint.setStrokeWidth( radius / 10 );
		canvas.drawLine( x, y, x, y - radius, paint );
	}
}
