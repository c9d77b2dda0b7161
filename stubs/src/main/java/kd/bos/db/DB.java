// Stand-in for the host platform: raw SQL, run for real on a fresh in-memory H2 database per statement.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import standin.Meta;
import standin.Store;
import standin.Values;

/**
 * Each statement runs on its own empty H2 database. Before it runs, every table the statement names
 * is created and filled from the store: a table is found by the metadata's "alias" (the header of
 * an entity) or by its "entryAliases" ({"entryentity": "t_..."}, the rows of an entry). Columns:
 * header fid; entry fid (the header's id), fentryid (the row's id); a field f&lt;field&gt;; a
 * reference f&lt;field&gt;id (0 when empty). After it runs, changed, removed and added rows are
 * copied back into the store (no operation plug-ins run, as with the host's raw SQL).
 */
public class DB {
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static Map<String, Table> index;

    /** A table the stand-in can build: an entity's header (entry null) or one of its entries. */
    private static final class Table {
        final String alias;
        final String entity;
        final String entry;

        Table(String alias, String entity, String entry) {
            this.alias = alias;
            this.entity = entity;
            this.entry = entry;
        }

        DynamicObjectType type() {
            DynamicObjectType header = Meta.type(entity);
            if (entry == null) {
                return header;
            }
            DynamicProperty p = header.getProperty(entry);
            if (!(p instanceof DynamicCollectionProperty)) {
                throw new IllegalStateException(entity + " has no entry " + entry + " for table " + alias);
            }
            return ((DynamicCollectionProperty) p).getItemType();
        }
    }

