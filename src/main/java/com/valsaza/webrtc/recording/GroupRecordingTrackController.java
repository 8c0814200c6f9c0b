/*
 * Reconciles a desired list of track bindings with the active set. It calls the host to detach
 * bindings whose key is gone or whose track or generation changed, and to attach new ones. Each
 * Binding carries volatile admitted, enabled and controller fields, so accepts can gate sink data
 * without taking the controller's lock. close detaches everything and makes later updates throw.
 */
package com.valsaza.webrtc.recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Maintains the recorder's set of admitted track bindings. */
final class GroupRecordingTrackController<T> {
    public interface Host<T> {
        void attach(Binding<T> binding);
        void detach(Binding<T> binding);
    }
    public static final class Binding<T> {
        final String key;
        final long generation;
        final T track;
        volatile boolean enabled;
        volatile boolean admitted;
        volatile Object controller;

        public Binding(String key, long generation, T track, boolean enabled) {
            this.key = key;
            this.generation = generation;
            this.track = track;
            this.enabled = enabled;
        }
        /**
         * Joins key and generation; for example key "mic" at generation 3 gives "mic#3".
         */
        public String source() { return key + "#" + generation; }
    }
    public GroupRecordingTrackController(Host<T> host) { this.host = host; }

    /** Sink-side admission gate, independent of recorder-lock ordering. */
    public boolean accepts(Binding<T> binding) {
        // admitted turns true only after host.attach returns, and controller must be this
        // instance, so a binding owned by another controller or still attaching is refused.
        return !closed && binding.controller == this && binding.admitted && binding.enabled;
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (Binding<T> binding : new ArrayList<>(active.values())) {
            active.remove(binding.key);
            binding.admitted = false;
            binding.enabled = false;
            // Host errors are swallowed so that one failing detach does not stop the rest.
            try { host.detach(binding); } catch (RuntimeException ignored) {}
        }
    }

    /** Validates duplicates before any detach/attach side effect. */
    public synchronized void update(List<Binding<T>> desired) {
        if (closed) throw new IllegalStateException("binding_closed");
        Set<String> ids = new HashSet<>();
        Set<T> tracks = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Binding<T> binding : desired) {
            // Keys must be non-empty and unique, generations positive, and tracks distinct by
            // identity rather than equals; one bad entry rejects the whole list before anything
            // changes.
            if (binding.key == null || binding.key.isEmpty() || binding.generation <= 0
                    || binding.track == null || !ids.add(binding.key)
                    || !tracks.add(binding.track)) throw new IllegalArgumentException("duplicate_or_invalid_track");
        }
        for (Binding<T> current : new ArrayList<>(active.values())) {
            Binding<T> next = null;
            for (Binding<T> candidate : desired) if (candidate.key.equals(current.key)) next = candidate;
            // A binding survives only if its key keeps the same track object and generation; for
            // example, active "mic#1" with desired "mic#2" is detached here and the new binding is
            // attached below.
            if (next == null || next.track != current.track || next.generation != current.generation) {
                active.remove(current.key);
                current.admitted = false;
                current.enabled = false;
                host.detach(current);
            }
        }
        for (Binding<T> binding : desired) {
            Binding<T> live = active.get(binding.key);
            if (live != null) {
                // A surviving binding keeps its original object and copies only the enabled flag
                // from the desired entry; that desired object is never admitted.
                live.enabled = binding.enabled;
            } else {
                active.put(binding.key, binding);
                binding.controller = this;
                try {
                    host.attach(binding);
                    binding.admitted = true;
                } catch (RuntimeException error) {
                    active.remove(binding.key);
                    binding.admitted = false;
                    binding.enabled = false;
                    try { host.detach(binding); } catch (RuntimeException ignored) {}
                    throw error;
                }
            }
        }
    }

    private final Map<String, Binding<T>> active = new LinkedHashMap<>();
    private final Host<T> host;
    private volatile boolean closed;
}
