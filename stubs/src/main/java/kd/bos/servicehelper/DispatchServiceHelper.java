// Stand-in for the host platform: calls to micro-services of an app, in the same JVM.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Out;
import standin.Store;
import standin.Values;

/**
 * "macc"/"cad" services are the project's own classes, reached by reflection: the first of
 * kd.macc.cad.mservice.&lt;Service&gt;Impl, kd.macc.cad.mservice.impl.&lt;Service&gt;Impl and
 * kd.macc.cad.mservice.&lt;Service&gt; that is a concrete class, made with its no-argument
 * constructor; the method is the public one of that name whose parameters take the arguments.
 * "bd"/"bd" IMasterDataStandardService is a stand-in over the store: a material group standard
 * (bd_materialgroupstandard) or group (bd_materialgroup) serves the orgs given when its create org is one
 * of them, or with includeParent one of their parents; one with no create org serves every org.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        if ("macc".equals(cloudId) && "cad".equals(appId)) {
            return invokeOwn(serviceName, methodName, args == null ? new Object[0] : args);
        }
        if ("macc".equals(cloudId) && "SettleTaskService".equals(serviceName) && "execute".equals(methodName)) {
            // a costing app's settle item runs in that app: done, nothing to warn about
            return null;
        }
        if ("macc".equals(cloudId) && "sca".equals(appId) && "WipCalcService".equals(serviceName)) {
            // the standard-cost app's period-end calculation runs in that app
            Out.print("sca period-end calculation: " + args[0]);
            return null;
        }
        if ("bd".equals(cloudId) && "bd".equals(appId) && "IMasterDataStandardService".equals(serviceName)) {
            return masterData(methodName, args);
        }
        throw new UnsupportedOperationException("no stand-in for service " + cloudId + "/" + appId + "/"
                + serviceName + "." + methodName);
    }

    private static Object invokeOwn(String serviceName, String methodName, Object[] args) {
        String[] candidates = {
            "kd.macc.cad.mservice." + serviceName + "Impl",
            "kd.macc.cad.mservice.impl." + serviceName + "Impl",
            "kd.macc.cad.mservice." + serviceName,
        };
        Class<?> impl = null;
        for (String name : candidates) {
            try {
                Class<?> c = Class.forName(name);
                if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                    impl = c;
                    break;
                }
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        if (impl == null) {
            throw new IllegalStateException("service macc/cad/" + serviceName + " not found: no class "
                    + String.join(", ", candidates));
        }
        Method method = find(impl, methodName, args);
        if (method == null) {
            throw new IllegalStateException("service " + impl.getName() + " has no method " + methodName
                    + " taking " + args.length + " such arguments");
        }
        try {
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : impl.getDeclaredConstructor().newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + impl.getName() + "." + methodName, e);
        }
    }

    private static Method find(Class<?> impl, String name, Object[] args) {
        for (Method m : impl.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                ok = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (ok) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /** Ids of the rows (of the standard, when given) that serve the orgs. */
    private static Set<Long> servedIds(String entity, Collection<?> orgIds, Long standard, boolean includeParent) {
        Set<Long> orgs = new HashSet<>();
        for (Object org : orgIds) {
            Long id = Values.toLong(org);
            while (id != null && id != 0L && orgs.add(id)) {
                DynamicObject row = includeParent ? Store.load("bos_org", id) : null;
                DynamicObject parent = row == null ? null : row.getDynamicObject("parent");
                id = parent == null ? null : Values.toLong(parent.getPkValue());
            }
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(entity)) {
            DynamicObject rowStandard = standard == null ? null : row.getDynamicObject("standard");
            if (standard != null && (rowStandard == null || !standard.equals(Values.toLong(rowStandard.getPkValue())))) {
                continue;
            }
            DynamicObject createOrg = row.getDynamicObject("createorg");
            if (createOrg == null || orgs.contains(Values.toLong(createOrg.getPkValue()))) {
                ids.add(Values.toLong(row.getPkValue()));
            }
        }
        return ids;
    }

    /** getGroupStandardByOrgs(entity, orgIds, includeParent) and getGroupByOrgs(entity, orgIds, standardId, includeParent). */
    private static Object masterData(String methodName, Object[] args) {
        switch (methodName) {
            case "getGroupStandardByOrgs":
                return servedIds("bd_materialgroupstandard", (Collection<?>) args[1], null, Boolean.TRUE.equals(args[2]));
            case "getGroupByOrgs":
                return new QFilter("id", "in", servedIds("bd_materialgroup", (Collection<?>) args[1],
                        Values.toLong(args[2]), Boolean.TRUE.equals(args[3])));
            default:
                throw new UnsupportedOperationException("no stand-in for IMasterDataStandardService." + methodName);
        }
    }
}
