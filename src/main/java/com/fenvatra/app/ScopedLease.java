package com.fenvatra.app;

/**
 * A slot held for one session at a time. The first acquire takes the slot from the host and keeps
 * its token; a newer session only takes ownership, so the slot is never taken twice and the first
 * saved token is the one given back.
 */
public final class ScopedLease {
  public interface Host {
    int acquireSlot();
    void releaseSlot(int token);
  }

  private final Host host;
  private final int initialToken;
  private int token;
  private String owner;

  public ScopedLease(Host host, int initialToken) {
    this.host = host;
    this.initialToken = initialToken;
    this.token = initialToken;
  }

  public synchronized void acquire(String sessionId) {
    // Only the first acquire takes a slot; a later session just replaces owner and keeps the same
    // token.
    if (owner == null) token = host.acquireSlot();
    owner = sessionId;
  }

  /** Only the session that holds the lease can end it, so a stale end leaves a newer one alone. */
  public synchronized void releaseIfMatches(String sessionId) {
    // A null or different sessionId leaves the lease untouched.
    if (owner != null && owner.equals(sessionId)) release();
  }

  public synchronized void release() {
    if (owner == null) return;
    // The state is reset before releaseSlot, so if the host throws the lease is already free and a
    // second release does nothing.
    int saved = token;
    owner = null;
    token = initialToken;
    host.releaseSlot(saved);
  }
}
