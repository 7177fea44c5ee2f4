/*
 * Zoomable image view that draws pin markers for a list of user clusters over the displayed image.
 * Each relation key maps to a drawable decoded once into pinBitmaps at construction. onDraw lets
 * the superclass draw the image, then drawPins maps each pin's coordinates from original-image
 * space to view space and draws its bitmap. Nothing is drawn until the original image, coordinates
 * and pins have all been set. After the pins, the touch listener is asked to position its box for
 * the moving pin.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;

import com.veltavo.android.join.StadiumFragment;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.UserCluster;
import com.veltavo.gherbo.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinImageView extends ImageViewTouch
{
    private static final String TAG = PinImageView.class.getSimpleName();

    /**
     * Keys are matched against pin.getRelation() when a pin's bitmap is chosen.
     */
    private static final Map<String, Integer> PIN_RESOURCES = new HashMap<>();

    protected Map<String, Bitmap> pinBitmaps = new HashMap<>();

    protected Image originalImage;

    protected List<UserCluster> pins;

    protected static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private StadiumFragment.PinTouchListener localTouchListener;

    private Map<String, Pair<Integer, Integer>> coordinates;

    private boolean onlyGreenPins;

    private UserCluster movingPin;

    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static
    {
        PIN_RESOURCES.put("self", R.drawable.location_red_pin);
        PIN_RESOURCES.put("friends", R.drawable.location_theme_pin);
        PIN_RESOURCES.put("follows", com.veltavo.ingame.R.drawable.location_green_pin);
        PIN_RESOURCES.put("others", com.veltavo.ingame.R.drawable.location_gray_pin);
        PIN_RESOURCES.put("privates", com.veltavo.ingame.R.drawable.location_gray_pin);

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18f);
    }

    public PinImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadPinBitmaps();
    }

    private void loadPinBitmaps()
    {
        for (Map.Entry<String, Integer> entry : PIN_RESOURCES.entrySet())
        {
            String type = entry.getKey();
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), entry.getValue());
            pinBitmaps.put(type, bitmap);
        }
    }

    protected void drawPins(Canvas canvas)
    {
        if (originalImage == null)
        {
            Log.w(TAG, "Original image still null");
            return;
        }

        if (coordinates == null)
        {
            Log.w(TAG, "Coordinates still null");
            return;
        }

        if (pins == null)
        {
            Log.w(TAG, "Pins still null");
            return;
        }

        // get scale factor between scaled image and displayed image
        float scaleFactor = (float) originalImage.getHeight() / (float) getHeight() / getScale();

        RectF rectF = getBitmapRect();
        if (rectF == null)
            return;

        for (UserCluster pin : pins)
        {
            // When only green pins are wanted, the follows bitmap is used for every pin, whatever
            // its relation.
            Bitmap bitmap = onlyGreenPins ?
                    pinBitmaps.get("follows")
                    : pinBitmaps.get(pin.getRelation());

            Matrix transform = new Matrix();
            float imageX = pin.getX() / scaleFactor;
            float imageY = pin.getY() / scaleFactor;
            // Scales the pin bitmap by 2 and translates it so the point 14 px right and 60 px down
            // from its top-left corner (at scaled size) sits on the pin's position inside the
            // displayed image rect.
            transform.setValues(new float[]{
                    2.0f, 0.0f, rectF.left + imageX - 14.0f,
                    0.0f, 2.0f, rectF.top + imageY - 60.0f,
                    0.0f, 0.0f, 1.0f});

            canvas.drawBitmap(bitmap, transform, bitmapPaint);
        }

        // Runs on every redraw, after the pins, so the listener can place its box for movingPin at
        // the current zoom and pan.
        if (localTouchListener != null)
        {
            localTouchListener.positionPinBox(movingPin);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawPins(canvas);
    }

    @Override
    protected void onZoomAnimationCompleted(float scale)
    {
        // Intentionally does nothing.
    }

    public void setCoordinates(Map<String, Pair<Integer, Integer>> coordinates)
    {
        this.coordinates = coordinates;
    }

    public void setLocalTouchListener(StadiumFragment.PinTouchListener localTouchListener)
    {
        this.localTouchListener = localTouchListener;
    }

    public void setMovingPin(UserCluster movingPin)
    {
        this.movingPin = movingPin;
    }

    public void setOnlyGreenPins(boolean onlyGreenPins)
    {
        this.onlyGreenPins = onlyGreenPins;
    }

    public void setOriginalImage(Image originalImage)
    {
        this.originalImage = originalImage;
    }

    public void setPins(List<UserCluster> pins)
    {
        this.pins = pins;
    }
}
