package co.solvonix.cobrowse;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Turns a response body into the map that RestResource.getValue reads.
 */
public abstract class ResourceMapper {
    /**
     * Copies each top-level field; a JSON null is left out.
     */
    public static HashMap map(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!json.isNull(key)) {
                map.put(key, json.opt(key));
            }
        }
        return map;
    }
}
