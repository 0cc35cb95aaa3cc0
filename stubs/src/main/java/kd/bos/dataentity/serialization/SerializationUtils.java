// Stand-in for the host platform: turns an object into JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
