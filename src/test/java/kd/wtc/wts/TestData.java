package kd.wtc.wts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;

/** Rows for the tests: an empty store, a current user, and short ways to store and build rows. */
public final class TestData {
    private TestData() {
    }

    /** Empties the store and the plugin registry and makes user 1 the current user. */
    public static void reset() {
        MemoryStore.clear();
        WTCPluginProxyFactory.clear();
        RequestContext.get().setCurrUserId(1L);
    }

    /** A new row of the entity with the given field/value pairs, not yet stored. */
    public static DynamicObject row(String entity, Object... fieldsAndValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            dy.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return dy;
    }

    /** Stores a new row and returns its id. */
    public static long save(String entity, Object... fieldsAndValues) {
        DynamicObject dy = row(entity, fieldsAndValues);
        new HRBaseServiceHelper(entity).saveOne(dy);
        return dy.getLong("id");
    }

    /** The day at 00:00, from yyyy-MM-dd. */
    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
