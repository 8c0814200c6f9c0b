/*
 * Validates and resolves a local and a remote track by ID, then applies the choice to a host.
 * select only builds a Selection and never touches the host; update pushes the local enabled flag
 * on each call, and swaps the attached remote track only when the resolved object differs,
 * detaching the old one first. close disables local and detaches, after which update throws.
 */
package com.valsaza.webrtc.recording;

final class RecordingTrackController<T> {
    private final Host<T> host;
    /**
     * Remote track currently attached to the host, or null; assigned only after host.attach
     * returns.
     */
    private T remote;
    private boolean closed;

    public RecordingTrackController(final Host<T> host) { this.host = host; }

    public static final class Selection<T> {
        final T local, remote;
        final String localID, remoteID;
        final boolean localEnabled;
        public Selection(T local, T remote, String localID, String remoteID, boolean localEnabled) {
            this.local = local; this.remote = remote;
            this.localID = localID; this.remoteID = remoteID; this.localEnabled = localEnabled;
        }
    }

    public interface Resolver<T> { T resolve(String trackID, String peerConnectionID); }
    public interface Host<T> { void attach(T track); void detach(T track); void localEnabled(boolean enabled); }

    public static <T> Selection<T> select(boolean required, String localID, String localPeerConnectionID, String remoteID, String remotePeerConnectionID,
                                   boolean localEnabledIntent, Resolver<T> resolver) {
        final boolean hasLocalID = localID != null && !localID.isEmpty();
        final boolean hasRemoteID = remoteID != null && !remoteID.isEmpty();
        if (required && (!hasLocalID || !hasRemoteID)) throw new IllegalArgumentException("both_tracks_required_at_start");
        // IDs are compared before resolving, and the check below compares the resolved objects too,
        // since two IDs may resolve to the same track.
        if (hasLocalID && localID.equals(remoteID)) throw new IllegalArgumentException("distinct_tracks_required");
        T local = hasLocalID ? resolver.resolve(localID, localPeerConnectionID) : null;
        T remote = hasRemoteID ? resolver.resolve(remoteID, remotePeerConnectionID) : null;
        if (required && (local == null || remote == null)) throw new IllegalArgumentException("both_tracks_required_at_start");
        if (local != null && local == remote) throw new IllegalArgumentException("distinct_tracks_required");
        // The enabled flag is forced false when no local track resolved, so a missing local ID
        // with intent true yields false.
        return new Selection<>(local, remote, localID, remoteID, local != null && localEnabledIntent);
    }

    /**
     * A second call returns at once, so the host sees the disable and detach only once.
     */
    public void close() { if (closed) return; closed = true; host.localEnabled(false); detach(); }

    public void update(final Selection<T> selection) {
        if (closed) throw new IllegalStateException("binding_closed");
        host.localEnabled(selection.local != null && selection.localEnabled);
        // Identity comparison: the same remote object skips detach and attach, and only the
        // enabled flag above is refreshed.
        if (remote == selection.remote) return;
        detach();
        if (selection.remote != null) {
            // If attach throws, remote stays null because detach already cleared it, and local is
            // disabled before rethrowing.
            try { host.attach(selection.remote); remote = selection.remote; }
            catch (RuntimeException error) { host.localEnabled(false); throw error; }
        }
    }

    private void detach() {
        // The field is cleared before host.detach, so the old track is dropped even if detach
        // throws.
        final T old = remote; remote = null;
        if (old != null) host.detach(old);
    }
}
