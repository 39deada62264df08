package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills as progress goes from 0 to 100, with the number in its middle. The owner sets progress
 * directly; the view redraws itself until the ring is full.
 */
public class DonutProgress extends View {
    public int progress;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the width, and the oval is inset by one stroke so the line
        // stays inside the view. Example: width 200 gives stroke 20 and an oval from 20 to 180.
        float stroke = getWidth() / 10f;
        ring.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        ring.setColor(Color.DKGRAY);
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(Color.rgb(255, 152, 0));
        // Starts at twelve o'clock and sweeps 3.6 degrees per percent, capped at 100. Example: 50
        // sweeps 180 degrees.
        canvas.drawArc(bounds, -90, Math.min(progress, 100) * 3.6f, false, ring);
        text.setTextSize(getHeight() / 4f);
        // Moving the baseline by half of ascent plus descent centres the text vertically.
        canvas.drawText(Math.min(progress, 100) + "%", getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
        // Redraws every 100 ms until progress reaches 100, so the owner only needs to set the
        // field.
        if (progress < 100)
            postInvalidateDelayed(100);
    }
}
