/*
 * Measures, draws and touches a ColorPickerView in Robolectric's native graphics mode, so drawn
 * pixels are real and can be read back. setUp makes a picker at ratio 1 starting at START and
 * records each callback as the colour's hex digits and its boolean. The touch tests then compare
 * that record: ring touches preview, and only a press that starts and ends in the centre disc
 * confirms.
 */
package Extensions;

import static org.junit.Assert.assertEquals;

import Runtime.MMFRuntime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerViewTest {
    private static final int START = 0xFF123456;
    private final List<String> heard = new ArrayList<>();
    private ColorPickerView picker;

    @Before
    public void setUp() {
        MMFRuntime runtime = Robolectric.buildActivity(MMFRuntime.class).setup().get();
        picker = new ColorPickerView(runtime, (color, action) -> heard.add(Integer.toHexString(color) + " " + action), START, 1);
    }

    /** A finger at (dx, dy) from the ring's centre, which lies at (132, 120) at ratio 1. */
    private void touch(int action, float dx, float dy) {
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 132 + dx, 120 + dy, 0));
    }

    @Test
    public void drawsTheRingAndTheCentreDiscAtItsRatio() {
        picker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // At ratio 1 the view measures 264 × 240, so its middle is the centre (132, 120).
        assertEquals(264, picker.getMeasuredWidth());
        assertEquals(240, picker.getMeasuredHeight());
        picker.layout(0, 0, 264, 240);
        Bitmap bitmap = Bitmap.createBitmap(264, 240, Bitmap.Config.ARGB_8888);
        picker.draw(new Canvas(bitmap));
        // The centre disc is filled with the current colour, here START.
        assertEquals(START, bitmap.getPixel(132, 120));
        // The ring's red stop, to within the gradient's rounding.
        assertEquals(0xF00000, bitmap.getPixel(132 + 84, 120) & 0xF0F0F0);
        picker.setRatio(2);
        picker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Each ratio step adds 200 to both sides: 264 + 200 = 464 and 240 + 200 = 440.
        assertEquals(464, picker.getMeasuredWidth());
        assertEquals(440, picker.getMeasuredHeight());
    }

    @Test
    public void aTouchOnTheRingPreviewsItsColourAndAPressInTheCentreConfirmsIt() {
        touch(MotionEvent.ACTION_DOWN, 84, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 84);
        touch(MotionEvent.ACTION_MOVE, -84, 0);
        touch(MotionEvent.ACTION_UP, -84, 0);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // The down and each move on the ring preview with false, and the lift on the ring adds
        // nothing. The centre press confirms the last previewed colour, even when released 10 px
        // off centre on both axes.
        assertEquals(Arrays.asList("ffff0000 false", "ff4000ff false", "ff00ff7f false", "ff00ff7f true"), heard);
    }

    @Test
    public void aPressThatStartsOnTheRingOrLeavesTheCentreConfirmsNothing() {
        touch(MotionEvent.ACTION_DOWN, 84, 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 84, 0);
        touch(MotionEvent.ACTION_UP, 84, 0);
        // Only the first preview remains, because a press must both start and end in the centre to
        // confirm.
        assertEquals(Arrays.asList("ffff0000 false"), heard);
    }

    @Test
    public void atALargerRatioAPressAnywhereInTheDrawnCentreDiscConfirms() {
        picker.setRatio(3);
        // The centre lies at (332, 320) and the disc's radius is 96: a press 60 px right of the centre.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 392, 320, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 392, 320, 0));
        // No ring touch came first, so the confirmed colour is still START.
        assertEquals(Arrays.asList("ff123456 true"), heard);
    }
}
