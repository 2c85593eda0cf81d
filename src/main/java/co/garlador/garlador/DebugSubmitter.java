/*
 * Declares one call through which a whole map of debug or error data is handed over.
 */
package co.garlador.garlador;

import java.util.Map;

/**
 * Sends debug data and error reports to the backend.
 */
interface DebugSubmitter {
    void submit(Map<String, Object> data);
}
