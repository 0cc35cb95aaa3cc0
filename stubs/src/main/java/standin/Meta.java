// Stand-in for the host platform: reads each form's design from metadata/<formId>.json on the class path.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.FieldProp;

/** The designer's metadata: fields, combo labels, bound plug-ins and operations of each form. */
public final class Meta {
    private Meta() {
    }

    /** The form's JSON, or null when the form has no metadata. */
    public static JSONObject get(String formId) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject require(String formId) {
        JSONObject meta = get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + formId);
        }
        return meta;
    }

    /** The tables whose rows this entity reads; an entity's own id unless it names others. */
    public static List<String> tables(String entity) {
        JSONObject meta = get(entity);
        Object table = meta == null ? null : meta.get("table");
        if (table instanceof JSONArray) {
            return ((JSONArray) table).toJavaList(String.class);
        }
        return Collections.singletonList(table == null ? entity : (String) table);
    }

    /** Class names listed under a key such as "plugins" or "listPlugins". */
    public static List<String> list(JSONObject meta, String key) {
        JSONArray array = meta == null ? null : meta.getJSONArray(key);
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    public static DynamicObjectType type(String entity) {
        return type(entity, require(entity).getJSONObject("fields"), require(entity).getJSONObject("combos"));
    }

    private static DynamicObjectType type(String name, JSONObject fields, JSONObject combos) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new FieldProp("id", "id"));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            FieldProp prop;
            if (field.getValue() instanceof JSONObject) {
                prop = new FieldProp(field.getKey(), "entry");
                prop.setEntryType(type(field.getKey(), (JSONObject) field.getValue(), combos));
            } else if (combos != null && combos.containsKey(field.getKey())) {
                List<ValueMapItem> items = new ArrayList<>();
                for (Map.Entry<String, Object> item : combos.getJSONObject(field.getKey()).entrySet()) {
                    items.add(new ValueMapItem(item.getKey(), (String) item.getValue()));
                }
                prop = new BillStatusProp(field.getKey(), (String) field.getValue(), items);
            } else {
                prop = new FieldProp(field.getKey(), (String) field.getValue());
            }
            type.addProperty(prop);
        }
        return type;
    }

    /** Whether a property kind names another entity. */
    public static boolean isReference(String kind) {
        switch (kind) {
            case "id": case "text": case "decimal": case "integer": case "date": case "boolean": case "entry":
                return false;
            default:
                return !kind.startsWith("=");
        }
    }
}
