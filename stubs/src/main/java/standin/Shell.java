// Stand-in for the host platform: the program's start; reads commands, one a line, and prints what each did.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Commands: load FILE | user ID [ORG] (the user and the org they work in) | app APP |
 * open FORM [bill|list|form] [PK] [k=v ...] | set FIELD VALUE [ROW] |
 * addrow ENTRY | delrow ENTRY ROW... | select PK... | click KEY | item TOOLBAR ITEM | op KEY |
 * f7 FIELD [ROW [PK...]] (picks rows of the F7 list) | confirm Yes|No | close [DATA|map:JSON|date:DATE] | show | query ENTITY [FIELDS] |
 * import ENTITY FILE [single]. Lines starting with # are comments. On a form: rowclick ENTRY ROW [FIELD] (clicks an
 * entry row, on a field) | link FIELD ROW (clicks an entry cell's link) | progress (time passes: started progress
 * bars tick, started countdowns end).
 * On a list: search FIELD [VALUE...] (sets a filter panel column, none clears it, and searches) | filterf7 FIELD
 * (the F7 list of a panel column) | openrow PK (opens a row's bill) | link FIELD PK (clicks a row's link cell);
 * item TOOLBAR new opens a new bill.
 */
public class Shell {
    private static final Deque<FormView> FORMS = new ArrayDeque<>();
    private static String appId;
    /** The main page: as in the host, a form opened from the menu sits on it. */
    private static FormView mainPage;
    private static Path base = Paths.get(".");

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            run(Paths.get(args[0]));
        } else {
            run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
    }

    public static void run(Path script) throws IOException {
        run(Files.newBufferedReader(script, StandardCharsets.UTF_8), script.toAbsolutePath().getParent());
    }

    public static void run(Reader in) throws IOException {
        run(in, Paths.get("."));
    }

    /** Runs the commands; files the script names are read from dir. */
    public static void run(Reader in, Path dir) throws IOException {
        base = dir;
        FORMS.clear();
        Store.clear();
        appId = null;
        mainPage = null;
        RequestContext.get().setOrgId(0L);
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Out.print("> " + line);
            FormView.newRequest();
            try {
                execute(line.split("\\s+"));
            } catch (RuntimeException e) {
                Out.print("failed: " + e);
            }
        }
    }

    /** A child form a view opened becomes the current form. */
    static void opened(FormView view) {
        FORMS.push(view);
    }

    private static FormView current() {
        while (!FORMS.isEmpty() && FORMS.peek().isClosed()) {
            FORMS.pop();
        }
        if (FORMS.isEmpty()) {
            throw new IllegalStateException("no form open");
        }
        return FORMS.peek();
    }

    private static void execute(String[] w) throws IOException {
        switch (w[0]) {
            case "load":
                Store.loadJson(new String(Files.readAllBytes(base.resolve(w[1])), StandardCharsets.UTF_8));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w[1]));
                RequestContext.get().setOrgId(w.length > 2 ? Long.parseLong(w[2]) : 0L);
                break;
            case "app":
                appId = w[1];
                break;
            case "open":
                open(w);
                break;
            case "set":
                current().getModel().setValue(w[1], "null".equals(w[2]) ? null : w[2],
                        w.length > 3 ? Integer.parseInt(w[3]) : -1);
                break;
            case "addrow":
                current().getModel().createNewEntryRow(w[1]);
                break;
            case "delrow":
                int[] rows = new int[w.length - 2];
                for (int i = 2; i < w.length; i++) {
                    rows[i - 2] = Integer.parseInt(w[i]);
                }
                current().getModel().deleteEntryRows(w[1], rows);
                break;
            case "select":
                List<Long> ids = new ArrayList<>();
                for (String id : Arrays.copyOfRange(w, 1, w.length)) {
                    ids.add(Long.valueOf(id));
                }
                ((ListView) current()).select(ids);
                break;
            case "click":
                current().click(w[1]);
                break;
            case "item":
                current().itemClick(w[1], w[2]);
                break;
            case "op":
                current().invokeOperation(w[1]);
                break;
            case "f7":
                List<Long> picks = new ArrayList<>();
                for (int i = 3; i < w.length; i++) {
                    picks.add(Long.valueOf(w[i]));
                }
                current().f7(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0, picks);
                break;
            case "confirm":
                current().answerConfirm(MessageBoxResult.valueOf(w[1]));
                break;
            case "close":
                FormView view = current();
                if (w.length > 1) {
                    view.returnDataToParent(w[1].startsWith("map:") ? returnedMap(w[1].substring(4))
                            : w[1].startsWith("date:") ? Values.toDate(w[1].substring(5)) : w[1]);
                }
                view.close();
                break;
            case "search":
                ((ListView) current()).search(w[1], new ArrayList<>(Arrays.asList(w).subList(2, w.length)));
                break;
            case "filterf7":
                ((ListView) current()).filterF7(w[1]);
                break;
            case "openrow":
                ((ListView) current()).showBill(Long.valueOf(w[1]));
                break;
            case "link":
                if (current() instanceof ListView) {
                    ((ListView) current()).linkClick(w[1], Long.valueOf(w[2]));
                } else {
                    current().hyperLinkClick(w[1], Integer.parseInt(w[2]));
                }
                break;
            case "rowclick":
                current().rowClick(w[1], Integer.parseInt(w[2]), w.length > 3 ? w[3] : null);
                break;
            case "progress":
                current().progress();
                break;
            case "show":
                if (w.length > 1) {
                    current().showRows(w[1]);
                } else {
                    current().show();
                }
                break;
            case "query":
                query(w);
                break;
            case "import":
                Importer.run(w[1], new String(Files.readAllBytes(base.resolve(w[2])), StandardCharsets.UTF_8),
                        !(w.length > 3 && "single".equals(w[3])), appId);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private static void open(String[] w) {
        String formId = w[1];
        Meta meta = Meta.get(formId);
        String kind = meta.isBill() ? "bill" : "form";
        int i = 2;
        if (w.length > i && Arrays.asList("bill", "list", "form").contains(w[i])) {
            kind = w[i++];
        }
        FormShowParameter p;
        if ("list".equals(kind)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(formId);
            p = lsp;
        } else if ("bill".equals(kind)) {
            BillShowParameter bsp = new BillShowParameter();
            if (w.length > i && !w[i].contains("=")) {
                bsp.setPkId(Long.valueOf(w[i++]));
                bsp.setStatus(kd.bos.bill.OperationStatus.EDIT);
            }
            p = bsp;
        } else {
            p = new FormShowParameter();
        }
        if (p.getFormId() == null) {
            p.setFormId(formId);
        }
        p.setAppId(appId);
        for (; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            String v = w[i].substring(eq + 1);
            p.setCustomParam(w[i].substring(0, eq),
                    "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
        }
        if (mainPage == null) {
            FormShowParameter main = new FormShowParameter();
            main.setFormId("bos_mainpage");
            mainPage = new FormView(Meta.get("bos_mainpage"), main, null);
        }
        FormView view = FormView.open(p, mainPage);
        if (view != null) {
            FORMS.clear();
            FORMS.push(view);
        }
    }

    private static void query(String[] w) {
        String fields = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : null;
        if (fields == null) {
            StringBuilder sb = new StringBuilder("id");
            for (IDataEntityProperty p : Meta.type(w[1]).getProperties()) {
                if (!"id".equals(p.getName()) && !(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                    sb.append(',').append(p.getName());
                }
            }
            fields = sb.toString();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(w[1], fields, null, "id");
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                values.put(p.getName(), text(row.get(p.getName())));
            }
            Out.print(w[1] + " " + values);
        }
        Out.print(rows.size() + " rows");
    }

    /** A value as the shell prints it: references by id, entries by row count, dates as days. */
    static Object text(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).size() + " rows";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    /** A child form's returned map, from JSON: whole numbers as Long (ids), the rest as parsed. */
    private static java.util.HashMap<String, Object> returnedMap(String json) {
        java.util.HashMap<String, Object> map = new java.util.HashMap<>();
        com.alibaba.fastjson.JSON.parseObject(json).forEach((k, v) -> map.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        return map;
    }
}
