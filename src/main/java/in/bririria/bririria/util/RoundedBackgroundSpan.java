package in.bririria.bririria.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.style.ReplacementSpan;

/**
 * Replaces the spanned text with the same text drawn over a rounded rectangle. The background is
 * exactly as wide as the measured text, so there is no horizontal padding.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
  //color of the background
  private int colorBackground;
  //color of the text
  private int colorText;
  //corner radius PX
  private int roundedCornerRadius;

  //initilize the color and corner radius
  RoundedBackgroundSpan(int colorBackground, int colorText, int roundedCornerRadius) {
    this.colorBackground = colorBackground;
    this.colorText = colorText;
    this.roundedCornerRadius = roundedCornerRadius;
  }

  /**
   * Draws a rounded background behind the text, then the text itself.
   */
  @Override
  public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
    //define a rounded rect to draw a background
    RectF rect = new RectF(x, top, x + MeasureText(paint, text, start, end), bottom);
    //set background color
    paint.setColor(colorBackground);
    // The background is drawn before the text so the text ends up on top. It spans the full line
    // height, from top to bottom.
    canvas.drawRoundRect(rect, roundedCornerRadius, roundedCornerRadius, paint);
    //set text color
    paint.setColor(colorText);
    canvas.drawText(text, start, end, x, y, paint);
  }

  /**
   * Return the width of the text.
   */
  @Override
  public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    //return width of the text (not background)
    return Math.round(MeasureText(paint, text, start, end));
  }

  /**
   * Return float value wide for the text
   *
   * @return width of the text in pixels (float)
   */
  private float MeasureText(Paint paint, CharSequence text, int start, int end) {
    // getSize and draw both use this width, so the space reserved for the span matches the
    // rectangle drawn.
    return paint.measureText(text, start, end);
  }
}
