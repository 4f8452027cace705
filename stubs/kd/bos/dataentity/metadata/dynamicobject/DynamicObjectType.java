/* Stand-in for the host platform's entity type: read from classpath metadata/<entity>.json, else schemaless. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The type of an entity number, with its metadata when the classpath has it. */
    public static DynamicObjectType of(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::load);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Row type of the entry collection held in the given field. */
    public DynamicObjectType getEntryType(String field) {
        return entryTypes.computeIfAbsent(field, DynamicObjectType::new);
    }

    private static DynamicObjectType load(String entity) {
        // Types here come from a JSON file on the classpath, and an entity without one gets an
        // empty type that accepts any field; the platform builds entity types from its own form
        // metadata instead.
        InputStream in = DynamicObjectType.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json");
        if (in == null) {
            return new DynamicObjectType(entity);
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(entity, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicObjectType parse(String name, JsonObject json) {
        DynamicObjectType type = new DynamicObjectType(name);
        JsonObject props = json.getAsJsonObject("properties");
        if (props == null) {
            return type;
        }
        for (Map.Entry<String, JsonElement> e : props.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            LocaleString displayName = p.has("name") ? new LocaleString(p.get("name").getAsString()) : null;
            String ref = p.has("ref") ? p.get("ref").getAsString() : null;
            if (p.has("items")) {
                Map<String, String> items = new LinkedHashMap<>();
                p.getAsJsonObject("items").entrySet().forEach(i -> items.put(i.getKey(), i.getValue().getAsString()));
                type.properties.put(e.getKey(), new ComboProp(e.getKey(), displayName, items));
            } else {
                type.properties.put(e.getKey(), new FieldProp(e.getKey(), displayName, ref));
            }
            if (p.has("properties")) {
                type.entryTypes.put(e.getKey(), parse(e.getKey(), p));
            }
        }
        return type;
    }
}
