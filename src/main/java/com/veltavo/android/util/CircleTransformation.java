/*
 * A Picasso transformation. transform crops the centred square, paints it through a BitmapShader
 * as a circle on a new ARGB_8888 bitmap, strokes the border over its edge and recycles the inputs.
 * key() includes both constructor values, so each colour and width is cached apart.
 */
package com.veltavo.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to its centred circle and draws a border of the given colour and width in pixels
 * along the edge.
 */
public class CircleTransformation implements Transformation {

	private final int borderColor;
	private final int borderWidth;

	public CircleTransformation(int borderColor, int borderWidth) {
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// A 300×200 source gives size 200 and a square starting at x 50, y 0.
		Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
				(source.getHeight() - size) / 2, size, size);
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circle);
		float radius = size / 2f;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawCircle(radius, radius, radius, paint);

		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(borderColor);
		border.setStrokeWidth(borderWidth);
		// A stroke straddles its path, so pulling the radius in by half the width keeps the whole
		// border inside the bitmap.
		canvas.drawCircle(radius, radius, radius - borderWidth / 2f, border);

		// Picasso expects the source recycled when another bitmap is returned.
		if (square != source) {
			square.recycle();
		}
		source.recycle();
		return circle;
	}

	@Override
	public String key() {
		return "circle(" + borderColor + "," + borderWidth + ")";
	}
}
