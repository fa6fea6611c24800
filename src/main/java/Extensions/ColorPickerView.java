/*
 * Draws a colour wheel: a thick ring painted with a sweep gradient through eight colours, around a
 * disc that shows the current colour. Touching or dragging on the ring turns the touch angle into
 * a position along the colour list, interpolates a colour, paints the disc with it and reports it
 * to the listener with action false. Pressing the disc and releasing inside it reports the disc
 * colour with action true. Sizes scale by ratio except the fixed margins, and onMeasure, onDraw
 * and onTouchEvent all use the same centre offset, so they must change together.
 */
package Extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
  
  private Paint             mPaint;
  private Paint             mCenterPaint;
  /**
   * The gradient spreads these colours evenly around the ring and interpColor splits [0, 1] into
   * length-1 equal steps, so the picked colour matches the one drawn under the finger.
   */
  private final int[]       mColors;
  private OnColorChangedListener    mCListener;
  /**
   * Margins are in pixels and are not scaled by ratio.
   */
  private int MARGIN_HORZ = 32;
  private int MARGIN_VERT = 20;

  public ColorPickerView(Context c, OnColorChangedListener l, int color, int ratio) {
      super(c);
      mCListener = l;
      mColors = new int[] {
          0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
          0xFFFFFF00, 0xFFFFFFFF, 0xFF000000, 
      };
      SweepGradient s = new SweepGradient(0, 0, mColors, null);
      
      mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint.setShader(s);
      mPaint.setStyle(Paint.Style.STROKE);
      // The ring is 32 pixels wide per ratio unit; onDraw subtracts half the width so the ring's
      // outer edge sits at CENTER_X*ratio.
      mPaint.setStrokeWidth(32*ratio);
      
      mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mCenterPaint.setColor(color);
      mCenterPaint.setStrokeWidth(2*ratio);
      this.ratio = ratio;
  }
  
  public void setRatio(int ratio)
  {
	  mPaint.setStrokeWidth(32*ratio);
	  mCenterPaint.setStrokeWidth(2*ratio);
	  this.ratio = ratio;
      // The view's size depends on ratio, so a new layout pass is needed as well as a redraw.
      requestLayout();
      invalidate();
  }
  
  private boolean mTrackingCenter;
  private boolean mHighlightCenter;
  private int ratio;

  @Override 
  protected void onDraw(Canvas canvas) {
      // Example with ratio 2: the stroke is 64, so r = 200 - 32 = 168 and the ring spans radius
      // 136 to 200 around the centre at (232, 220).
      float r = CENTER_X*ratio - mPaint.getStrokeWidth()*0.5f;
      canvas.translate(CENTER_X*ratio +MARGIN_HORZ, CENTER_Y*ratio+MARGIN_VERT);
      rectF.set(-r, -r, r, r);
      canvas.drawOval(rectF, mPaint);
      canvas.drawCircle(0, 0, CENTER_RADIUS*ratio, mCenterPaint);

      // While the disc is pressed, a halo is drawn just outside it: opaque while the finger is
      // still inside, half transparent once it has slid out.
      if (mTrackingCenter) {
          int color = mCenterPaint.getColor();
          mCenterPaint.setStyle(Paint.Style.STROKE);
          
          if (mHighlightCenter) {
              mCenterPaint.setAlpha(0xFF);
          } else {
              mCenterPaint.setAlpha(0x80);
          }
          canvas.drawCircle(0, 0,
                            CENTER_RADIUS*ratio + mCenterPaint.getStrokeWidth(),
                            mCenterPaint);
          
          mCenterPaint.setStyle(Paint.Style.FILL);
          // setAlpha changed the stored colour, so the saved colour is put back together with the
          // FILL style for the next frame.
          mCenterPaint.setColor(color);
      }
  }
  private RectF rectF = new RectF(0, 0, 0, 0);
  
  @Override 
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
      // The measure specs are ignored; ratio 2 gives 464 by 440 pixels.
      setMeasuredDimension((CENTER_X*ratio +MARGIN_HORZ)*2, (CENTER_Y*ratio+MARGIN_VERT)*2); 
  }
  
  private static final int CENTER_X = 100;
  private static final int CENTER_Y = 100;
  private static final int CENTER_RADIUS = 32;
  
  private int floatToByte(float x) {
      return java.lang.Math.round(x);
  }
  private int pinToByte(int n) {
      if (n < 0) {
          n = 0;
      } else if (n > 255) {
          n = 255;
      }
      return n;
  }
  
  private int ave(int s, int d, float p) {
      return s + java.lang.Math.round(p * (d - s));
  }
  
  /**
   * Example: unit 0.5 gives p = 3.5, so i = 3 and p = 0.5, blending 0xFF00FFFF with 0xFF00FF00
   * into 0xFF00FF80 (blue 255 + round(-127.5) = 128).
   */
  private int interpColor(int colors[], float unit) {
      // The ends are clamped so that i+1 never runs past the array.
      if (unit <= 0) {
          return colors[0];
      }
      if (unit >= 1) {
          return colors[colors.length - 1];
      }
      
      float p = unit * (colors.length - 1);
      int i = (int)p;
      p -= i;

      // now p is just the fractional part [0...1) and i is the index
      int c0 = colors[i];
      int c1 = colors[i+1];
      int a = ave(Color.alpha(c0), Color.alpha(c1), p);
      int r = ave(Color.red(c0), Color.red(c1), p);
      int g = ave(Color.green(c0), Color.green(c1), p);
      int b = ave(Color.blue(c0), Color.blue(c1), p);
      
      return Color.argb(a, r, g, b);
  }
  
  private int rotateColor(int color, float rad) {
      float deg = rad * 180 / 3.1415927f;
      int r = Color.red(color);
      int g = Color.green(color);
      int b = Color.blue(color);
      
      ColorMatrix cm = new ColorMatrix();
      ColorMatrix tmp = new ColorMatrix();
      
      cm.setRGB2YUV();
      tmp.setRotate(0, deg);
      cm.postConcat(tmp);
      tmp.setYUV2RGB();
      cm.postConcat(tmp);
      
      final float[] a = cm.getArray();
      
      int ir = floatToByte(a[0] * r +  a[1] * g +  a[2] * b);
      int ig = floatToByte(a[5] * r +  a[6] * g +  a[7] * b);
      int ib = floatToByte(a[10] * r + a[11] * g + a[12] * b);
      
      return Color.argb(Color.alpha(color), pinToByte(ir),
                        pinToByte(ig), pinToByte(ib));
  }
  
  private static final float PI = 3.1415926f;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
      // Coordinates are made relative to the wheel centre, the same offset that onDraw translates
      // by.
      float x = event.getX() - (CENTER_X*ratio+MARGIN_HORZ);
      float y = event.getY() - (CENTER_Y*ratio+MARGIN_VERT);
      boolean inCenter = java.lang.Math.sqrt(x*x + y*y) <= CENTER_RADIUS*ratio;
      
      switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
              mTrackingCenter = inCenter;
              // A press outside the disc hits no break, so it falls through to the move branch and
              // picks a colour at once.
              if (inCenter) {
                  mHighlightCenter = true;
                  invalidate();
                  break;
              }
          case MotionEvent.ACTION_MOVE:
              if (mTrackingCenter) {
                  if (mHighlightCenter != inCenter) {
                      mHighlightCenter = inCenter;
                      invalidate();
                  }
              } else {
                  // With screen y pointing down, atan2 grows clockwise like the gradient, e.g. a
                  // touch straight below the centre gives PI/2 and unit 0.25.
                  float angle = (float)java.lang.Math.atan2(y, x);
                  // need to turn angle [-PI ... PI] into unit [0....1]
                  float unit = angle/(2*PI);
                  if (unit < 0) {
                      unit += 1;
                  }
                  mCenterPaint.setColor(interpColor(mColors, unit));
                  mCListener.colorChanged(mCenterPaint.getColor(),false);
                  invalidate();
              }
              break;
          case MotionEvent.ACTION_UP:
              // Only a press that started on the disc and ends inside it confirms the colour;
              // releasing after sliding off confirms nothing.
              if (mTrackingCenter) {
                  if (inCenter) {
                      mCListener.colorChanged(mCenterPaint.getColor(),true);
                  }
                  mTrackingCenter = false;    // so we draw w/o halo
                  invalidate();
              }
              break;
      }
      // Every event is consumed so that the move and up events of a gesture keep arriving here.
      return true;
  }
  public interface OnColorChangedListener {
	  /**
	   * action is false for colours previewed while dragging on the ring and true when the disc
	   * press confirms the colour.
	   */
	  void colorChanged(int color,boolean action);
  }
}
