package co.garlador.garlador;

import android.graphics.BitmapFactory;

/** Runnable that reads the dimensions of the first decodable preview frame and shows it */
class GifFrameLoader implements Runnable {
    final GifImageView gifView;
    GifFrameLoader(GifImageView gifImageView) {
        this.gifView = gifImageView;
    }
    @Override
    public void run() {
        BitmapFactory.Options dimensions = null;
        int counter = 0;
        // Pulls frames until one decodes with positive dimensions. Null frames still count, and
        // the loop ends on a null frame once the count reaches the frame total.
        while (true) {
            PreviewFrame frame = gifView.previewData.getNextFrame();
            if (frame == null && counter >= gifView.previewData.getNumberOfFrames()) {
                break;
            }

            counter++;

            if (frame != null) {
                dimensions = GifImageView.readFrameDimensions(frame);

                if (dimensions.outHeight < 1 || dimensions.outWidth < 1) {
                    Diagnostics.logVerbose("Unable to decode frame from %s, ignoring", frame.path);
                } else {
                    break;
                }
            }
        }
        // Nothing is shown if no frame was ever returned or none decoded.
        if (dimensions != null && dimensions.outHeight > 0 && dimensions.outWidth > 0) {
            gifView.displayPlaceholder(dimensions);
            gifView.preloadFirstFrame();
        }
    }
}
