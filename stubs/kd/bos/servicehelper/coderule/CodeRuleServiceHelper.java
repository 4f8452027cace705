/* Stand-in for the host platform's code rule service: numbers "<entity>-000001" from a counter per entity; recycled numbers are handed out again first. */
package kd.bos.servicehelper.coderule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();
    private static final Map<String, Deque<String>> RECYCLED = new HashMap<>();

    public static synchronized String getNumber(String entity, DynamicObject dataObj, String orgId) {
        Deque<String> recycled = RECYCLED.get(entity);
        if (recycled != null && !recycled.isEmpty()) {
            return recycled.poll();
        }
        return String.format("%s-%06d", entity, COUNTERS.merge(entity, 1, Integer::sum));
    }

    public static synchronized boolean recycleNumber(String entity, DynamicObject dataObj, String orgId, String number) {
        if (number == null || number.isEmpty()) {
            return false;
        }
        RECYCLED.computeIfAbsent(entity, k -> new ArrayDeque<>()).add(number);
        return true;
    }
}
