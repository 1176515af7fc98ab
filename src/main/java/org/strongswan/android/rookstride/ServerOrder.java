/*
 * Reorders a list of server rows by drag and drop, moving every row tied to the dragged one
 * together in front of or behind the target's rows.
 */
package org.strongswan.android.rookstride;

import java.util.ArrayList;

public final class ServerOrder {
    private ServerOrder() {}

    // Rows sharing an id or a server are moved as one block.
    private static boolean belongs(Gateway row, Gateway server) {
        return row.get("id").equals(server.get("id"))
                || ServerProtocols.sameServer(row, server);
    }

    /**
     * Returns false with rows untouched when dragged and target belong together, either has no
     * rows, or the result equals the current order. Example: dragging A after C in rows [A1, B,
     * A2, C] gives [B, C, A1, A2]; dragging it before C gives [B, A1, A2, C].
     */
    public static boolean move(ArrayList<Gateway> rows, Gateway dragged, Gateway target, boolean after) {
        if (belongs(dragged, target)) return false;
        ArrayList<Gateway> block = new ArrayList<>();
        for (Gateway row : rows) if (belongs(dragged, row)) block.add(row);
        if (block.isEmpty()) return false;
        boolean targetFound = false;
        for (Gateway row : rows) {
            if (belongs(target, row)) {
                targetFound = true;
                break;
            }
        }
        if (!targetFound) return false;
        ArrayList<Gateway> reordered = new ArrayList<>(rows);
        reordered.removeAll(block);
        // Insert before the target's first row, or after its last row.
        int targetIndex = -1;
        for (int i = 0; i < reordered.size(); i++) {
            if (belongs(target, reordered.get(i)) && (targetIndex < 0 || after)) {
                targetIndex = i + (after ? 1 : 0);
            }
        }
        reordered.addAll(targetIndex, block);
        if (reordered.equals(rows)) return false;
        rows.clear();
        rows.addAll(reordered);
        return true;
    }
}
