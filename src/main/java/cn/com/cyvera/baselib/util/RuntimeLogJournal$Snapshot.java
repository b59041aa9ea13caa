/*
 * Pairs the JSON array text written to storage with the entry objects it contains, so callers get
 * both forms from one pass.
 */
package cn.com.cyvera.baselib.util;

import java.util.ArrayList;

public final class RuntimeLogJournal$Snapshot {
    public final ArrayList entries;
    public final String json;

    /**
     * The parameter order, json first, differs from the field order.
     */
    public RuntimeLogJournal$Snapshot(String json, ArrayList entries) {
        this.entries = entries;
        this.json = json;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Both fields take part in equality, and hashCode below uses the same two.
            return (obj instanceof RuntimeLogJournal$Snapshot) && this.entries.equals(((RuntimeLogJournal$Snapshot) obj).entries) && this.json.equals(((RuntimeLogJournal$Snapshot) obj).json);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.json.hashCode() + (this.entries.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Snapshot(entries=" + this.entries + ", json=" + this.json + ")";
    }
}
