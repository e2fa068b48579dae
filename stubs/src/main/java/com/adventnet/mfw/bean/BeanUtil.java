// Stand-in for the maker's framework host (com.adventnet.mfw.bean): looks up the framework's beans by name
// ("Persistence" and its cached/lite variants, "Scheduler"). Each bean is the stand-in's singleton, made on first use.
package com.adventnet.mfw.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {
    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();
    private static final Map<String, String> CLASSES = Map.of(
            "Persistence", "com.adventnet.persistence.PersistenceImpl",
            "PureCachedPersistence", "com.adventnet.persistence.PersistenceImpl",
            "CachedPersistence", "com.adventnet.persistence.PersistenceImpl",
            "PersistenceLite", "com.adventnet.persistence.PersistenceImpl",
            "DBSyncPersistence", "com.adventnet.persistence.PersistenceImpl",
            "Scheduler", "com.adventnet.taskengine.internal.SchedulerImpl");

    public static Object lookup(String name) {
        return BEANS.computeIfAbsent(name, n -> {
            String cls = CLASSES.get(n);
            if (cls == null) {
                throw new IllegalArgumentException("No bean named " + n);
            }
            try {
                return Class.forName(cls).getMethod("getInstance").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make bean " + n, e);
            }
        });
    }
}
