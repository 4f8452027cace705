/* Stand-in for the host platform's JSON serialization: Gson, dates as epoch milliseconds, rows as their value maps. */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .registerTypeHierarchyAdapter(DynamicObject.class,
                    (JsonSerializer<DynamicObject>) (d, t, c) -> c.serialize(d.getValueMap()))
            .create();

    public static String toJsonString(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
