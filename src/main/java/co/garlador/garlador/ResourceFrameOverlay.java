/*
 * A FrameOverlay that stores only a drawable resource id and opens it through the ContentResolver
 * as a URI built by GarladorUtils.drawableUri.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A last-frame overlay read from one of the app's drawable resources.
 */
class ResourceFrameOverlay extends FrameOverlay {
    /**
     * Gson reads and writes the id under the key drawableResource, whatever the field is called.
     */
    @SerializedName("drawableResource")
    final int resourceId;

    ResourceFrameOverlay(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    InputStream openStream(Context context) throws FileNotFoundException {
        // When the URI cannot be opened, openInputStream's FileNotFoundException goes to the
        // caller.
        return context.getContentResolver().openInputStream(Uri.parse(GarladorUtils.drawableUri(resourceId, context)));
    }

    @Override
    String getSource() {
        return "drawable";
    }
}
