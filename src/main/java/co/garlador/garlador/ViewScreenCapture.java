/*
 * A ViewCapturer that rejects views without a size in prepareView and, in capture, draws the view
 * into a new ARGB_8888 bitmap sized to the crop area times the scale, then records that size
 * through setSize.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Captures a View by drawing it into a Bitmap, cropped to the recording's rect and scaled down by
 * the downsizing factor when that is above 1.
 */
class ViewScreenCapture extends ViewCapturer {
    private final double maxDownsizingFactor;

    ViewScreenCapture(double maxDownsizingFactor) {
        this.maxDownsizingFactor = maxDownsizingFactor;
    }

    @Override
    protected void prepareView(View targetView) throws CaptureException {
        if (targetView == null || targetView.getWidth() <= 0 || targetView.getHeight() <= 0) {
            throw new CaptureException("View is missing or has not been laid out");
        }
    }

    @Nullable
    @Override
    public CaptureFrame capture(@Nullable View view, @Nullable Rect crop) {
        super.capture(view, crop);
        // Returns null without drawing when the capturer is not prepared or the view has no size.
        if (!isPrepared() || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        final Rect area = crop != null ? crop : new Rect(0, 0, view.getWidth(), view.getHeight());
        // A factor at or below 1 means no scaling. Example: factor 2 on a 300 by 200 area gives
        // scale 0.5 and a 150 by 100 bitmap.
        final double scale = maxDownsizingFactor > 1 ? 1 / maxDownsizingFactor : 1;
        // The cast truncates, and max keeps at least 1 pixel because createBitmap rejects a zero
        // size: factor 4 on a 3-pixel side gives 0.75, raised to 1.
        final int width = Math.max(1, (int) (area.width() * scale));
        final int height = Math.max(1, (int) (area.height() * scale));
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Scaling comes before the translate, so the crop's top-left corner lands on the bitmap's
        // origin and the offset is applied in view pixels.
        canvas.scale((float) scale, (float) scale);
        canvas.translate(-area.left, -area.top);
        view.draw(canvas);
        setSize(width, height);
        return new CaptureFrame(bitmap);
    }
}
