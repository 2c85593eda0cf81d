/*
 * Wraps local storage and returns its stored identifier as the device id, keeping no cached copy
 * of its own.
 */
package co.garlador.garlador;

/**
 * Identifies this install of the app.
 */
class DeviceInfo {
    private final LocalStorage storage;

    DeviceInfo(LocalStorage storage) {
        this.storage = storage;
    }

    String getDeviceId() {
        return storage.getIdentifier();
    }
}
