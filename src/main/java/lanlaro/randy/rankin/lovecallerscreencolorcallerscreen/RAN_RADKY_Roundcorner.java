/*
 * Clips every draw of the image to a rounded rectangle sized to the view.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image with rounded corners, a quarter of its shorter side.
 */
public class RAN_RADKY_Roundcorner extends ImageView {
    private final Path clip = new Path();

    public RAN_RADKY_Roundcorner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 120 view the radius is 30.
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        clip.reset();
        clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw bounds only the image; View.draw paints the background
        // earlier, so the background stays square.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
