/*
 * Gson factory that returns UriTypeAdapter only when the requested raw type is exactly Uri, and
 * null otherwise so Gson tries other factories.
 */
package co.garlador.garlador;

import android.net.Uri;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (type.getRawType() != Uri.class) {
            return null;
        }

        return (TypeAdapter<T>) new UriTypeAdapter();
    }
}
