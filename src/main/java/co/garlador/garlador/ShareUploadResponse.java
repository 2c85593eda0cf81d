/*
 * A reply holder with one field, read through getUserId; it is null until filled.
 */
package co.garlador.garlador;

/**
 * The backend's reply to a share upload: the user id it gave this device.
 */
class ShareUploadResponse {
    private String userId;

    String getUserId() {
        return userId;
    }
}
