/*
 * Replays a compact drawing program onto an Android Canvas. The commands array holds one opcode
 * per step, and each opcode takes its operands in order from floats and ints through two cursors
 * that advance as they are read. Geometry and stroke widths are multiplied by the scaleFactor
 * passed to draw, so the same program can fill a 256 or a 512 pixel bitmap. One shared Path
 * collects moveTo, lineTo, arc and close steps until a fill or stroke draws it and resets it.
 */
package com.calvalio.CTPM.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.RectF;

public class MapLayerRenderer {

	private int[] commands;
	private float[] floats;
	/**
	 * The cursors are never reset, so one instance replays its stream once.
	 */
	private int intIndex;
	private int floatIndex;
	private int[] ints;

	/**
	 * The last moveTo point, which the lineTo opcode compares against.
	 */
	private float lastX;
	private float lastY;
	/**
	 * Stream values 0, 1 and 2 index these in declaration order: round, bevel, miter.
	 */
	private enum LineJoin {
		LINE_JOIN_ROUND(Join.ROUND), LINE_JOIN_BEVEL(Join.BEVEL), LINE_JOIN_MITER(Join.MITER);

		private Join join;

		private LineJoin(Join join) {
			this.join = join;
		}

		public Join getJoin() {
			return join;
		}
	};
	/**
	 * Stream values 0, 1 and 2 index these in declaration order: round, butt, square.
	 */
	private enum LineCap {
		LINE_CAP_ROUND(Cap.ROUND), LINE_CAP_BUTT(Cap.BUTT), LINE_CAP_SQUARE(Cap.SQUARE);

		private Cap cap;

		private LineCap(Cap cap) {
			this.cap = cap;
		}

		public Cap getCap() {
			return cap;
		}
	};

	private Paint fillPaint;
	private Paint strokePaint;
	private Path path = new Path();
	private RectF rect = new RectF();

	public MapLayerRenderer(int[] commands, float[] floats, int[] ints) {
		this.commands = commands;
		this.floats = floats;
		this.ints = ints;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DITHER_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	private void setStrokeColor(int color) {
		strokePaint.setColor(color);
	}

	private void setStrokeWidth(int scaleFactor, float width) {
		strokePaint.setStrokeWidth(width * scaleFactor);
	}

	private void setStrokeJoin(int intr) {
		strokePaint.setStrokeJoin(LineJoin.values()[intr].getJoin());
	}

	private void setStrokeCap(int intr) {
		strokePaint.setStrokeCap(LineCap.values()[intr].getCap());
	}

	private void setFillColor(int color) {
		fillPaint.setColor(color);
	}

	private void clipRect(Canvas canvas, int scaleFactor, float sx, float sy,
			float mx, float my) {
		canvas.clipRect(sx * scaleFactor, sy * scaleFactor, mx * scaleFactor, my
				* scaleFactor);
	}

	public void save(Canvas canvas) {
		canvas.save();
	}

	public void restore(Canvas canvas) {
		canvas.restore();
	}

	// Dash patterns are read from the command stream but not applied.
	private void setDashArray(float k, float[] m) {

	}

	private void moveTo(int scaleFactor, float x, float y) {
		path.moveTo(x * scaleFactor, y * scaleFactor);
	}

	private void lineTo(int scaleFactor, float x, float y) {
		path.lineTo(x * scaleFactor, y * scaleFactor);
	}

	private void addArc(int scaleFactor, float cx, float cy, float r, float startAngle,
			float sweepAngle) {
		cx *= scaleFactor;
		cy *= scaleFactor;
		r *= scaleFactor;
		// Builds the circle's bounding square; a sweep of π/2, for example, becomes 90 degrees.
		// Because arcTo continues the current contour, a line joins the current point to the arc
		// start.
		rect.set(cx - r, cy - r, cx + r, cy + r);
		// The angles are radians, converted to degrees for arcTo.
		path.arcTo(rect, (float) (180 / Math.PI * startAngle),
				(float) (180 / Math.PI * sweepAngle));
	}

	private void closePath() {
		path.close();
	}

	private void strokePath(Canvas canvas) {
		canvas.drawPath(path, strokePaint);
		// The path is reset after drawing, so a shape that is both filled and stroked has to be
		// emitted twice.
		path.reset();
	}

	private void fillPath(Canvas canvas) {
		canvas.drawPath(path, fillPaint);
		path.reset();
	}

	private void fillRect(Canvas canvas, int scaleFactor, float sx, float sy,
			float mx, float my) {
		canvas.drawRect(sx * scaleFactor, sy * scaleFactor, mx * scaleFactor, my
				* scaleFactor, fillPaint);
	}

	// Replays the encoded drawing commands, taking operands in order from the int and float arrays.
	public void draw(int scaleFactor, Canvas canvas) {
		for (int c : commands) {
			switch (c) {
			case 39: {
				fillPath(canvas);
				break;
			}
			case 38: {
				strokePath(canvas);
				break;
			}
			case 34: {
				float cx = read();
				float cy = read();
				float r = read();
				float startAngle = read();
				float sweepAngle = read();
				addArc(scaleFactor, cx, cy, r, startAngle, sweepAngle);
				break;
			}
			case 32: {
				lastX = read();
				lastY = read();
				moveTo(scaleFactor, lastX, lastY);
				break;
			}
			case 33: {
				float x = read();
				float y = read();
				// A segment back to the moveTo point is nudged by a tiny y factor so that it does
				// not have zero length.
				if (x == lastX && y == lastY)
					y*=1.00001f;
				lineTo(scaleFactor, x, y);
				break;
			}
			case 40: {
				float x = read();
				float y = read();
				float mx = read();
				float my = read();
				fillRect(canvas, scaleFactor, x, y, mx, my);
				break;
			}
			case 8: {
				// Dash operands are one int count, then a float phase and that many floats. They
				// are read even though unused, which keeps the cursors aligned.
				int nb = readi();
				float k = read();
				float[] m = new float[nb];
				for (int i = 0; i < nb; i++) {
					m[i] = read();
				}
				setDashArray(k, m);
				break;
			}
			case 37: {
				closePath();
				break;
			}
			case 5: {
				float sx = read();
				float sy = read();
				float mx = read();
				float my = read();
				// The clip stays in force until a restore opcode (7) pops an earlier save (6).
				clipRect(canvas, scaleFactor, sx, sy, mx, my);
				break;
			}
			case 4: {
				setFillColor(readColor());
				break;
			}
			case 2: {
				setStrokeColor(readColor());
				break;
			}
			case 3: {
				setStrokeWidth(scaleFactor, read());
				break;
			}
			case 1: {
				setStrokeJoin(readi());
				break;
			}
			case 0: {
				setStrokeCap(readi());
				break;
			}
			case 6: {
				save(canvas);
				break;
			}
			case 7: {
				restore(canvas);
				break;
			}
			}
		}
	}

	private int readColor() {
		// Java evaluates arguments left to right, so the four ints are read as alpha, red, green
		// and blue.
		return Color.argb(readi(), readi(), readi(), readi());
	}

	private float read() {
		return floats[floatIndex++];
	}

	private int readi() {
		return ints[intIndex++];
	}

}
