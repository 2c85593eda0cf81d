/*
 * report writes the static ShareEvent.version, which every ShareEvent can read; the constructor
 * passes its type and id straight to ShareEvent.
 */
package co.garlador.garlador;

/**
 * A tracked event about this install, such as the share target chosen; report() records the host
 * app's version for the session details of later events.
 */
class VersionReporter extends ShareEvent {
    VersionReporter(String type, String deviceId) {
        super(type, deviceId);
    }

    static void report(String appVersion) {
        ShareEvent.version = appVersion;
    }
}
