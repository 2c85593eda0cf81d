package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Gson type of the stored score map, activity key to score.
 */
class FrecencyScoresType extends TypeToken<Map<String, Long>> {
}
