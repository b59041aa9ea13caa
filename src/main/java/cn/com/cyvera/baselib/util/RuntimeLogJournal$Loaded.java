/*
 * Holds the result of reading the runtime log journal: the entries, whether a legacy key may be
 * removed after a successful write, and whether appending is allowed.
 */
package cn.com.cyvera.baselib.util;

import java.util.List;

public final class RuntimeLogJournal$Loaded {
    public final List entries;
    public final boolean canRemoveLegacy;
    public final boolean writable;

    // mask bits select the defaults: 2 -> canRemoveLegacy = false, 4 -> writable = true
    public RuntimeLogJournal$Loaded(List entries, boolean canRemoveLegacy, boolean writable, int mask) {
        // Mask 6, used for an empty store, gives canRemoveLegacy false and writable true. Mask 4
        // keeps canRemoveLegacy as passed and forces writable true.
        canRemoveLegacy = (mask & 2) != 0 ? false : canRemoveLegacy;
        writable = (mask & 4) != 0 ? true : writable;
        this.entries = entries;
        this.canRemoveLegacy = canRemoveLegacy;
        this.writable = writable;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Equal only when the entry lists are equal and both flags match.
            return (obj instanceof RuntimeLogJournal$Loaded) && this.entries.equals(((RuntimeLogJournal$Loaded) obj).entries) && this.canRemoveLegacy == ((RuntimeLogJournal$Loaded) obj).canRemoveLegacy && this.writable == ((RuntimeLogJournal$Loaded) obj).writable;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines entries, canRemoveLegacy and writable in base 31, so equal objects hash alike.
        return Boolean.hashCode(this.writable) + (this.entries.hashCode() * 31 + Boolean.hashCode(this.canRemoveLegacy)) * 31;
    }

    @Override
    public final String toString() {
        return "Loaded(entries=" + this.entries + ", canRemoveLegacy=" + this.canRemoveLegacy + ", writable=" + this.writable + ")";
    }
}
