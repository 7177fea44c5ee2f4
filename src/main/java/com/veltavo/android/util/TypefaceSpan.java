package com.veltavo.android.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.collection.LruCache;

/**
 * Applies a font loaded from assets to a span of text.
 */
public class TypefaceSpan extends MetricAffectingSpan {

  /**
   * A cache of previously loaded typefaces.
   */
  private static LruCache<String, Typeface> typefaceCache =
      new LruCache<>(12);

  private Typeface typeface;

  /**
   * Load the {@link Typeface} from the assets' fonts folder.
   */
  public TypefaceSpan(Context context, String typefaceName) {
    // Cached by file name so each font is loaded once per process; the cache is given 12 as its
    // size.
    typeface = typefaceCache.get(typefaceName);

    if (typeface == null) {
      // The application context keeps the cached typeface from holding on to an Activity.
      typeface = Typeface.createFromAsset(context.getApplicationContext()
          .getAssets(), String.format("fonts/%s", typefaceName));

      // Cache the loaded Typeface
      typefaceCache.put(typefaceName, typeface);
    }
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    // Setting the typeface here as well as in updateDrawState keeps measuring and drawing
    // consistent.
    p.setTypeface(typeface);
    // Note: enables subpixel text rendering
    p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setTypeface(typeface);
    // Note: enables subpixel text rendering
    tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }
}
