/*
 * Supplies an overlay image from the app's assets by name and reports its source as "asset".
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A last-frame overlay read from the app's assets.
 */
class AssetFrameOverlay extends FrameOverlay {
    /**
     * Stored in JSON under "filePath" rather than under the field's name.
     */
    @SerializedName("filePath")
    final String assetName;

    AssetFrameOverlay(String assetName) {
        this.assetName = assetName;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetName);
    }

    @Override
    String getSource() {
        return "asset";
    }
}