    /**
     * The route is ignored here, since every statement runs on its own in-memory H2 database,
     * unlike the host, where the route picks the database that the statement goes to.
     */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(sql, Collections.singletonList(params == null ? new Object[0] : params), false);
        return true;
    }

    /** Runs the statement once per parameter row; a parameter may be a SqlParameter or a plain value. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(sql, params, true);
    }

    /**
     * The table name is ignored here, so every id is the store's next id, unlike the host, which
     * generates the id for the named table.
     */
    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    private static synchronized int[] run(String sql, List<Object[]> paramRows, boolean batch) {
        // Only tables listed in the metadata exist here, so SQL that names any other table fails
        // in H2 and comes out as an IllegalStateException, unlike the host, whose database holds
        // all its tables.
        List<Table> tables = tablesNamed(sql);
        // Anything the statement makes that the metadata does not list, such as a new table, is
        // lost with this database when the statement ends, whereas on the host it stays in the
        // database.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (Table t : tables) {
                create(conn, t);
            }
            int[] counts;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (batch) {
                    for (Object[] row : paramRows) {
                        bind(ps, row);
                        ps.addBatch();
                    }
                    counts = paramRows.isEmpty() ? new int[0] : ps.executeBatch();
                } else {
                    bind(ps, paramRows.get(0));
                    ps.execute();
                    counts = new int[]{Math.max(ps.getUpdateCount(), 0)};
                }
            }
            copyBack(conn, tables);
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " in: " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            ps.setObject(i + 1, jdbc(v));
        }
    }

    private static Object jdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        return v;
    }

    // ---- tables -------------------------------------------------------------------------------

    private static List<Table> tablesNamed(String sql) {
        Map<String, Table> idx = index();
        Set<String> seen = new HashSet<>();
        List<Table> out = new ArrayList<>();
        Matcher m = WORD.matcher(sql.replaceAll("'([^']|'')*'", "''"));
        while (m.find()) {
            String w = m.group().toLowerCase();
            Table t = idx.get(w);
            if (t != null && seen.add(w)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Column name of each stored property of a type (id is fid or fentryid). */
    private static Map<String, String> columns(DynamicObjectType type, boolean entry) {
        Map<String, String> cols = new LinkedHashMap<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            if ("id".equals(name)) {
                cols.put(name, entry ? "fentryid" : "fid");
            } else if (p instanceof DynamicCollectionProperty) {
                continue;
            } else if (p instanceof BasedataProp) {
                cols.put(name, "f" + name.toLowerCase() + "id");
            } else {
                cols.put(name, "f" + name.toLowerCase());
            }
        }
        return cols;
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return Meta.isTextKeyed(((BasedataProp) p).getBaseEntityId()) ? "VARCHAR" : "BIGINT";
        }
        switch (p.getKind()) {
            case "integer":
                return "INTEGER";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** The value a property has in its column. */
    private static Object columnValue(DynamicObject row, DynamicProperty p) {
        Object v = row.get(p.getName());
        if (p instanceof BasedataProp) {
            Object id = Store.key(v);
            return id == null ? 0L : id;
        }
        if ("id".equals(p.getName())) {
            Long id = Values.toLong(v);
            return id == null ? 0L : id;
        }
        return jdbc(v);
    }

    private static void create(Connection conn, Table t) throws SQLException {
        DynamicObjectType type = t.type();
        boolean entry = t.entry != null;
        Map<String, String> cols = columns(type, entry);
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t.alias).append(" (");
        List<String> names = new ArrayList<>();
        if (entry) {
            ddl.append("fid BIGINT, ");
            names.add("fid");
        }
        for (Map.Entry<String, String> c : cols.entrySet()) {
            ddl.append(c.getValue()).append(' ').append(sqlType(type.getProperty(c.getKey()))).append(", ");
            names.add(c.getValue());
        }
        ddl.setLength(ddl.length() - 2);
        ddl.append(')');
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.toString());
        }
        String insert = "INSERT INTO " + t.alias + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            for (DynamicObject stored : Store.rows(t.entity)) {
                DynamicObject header = Store.copy(stored);
                List<DynamicObject> rows = entry
                        ? header.getDynamicObjectCollection(t.entry) : Collections.singletonList(header);
                for (DynamicObject row : rows) {
                    int i = 1;
                    if (entry) {
                        ps.setObject(i++, Values.toLong(header.getPkValue()));
                    }
                    for (String prop : cols.keySet()) {
                        ps.setObject(i++, columnValue(row, type.getProperty(prop)));
                    }
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        }
    }

    // ---- copy back ----------------------------------------------------------------------------

    private static List<Map<String, Object>> read(Connection conn, String table) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), fromJdbc(rs.getObject(i)));
                }
                out.add(row);
            }
        }
        return out;
    }

    /** A date as a plain Date; a decimal without the column's trailing zeros. */
    private static Object fromJdbc(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    private static void copyBack(Connection conn, List<Table> tables) throws SQLException {
        Map<String, List<Table>> byEntity = new LinkedHashMap<>();
        for (Table t : tables) {
            byEntity.computeIfAbsent(t.entity, k -> new ArrayList<>()).add(t);
        }
        for (Map.Entry<String, List<Table>> e : byEntity.entrySet()) {
            String entity = e.getKey();
            Map<Long, Map<String, Object>> headers = null;
            Map<String, Map<Long, List<Map<String, Object>>>> entries = new LinkedHashMap<>();
            for (Table t : e.getValue()) {
                List<Map<String, Object>> rows = read(conn, t.alias);
                if (t.entry == null) {
                    headers = new LinkedHashMap<>();
                    for (Map<String, Object> r : rows) {
                        headers.put(Values.toLong(r.get("fid")), r);
                    }
                } else {
                    Map<Long, List<Map<String, Object>>> byHeader = new LinkedHashMap<>();
                    for (Map<String, Object> r : rows) {
                        byHeader.computeIfAbsent(Values.toLong(r.get("fid")), k -> new ArrayList<>()).add(r);
                    }
                    entries.put(t.entry, byHeader);
                }
            }
            Set<Long> known = new TreeSet<>();
            for (DynamicObject stored : Store.rows(entity)) {
                Long id = Values.toLong(stored.getPkValue());
                known.add(id);
                if (headers != null && !headers.containsKey(id)) {
                    Store.delete(entity, id);
                    continue;
                }
                DynamicObject obj = Store.load(entity, id);
                boolean changed = headers != null && apply(obj, headers.get(id), false);
                for (Map.Entry<String, Map<Long, List<Map<String, Object>>>> en : entries.entrySet()) {
                    changed |= applyEntry(obj, en.getKey(), en.getValue().getOrDefault(id, Collections.emptyList()));
                }
                if (changed) {
                    Store.save(obj);
                }
            }
            if (headers != null) {
                for (Map.Entry<Long, Map<String, Object>> h : headers.entrySet()) {
                    if (h.getKey() != null && !known.contains(h.getKey())) {
                        DynamicObject obj = new DynamicObject(Meta.type(entity));
                        apply(obj, h.getValue(), false);
                        for (Map.Entry<String, Map<Long, List<Map<String, Object>>>> en : entries.entrySet()) {
                            applyEntry(obj, en.getKey(), en.getValue().getOrDefault(h.getKey(), Collections.emptyList()));
                        }
                        Store.save(obj);
                    }
                }
            }
        }
    }

    /** Sets the row's properties whose column value differs; true if any did. */
    private static boolean apply(DynamicObject row, Map<String, Object> values, boolean entry) {
        boolean changed = false;
        DynamicObjectType type = row.getDataEntityType();
        for (Map.Entry<String, String> c : columns(type, entry).entrySet()) {
            if (!values.containsKey(c.getValue())) {
                continue;
            }
            DynamicProperty p = type.getProperty(c.getKey());
            Object now = values.get(c.getValue());
            if (Values.compare(columnValue(row, p), now) == 0) {
                continue;
            }
            if (p instanceof BasedataProp || "id".equals(p.getName())) {
                Object id = Store.key(now);
                row.set(p.getName(), Store.isEmptyKey(id) ? null : id);
            } else {
                row.set(p.getName(), now);
            }
            changed = true;
        }
        return changed;
    }

    private static boolean applyEntry(DynamicObject header, String entry, List<Map<String, Object>> rows) {
        DynamicObjectCollection coll = header.getDynamicObjectCollection(entry);
        Map<Long, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            byId.put(Values.toLong(r.get("fentryid")), r);
        }
        boolean changed = false;
        Set<Long> kept = new HashSet<>();
        for (Iterator<DynamicObject> it = coll.iterator(); it.hasNext(); ) {
            DynamicObject row = it.next();
            Long id = Values.toLong(row.getPkValue());
            Map<String, Object> r = byId.get(id);
            if (r == null) {
                it.remove();
                changed = true;
            } else {
                kept.add(id);
                changed |= apply(row, r, true);
            }
        }
        for (Map.Entry<Long, Map<String, Object>> r : byId.entrySet()) {
            if (!kept.contains(r.getKey())) {
                apply(coll.addNew(), r.getValue(), true);
                changed = true;
            }
        }
        return changed;
    }

    // ---- alias index --------------------------------------------------------------------------

    private static synchronized Map<String, Table> index() {
        if (index == null) {
            Map<String, Table> m = new HashMap<>();
            for (String id : metadataIds()) {
                JSONObject json = readMetadata(id);
                if (json == null) {
                    continue;
                }
                String alias = json.getString("alias");
                if (alias != null && !alias.isEmpty()) {
                    m.put(alias.toLowerCase(), new Table(alias, id, null));
                }
                JSONObject entryAliases = json.getJSONObject("entryAliases");
                if (entryAliases != null) {
                    for (String entry : entryAliases.keySet()) {
                        String a = entryAliases.getString(entry);
                        m.put(a.toLowerCase(), new Table(a, id, entry));
                    }
                }
            }
            index = m;
        }
        return index;
    }

    private static JSONObject readMetadata(String id) {
        try (InputStream in = DB.class.getResourceAsStream("/metadata/" + id + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The ids of every metadata/&lt;id&gt;.json on the class path (directories and jars). */
    private static Set<String> metadataIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        for (Path p : dir) {
                            String n = p.getFileName().toString();
                            ids.add(n.substring(0, n.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata on the class path", e);
        }
        return ids;
    }
}
