/*
 * Two outcomes, one call each: a chooser result with its share id, or a failure with nothing.
 */
package co.garlador.garlador;

/**
 * ApiClient's share callback: the result of the share chooser, and share uploads that failed.
 */
interface ShareResultCallback {
    void onShareResult(boolean completed, String shareId);

    void onFailure();
}
