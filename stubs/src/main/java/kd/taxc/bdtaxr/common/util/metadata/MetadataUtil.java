// Stand-in for the host's tax base library: the field names of an entity, for a query.
package kd.taxc.bdtaxr.common.util.metadata;

import com.alibaba.fastjson.JSONObject;

import standin.Meta;

public class MetadataUtil {
    /** The entity's fields that hold values of their own, joined by commas. */
    public static String getAllFieldToQuery(String entity) {
        StringBuilder fields = new StringBuilder("id");
        JSONObject meta = Meta.require(entity).getJSONObject("fields");
        meta.forEach((name, kind) -> {
            if (kind instanceof String && !((String) kind).startsWith("=")) {
                fields.append(',').append(name);
            }
        });
        return fields.toString();
    }

    public static String getAllSubFieldString(String entity) {
        return getAllFieldToQuery(entity);
    }
}
