// Stand-in for the host platform: the log of an import: failed rows with their messages, and counts.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import standin.Out;

public class ImportLogger {
    private final List<String> failed = new ArrayList<>();
    private int totalRows;
    private int pendingRow;
    private String pendingMessage;

    /** One message of a row. */
    public static class ImportLog {
        private final String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }

    public ImportLogger log(int row, String msg) {
        pendingRow = row;
        pendingMessage = msg;
        return this;
    }

    public ImportLogger log(int row, Throwable error) {
        return log(row, String.valueOf(error));
    }

    /** Marks the row of the last log call as failed. */
    public ImportLogger fail() {
        failed.add(pendingRow + ": " + pendingMessage);
        Out.print("import row " + pendingRow + " failed: " + pendingMessage);
        return this;
    }

    public void signTotalRow(int rows) {
        totalRows += rows;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public List<String> getFailed() {
        return failed;
    }
}
