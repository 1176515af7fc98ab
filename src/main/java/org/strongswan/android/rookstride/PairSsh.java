/*
 * Opens SSH management sessions to a gateway pair's entry and exit nodes and closes them as one
 * unit. With an empty or "auto" route, both nodes are tried directly in parallel. If only one
 * answers, the other is reached through it, and the chosen route is recorded on the entry gateway.
 * Other route values use the gateway's configured relay and open the nodes one after the other.
 * connectNode opens a single node directly, then through a pinned relay, and reports host-key
 * prompts against the caller's gateway.
 */
package org.strongswan.android.rookstride;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Opens one coordinated management session for both pair nodes and closes them together. */
public final class PairSsh implements AutoCloseable {
  public final Ssh entry;
  public final Ssh exit;

  private PairSsh(Ssh entry, Ssh exit) {
    this.entry = entry;
    this.exit = exit;
    // Cross-links the two sessions so each can reach its partner through artifactPeer.
    entry.artifactPeer = exit;
    exit.artifactPeer = entry;
  }

  /**
   * Turns a HostTrust failure into TrustNeeded, naming the node from the trust issue when it has
   * one, else the requested node.
   */
  private static Ssh open(Gateway node) throws Exception {
    try {
      return new Ssh(node);
    } catch (Ssh.HostTrust trust) {
      throw new PairController.TrustNeeded(trust.node != null ? trust.node : node, trust);
    }
  }

  /**
   * Stores the session in its slot before checking abort, so connect's cleanup can see it. A
   * session that finishes after abort is closed here instead. Errors are captured, not thrown, so
   * connect can inspect both outcomes.
   */
  private static Attempt attempt(
      Gateway node, AtomicBoolean abort, AtomicReferenceArray<Ssh> opened, int index) {
    Attempt result = new Attempt();
    try {
      result.ssh = open(node);
      opened.set(index, result.ssh);
      if (abort.get()) {
        result.ssh.close();
        result.ssh = null;
      }
    } catch (Exception e) {
      result.error = e;
    }
    return result;
  }

  public static PairSsh connect(Gateway entry, PairController.Progress progress) throws Exception {
    if (entry.exit == null) throw new IOException("Add both servers first");
    String route = entry.get("sshRoute");
    if (route.isEmpty() || route.equals("auto")) {
      Ssh entrySsh = null;
      Ssh exitSsh = null;
      Ssh.Unreachable lastAddressFailure = null;
      String resolved = "direct";
      // Clears both relays so the parallel probes go direct.
      entry.sshRelay = null;
      entry.exit.sshRelay = null;
      Exception failure;
      ExecutorService openers = Executors.newFixedThreadPool(2);
      AtomicBoolean abort = new AtomicBoolean(false);
      AtomicReferenceArray<Ssh> opened = new AtomicReferenceArray<>(2);
      Future<Attempt> entryAttempt =
          openers.submit(() -> attempt(entry, abort, opened, 0));
      Future<Attempt> exitAttempt =
          openers.submit(() -> attempt(entry.exit, abort, opened, 1));
      Attempt entryResult = null;
      Attempt exitResult = null;
      try {
        // Each wait allows 30 seconds. The exit wait starts only after the entry result arrives,
        // so connect can block for up to 60 seconds. A timeout throws out of connect after the
        // finally block runs.
        entryResult = entryAttempt.get(30, TimeUnit.SECONDS);
        exitResult = exitAttempt.get(30, TimeUnit.SECONDS);
        entrySsh = entryResult.ssh;
        exitSsh = exitResult.ssh;
      } finally {
        // Sets abort so late openers close their own sessions. When either result is missing, any
        // session already stored in opened is closed here.
        abort.set(true);
        openers.shutdownNow();
        if (entryResult == null || exitResult == null)
          for (int openedIndex = 0; openedIndex < opened.length(); openedIndex++)
            if (opened.get(openedIndex) != null) opened.get(openedIndex).close();
      }
      try {
        if (entryResult.error != null) {
          // Only Unreachable allows the relay fallback; any other error, such as TrustNeeded, ends
          // the attempt.
          if (!(entryResult.error instanceof Ssh.Unreachable)) throw entryResult.error;
          lastAddressFailure = (Ssh.Unreachable) entryResult.error;
        }
        if (exitResult.error != null) {
          if (!(exitResult.error instanceof Ssh.Unreachable)) throw exitResult.error;
        }
        if (entrySsh == null && exitSsh == null)
          throw new IOException(
              "Neither server answered SSH. Check their addresses and your network, then try again.",
              lastAddressFailure);
        // For example, if entry is unreachable but exit answered, entry is reopened through exit
        // and the route becomes "entry-via-exit".
        if (entrySsh == null) {
          progress.update("Connecting to entry through exit");
          entry.sshRelay = entry.exit;
          entrySsh = open(entry);
          resolved = "entry-via-exit";
        } else if (exitSsh == null) {
          progress.update("Connecting to exit through entry");
          entry.exit.sshRelay = entry;
          exitSsh = open(entry.exit);
          resolved = "exit-via-entry";
        }
        entry.set("resolvedSshRoute", resolved);
        return new PairSsh(entrySsh, exitSsh);
      } catch (Exception e) {
        failure = e;
      }
      // Any failure closes whichever sessions exist, then rethrows.
      if (entrySsh != null) entrySsh.close();
      if (exitSsh != null) exitSsh.close();
      throw failure;
    }
    // For a fixed route, entry opens first and is closed if exit fails.
    entry.configureRelay();
    Ssh entrySsh = open(entry);
    try {
      return new PairSsh(entrySsh, open(entry.exit));
    } catch (Exception e) {
      entrySsh.close();
      throw e;
    }
  }

