package co.garlador.garlador;

import android.net.Uri;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        // Returning null for other types lets Gson consult its other factories.
        if (rawType != Uri.class) {
            return null;
        }

        return (TypeAdapter<T>) new UriTypeAdapter(this);
    }
}
