/*
 * Picks which gateways appear as quick connections: the active gateway first if it is usable, then
 * every usable favorite, with no gateway id listed twice. Usability defaults to ready(), and
 * forget() takes a gateway off the list by clearing its favorite flag.
 */
package org.strongswan.android.rookstride;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

/** Selects the ready-made gateways shown as quick connections. */
public final class QuickConnections {
  private QuickConnections() {}

  /**
   * A gateway counts as ready if any of these holds: clientOnly, pairReady, a non-empty
   * profileUuid, or a snapshot object that has services.
   */
  public static boolean ready(Gateway gateway) {
    return gateway.data.optBoolean("clientOnly") || gateway.data.optBoolean("pairReady") ||
        !gateway.get("profileUuid").isEmpty() ||
        gateway.data.optJSONObject("snapshot") != null &&
            gateway.data.optJSONObject("snapshot").has("services");
  }

  public static List<Gateway> list(List<Gateway> allConnections, Gateway active) {
    return list(allConnections, active, QuickConnections::ready);
  }

  public static List<Gateway> list(
      List<Gateway> allConnections, Gateway active, Predicate<Gateway> usable) {
    // Keyed by id in insertion order: when the active gateway is also a favorite, put() replaces
    // the value but keeps its first position, so it stays at the front.
    LinkedHashMap<String, Gateway> result = new LinkedHashMap<>();
    if (active != null) {
      for (Gateway item : allConnections) {
        if (item.get("id").equals(active.get("id")) && usable.test(item)) {
          result.put(item.get("id"), item);
          // Only the first list entry whose id matches the active one is considered.
          break;
        }
      }
    }
    for (Gateway item : allConnections)
      if (item.data.optBoolean("favorite") && usable.test(item)) result.put(item.get("id"), item);
    return new ArrayList<>(result.values());
  }

  /** Removes only the Quick Connect membership. */
  public static void forget(Gateway gateway) {
    gateway.data.remove("favorite");
  }
}
