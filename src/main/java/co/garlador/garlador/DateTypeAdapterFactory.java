/*
 * Gives Gson a DateTypeAdapter for exactly java.util.Date; returning null for any other type,
 * subclasses included, lets Gson try its other factories.
 */
package co.garlador.garlador;

import java.util.Date;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != Date.class) {
            return null;
        }
        return (TypeAdapter<T>) new DateTypeAdapter();
    }
}