  /** Connects directly, or through the membership's pinned transport, without guessing other routes. */
  public static Ssh connectNode(
      Gateway membership, Gateway pinnedRelay, PairController.Progress progress) throws Exception {
    return connectNode(membership, pinnedRelay, progress, PairSsh::open);
  }

  /**
   * Lets openNode's trust mapping wrap any opener; the public overload uses open.
   */
  interface NodeOpener<T> {
    T open(Gateway target) throws Exception;
  }

  static <T> T connectNode(
      Gateway membership,
      Gateway pinnedRelay,
      PairController.Progress progress,
      NodeOpener<T> opener)
      throws Exception {
    // The direct attempt runs on a copy with its relay cleared. Only Unreachable triggers the
    // single retry through the pinned relay, whose own relay is cleared.
    Gateway direct = PairNodes.copy(membership);
    direct.sshRelay = null;
    try {
      return openNode(direct, membership, null, opener);
    } catch (Ssh.Unreachable directFailure) {
      if (pinnedRelay == null) throw directFailure;
      Gateway relay = PairNodes.copy(pinnedRelay);
      relay.sshRelay = null;
      direct.sshRelay = relay;
      progress.update("Connecting through the pinned management relay");
      return openNode(direct, membership, pinnedRelay, opener);
    }
  }

  /**
   * Returns false when either gateway is null or second has an empty id. Host compares
   * case-insensitively, while port and admin must match exactly.
   */
  private static boolean sameAttempt(Gateway first, Gateway second) {
    return first != null
        && second != null
        && !second.get("id").isEmpty()
        && first.get("id").equals(second.get("id"))
        && first.get("host").equalsIgnoreCase(second.get("host"))
        && first.port() == second.port()
        && first.get("admin").equals(second.get("admin"));
  }

  private static <T> T openNode(
      Gateway target, Gateway membership, Gateway pinnedRelay, NodeOpener<T> opener)
      throws Exception {
    try {
      return opener.open(target);
    } catch (PairController.TrustNeeded needed) {
      Gateway identityHolder =
          needed.issue.node != null ? needed.issue.node : needed.node;
      // Maps the identity back to membership or the pinned relay, so the re-thrown prompt names
      // the caller's gateway rather than the copy.
      Gateway credentialHolder =
          sameAttempt(identityHolder, membership)
              ? membership
              : sameAttempt(identityHolder, pinnedRelay) ? pinnedRelay : null;
      if (credentialHolder == null)
        throw new IOException("The SSH identity does not belong to this connection attempt", needed);
      throw new PairController.TrustNeeded(
          credentialHolder,
          new Ssh.HostTrust(needed.issue.fingerprint, needed.issue.changed, credentialHolder));
    }
  }

  @Override
  public void close() {
    // Closes exit first, then entry.
    exit.close();
    entry.close();
  }

  private static final class Attempt {
    Ssh ssh;
    Exception error;
  }
}
