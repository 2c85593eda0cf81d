/*
 * Callback that receives the file and the share of each failed upload.
 */
package co.garlador.garlador;

import java.io.File;

/**
 * Gets media whose upload failed, so it can be uploaded again later.
 */
interface GifUploadListener {
    void onUploadFailed(File file, Share share);
}
