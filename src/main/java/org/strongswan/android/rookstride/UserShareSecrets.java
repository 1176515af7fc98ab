package org.strongswan.android.rookstride;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passwords of VPN accesses created while the People screen lives, kept in memory only so they can
 * still be shared; NewUserShareState.onCleared forgets them.
 */
public final class UserShareSecrets {
  private final Map<String, String> secrets = new ConcurrentHashMap<>();

  public void put(String node, String login, String password) {
    secrets.put(node + "\n" + login, password);
  }

  /** "" when this screen did not create that access. */
  public String get(String node, String login) {
    String password = secrets.get(node + "\n" + login);
    return password == null ? "" : password;
  }

  public void clear() {
    secrets.clear();
  }
}
