/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

public class TableInfo {
    private final int winIndex;
    private final Mode mode;
    private final String group;
    private final String schema;
    private final int min;
    private final int max;
    private final String selector;

    public TableInfo(int winIndex, Mode mode, String group, String schema, int min, int max, String selector) {
        this.winIndex = winIndex;
        this.mode = mode;
        this.group = group;
        this.schema = schema;
        this.min = min;
        this.max = max;
        this.selector = selector;
    }

    public int getWinIndex() {
        return winIndex;
    }

    public Mode getMode() {
        return mode;
    }

    public String getId() {
        return group;
    }

    public String getSchema() {
        return schema;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public String getSelector() {
        return selector;
    }
}
