/* Stand-in for the streaming server's interface of the same name (an outside program): only the members that the adapters call or implement. */
package com.soldanor.interfaces.metadata;

public class Mode {
    public static final Mode RAW = new Mode("RAW");
    public static final Mode MERGE = new Mode("MERGE");
    public static final Mode DISTINCT = new Mode("DISTINCT");
    public static final Mode COMMAND = new Mode("COMMAND");

    private final String name;

    private Mode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
