/*
 * Bridges Flutter method-channel calls to a native call recorder that writes local microphone and
 * remote WebRTC audio into a PCM journal under a foreground service. handle filters calls and
 * posts them to the main looper, where dispatch routes prepare, start, update, status, stop and
 * recover requests. A start can reuse a ready Preparation, becomes a Pending that waits for the
 * service, gets a journal built on the single control thread, and then becomes an active
 * RecordingSession or GroupRecordingSession bound to tracks. Audio threads deliver PCM through
 * onLocalSamples and track sinks, which check the volatile binding fields before offering data.
 * finalized, finishPending and dispose release service tokens and answer the stop replies still
 * waiting.
 */
package com.valsaza.webrtc.recording;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.AudioTrackSink;
import org.webrtc.MediaStreamTrack;
import org.webrtc.audio.CaptureTimestampedAudioSamples;
import org.webrtc.audio.JavaAudioDeviceModule;

/// Coordinates a foreground recording service, local microphone capture, and remote PCM.
public final class CallRecordingPoc {
    /**
     * Maps a track ID and an optional peer connection ID to a track; resolve serves one-to-one
     * selections and resolveGroupTrack serves group selections, with the remote flag telling which
     * side is looked up. The default resolveGroupTrack throws, so a group start fails with
     * invalid_arguments_or_tracks unless the resolver overrides it.
     */
    public interface TrackResolver { MediaStreamTrack resolve(String id, String peerConnectionID); default MediaStreamTrack resolveGroupTrack(String id, String peerConnectionID, boolean remote) { throw new IllegalArgumentException("strict_group_resolver_required"); } }
    /**
     * Validated result of resolveGroup: an owner key built from account, room and call generation,
     * the local track (null when it was not requested or no ID was given), the caller's
     * localEnabled flag, and remote bindings in request order.
     */
    public static final class GroupSelection {
        final String owner; final AudioTrack local; final boolean localEnabled; final List<GroupRecordingTrackController.Binding<AudioTrack>> remotes;
        public GroupSelection(String owner, AudioTrack local, boolean localEnabled, List<GroupRecordingTrackController.Binding<AudioTrack>> remotes) { this.owner = owner; this.local = local; this.localEnabled = localEnabled; this.remotes = remotes; }
    }
    /**
     * Ensures each method-channel request is answered at most once. sent flips before the result
     * is called, so a later status, value or notImplemented is dropped, and exceptions thrown by
     * the result are swallowed. Timeouts, service callbacks, stop and finalization can all try to
     * answer the same request, and only the first answer reaches Flutter.
     */
    public static final class Reply {
        final MethodChannel.Result result; boolean sent;
        public Reply(MethodChannel.Result result) { this.result = result; }
        public void status(RecordingStatus status) { value(status.toMap()); }
        public void value(Object value) { if (!sent) { sent = true; try { result.success(value); } catch (RuntimeException ignored) {} } }
        public void notImplemented() { if (!sent) { sent = true; try { result.notImplemented(); } catch (RuntimeException ignored) {} } }
    }
    /**
     * A start request between acceptance and the creation of its session. token identifies its
     * foreground-service request. failure records a reason (timeout, cancel, service failure,
     * disposal) that arrives while prepare is running, so that prepared fails the new session
     * instead of binding it. preparing marks that prepare has begun; after that point the timeout
     * and cancel paths leave cleanup to prepared.
     */
    public static final class Pending {
        final String id; final String token; final File directory; final RecordingTrackController.Selection<AudioTrack> tracks; final Reply reply;
        MethodCall call; GroupLocalCapture capture; String failure; GroupSelection groupTracks; long origin; boolean preparing; TrackResolver resolver;
        public Pending(String id, String token, File directory, RecordingTrackController.Selection<AudioTrack> tracks, Reply reply) { this.id = id; this.token = token; this.directory = directory; this.tracks = tracks; this.reply = reply; }
    }
    /**
     * A foreground service started ahead of a recording. token is a fresh random UUID, expire is
     * the 120-second release task, and ready is set once the service reports ready; start accepts
     * only a ready preparation.
     */
    public static final class Preparation {
        final String id; final Reply reply; final String token = UUID.randomUUID().toString(); Runnable expire; boolean ready;
        public Preparation(String id, Reply reply) { this.id = id; this.reply = reply; }
    }
    /**
     * Pairs a remote track with the sink registered on it and its Binding. remoteSamples compares
     * tap identity, so callbacks from a tap that a rebind has replaced are ignored.
     */
    public static final class RemoteTap { final Binding owner; final AudioTrack remote; AudioTrackSink sink; public RemoteTap(Binding owner, AudioTrack remote) { this.owner = owner; this.remote = remote; } }
    /**
     * One-to-one session with its track controller; remoteTap is volatile because audio callback
     * threads read it while the controller replaces it.
     */
    public static final class Binding {
        final RecordingSession session; RecordingTrackController<AudioTrack> controller; volatile RemoteTap remoteTap;
        public Binding(RecordingSession session) { this.session = session; }
    }
    /**
     * Group session state: the local capture, a host adapter that forwards capture events to the
     * session, and the sink registered for each remote binding. sinks uses identity keys so detach
     * removes exactly the sink that attach added for that binding object.
     */
    public static final class GroupBinding {
        final GroupRecordingSession session; final GroupLocalCapture capture; final GroupLocalCapture.Host captureHost;
        final Map<GroupRecordingTrackController.Binding<AudioTrack>, AudioTrackSink> sinks = new IdentityHashMap<>();
        GroupRecordingTrackController<AudioTrack> controller;
        public GroupBinding(GroupRecordingSession session, GroupLocalCapture capture) {
            this.session = session; this.capture = capture;
            // Forwards local capture events to the group session under the fixed source name
            // "local", which groupSamples' remote sources sit beside in the same session.
            captureHost = new GroupLocalCapture.Host() {
                @Override public void enabled(boolean enabled, long eventNanos) { session.sourceAt("local", true, enabled, eventNanos); }
                @Override public void admitted(long sourceNanos) { session.observerAdmittedAt(sourceNanos); }
                @Override public void callback(long callbackNanos) { session.localCallback(callbackNanos); }
                @Override public boolean pcmWithBoundary(byte[] bytes, int sampleRate, int channels, long receiveNs, GroupLocalCapture.SampleBoundary boundary) { return session.offerLocalCapture(bytes, sampleRate, channels, receiveNs, boundary); }
                @Override public boolean pcm(byte[] bytes, int sampleRate, int channels, long receiveNs) { return session.offerArrival("local", bytes, sampleRate, channels, receiveNs); }
                @Override public void uncertain() { session.localClockUnknown(); }
            };
        }
    }
    /**
     * Upper bounds for remote PCM checks. At 96 000 Hz a buffer may hold at most rate / 5 = 19 200
     * frames (200 ms); in stereo that is 19 200 × 2 × 2 = 76 800 bytes, the same byte ceiling the
     * sample checks apply.
     */
    private static final int MAX_SAMPLE_RATE = 96_000;
    private static final int MAX_CHANNELS = 2;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with a bounded queue of eight tasks: journal creation and recovery run
     * here, off the main looper. With one task running and eight queued, the default abort policy
     * throws RejectedExecutionException, which callers answer as recording_control_busy; it also
     * rejects after dispose shuts it down.
     */
    private final ThreadPoolExecutor control = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<Runnable>(8), r -> new Thread(r, "call-recording-control"));
    /**
     * Stop replies waiting for the session to finalize or for the pending start to fail; finalized
     * and finishPending answer all of them and clear the list.
     */
    private final List<Reply> stopReplies = new ArrayList<>();
    private Preparation preparation;
    /**
     * Each prepared path clears the other kind of session, so current and group are never both set
     * after a session is created. currentToken stays set from session creation until finalized,
     * and blocks new starts and preparations while set.
     */
    private Pending pending; private RecordingSession current; private GroupRecordingSession group; private String groupOwner;
    private volatile GroupLocalCapture groupLocalCapture;
    private String currentToken; private volatile boolean disposed; private volatile Binding binding; private volatile GroupBinding groupBinding;
    /**
     * Upper bound on the number of entries accepted in remoteTracks.
     */
    private static final int MAX_PREPARE_SOURCES = 128;
    /**
     * Keeps the application context so the recorder does not hold on to an Activity.
     */
    public CallRecordingPoc(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Returns an empty ID when sessionID is missing, not a string, or reading it throws, so
     * failure replies can still be built.
     */
    private static String argumentID(MethodCall call) { try { Object value = call.argument("sessionID"); return value instanceof String ? (String) value : ""; } catch (RuntimeException ignored) { return ""; } }
    /**
     * Rejects a missing, non-string or empty argument with missing_<key>, which dispatch reports
     * as invalid_arguments_or_tracks.
     */
    private static String requiredString(MethodCall call, String key) { Object v = call.argument(key); if (!(v instanceof String) || ((String) v).isEmpty()) throw new IllegalArgumentException("missing_" + key); return (String) v; }
    /**
     * Validates a group request and resolves all its tracks. safeOnly is true when starting, so
     * the local track is resolved even while muted; updates pass false and resolve it only when
     * localEnabled is true. Any invalid field, unavailable track or duplicate throws
     * IllegalArgumentException before anything is bound.
     */
    private static GroupSelection resolveGroup(MethodCall call, TrackResolver resolver, boolean safeOnly) {
        if (resolver == null) throw new IllegalArgumentException("track_resolver_required");
        String account = requiredString(call, "accountID"), room = requiredString(call, "roomID");
        long generation = positiveInteger(call.argument("callGeneration"));
        Object localEnabledValue = call.argument("localEnabled");
        if (!(localEnabledValue instanceof Boolean)) throw new IllegalArgumentException("local_enabled_required");
        boolean localEnabled = (Boolean) localEnabledValue;
        String localID = trackID(call, "localTrackID", false);
        String localPeer = optionalPeer(call, "localPeerConnectionID");
        AudioTrack localTrack = null;
        // An empty localID means the request has no local track; a non-empty ID whose track is
        // missing or not live is an error only when the local track is wanted.
        boolean wantsLocal = safeOnly || localEnabled;
        if (!localID.isEmpty() && wantsLocal) localTrack = availableTrack(resolver.resolveGroupTrack(localID, localPeer, false), localID);
        if (wantsLocal && !localID.isEmpty() && localTrack == null) throw new IllegalArgumentException("local_track_unavailable");
        Object remoteValue = call.argument("remoteTracks");
        // A missing list, or one with more than 128 entries, is rejected before any remote track
        // is resolved.
        if (!(remoteValue instanceof List) || ((List<?>) remoteValue).size() > MAX_PREPARE_SOURCES) throw new IllegalArgumentException("remote_tracks_required");
        List<GroupRecordingTrackController.Binding<AudioTrack>> remotes = new ArrayList<>();
        Set<String> remoteKeys = new HashSet<>();
        // Identity set seeded with the local track, so the same AudioTrack object cannot appear
        // twice, either as two remotes or as the local track and a remote.
        Set<AudioTrack> mediaTracks = Collections.newSetFromMap(new IdentityHashMap<>());
        if (localTrack != null) mediaTracks.add(localTrack);
        for (Object object : (List<?>) remoteValue) {
            if (!(object instanceof Map)) throw new IllegalArgumentException("invalid_remote_track");
            Map<?, ?> entry = (Map<?, ?>) object;
            String participant = mapString(entry, "participantSID"), publication = mapString(entry, "publicationSID"), remoteID = mapString(entry, "trackID");
            // userID must be a valid non-empty string of at most 256 characters even though its
            // value is not kept.
            mapString(entry, "userID");
            // Length-prefixing the participant keeps keys distinct: participant "ab" with
            // publication "c" gives "2:abc", while "a" with "bc" gives "1:abc".
            String key = participant.length() + ":" + participant + publication;
            long remoteGeneration = positiveInteger(entry.get("generation"));
            Object enabled = entry.get("enabled"); Object peerValue = entry.get("peerConnectionID");
            if (!(enabled instanceof Boolean) || (peerValue != null && !(peerValue instanceof String))) throw new IllegalArgumentException("invalid_remote_types");
            // Each remote entry must carry a non-empty peerConnectionID string, unlike the
            // optional local peer.
            if (peerValue == null || "".equals(peerValue)) throw new IllegalArgumentException("remote_peer_required");
            AudioTrack remote = availableTrack(resolver.resolveGroupTrack(remoteID, (String) peerValue, true), remoteID);
            // Rejects a remote that is missing or not live, whose participant and publication key
            // repeats, or whose track object is already in use.
            if (remote == null || !remoteKeys.add(key) || !mediaTracks.add(remote)) throw new IllegalArgumentException("duplicate_or_unavailable_track");
            remotes.add(new GroupRecordingTrackController.Binding<>(key, remoteGeneration, remote, (Boolean) enabled));
        }
        // Owner key compared later by prepare, preparedGroup and updateGroup; account "acc", room
        // "r1" and generation 7 give "3:acc2:r1:7".
        String owner = account.length() + ":" + account + room.length() + ":" + room + ":" + generation;
        return new GroupSelection(owner, localTrack, localEnabled, remotes);
    }
    /**
     * Accepts only Integer or Long values (the two integer types the Flutter codec delivers)
     * greater than zero; other Number types such as Double are rejected.
     */
    private static long positiveInteger(Object value) { if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("invalid_generation"); long out = ((Number) value).longValue(); if (out <= 0) throw new IllegalArgumentException("invalid_generation"); return out; }
    /**
     * Map fields must be non-empty strings of at most 256 characters.
     */
    private static String mapString(Map<?, ?> map, String key) { Object value = map.get(key); if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 256) throw new IllegalArgumentException("invalid_" + key); return (String) value; }
    /**
     * A missing or empty peer ID is returned as null, so the resolver receives null rather than
     * "".
     */
    private static String optionalPeer(MethodCall call, String key) { Object value = call.argument(key); if (value != null && !(value instanceof String)) throw new IllegalArgumentException("invalid_" + key); return value == null || "".equals(value) ? null : (String) value; }
    /**
     * When not required, a missing key yields "" and an empty string is kept as it is; a
     * non-string value still throws.
     */
    private static String trackID(MethodCall call, String key, boolean required) { if (required) return requiredString(call, key); Object value = call.argument(key); if (value == null) return ""; if (!(value instanceof String)) throw new IllegalArgumentException("invalid_" + key); return (String) value; }
    /**
     * One-to-one selection. Starts pass required true so both track IDs must be present; updates
     * pass false so either may be absent. The lookup lambda passes every resolved track through
     * availableTrack before RecordingTrackController.select sees it.
     */
    private static RecordingTrackController.Selection<AudioTrack> resolve(MethodCall call, TrackResolver resolver, boolean required) {
        if (resolver == null) throw new IllegalArgumentException("track_resolver_required");
        String localID = trackID(call, "localTrackID", required), remoteID = trackID(call, "remoteTrackID", required);
        String localPeer = optionalPeer(call, "localPeerConnectionID"), remotePeer = optionalPeer(call, "remotePeerConnectionID");
        Object enabled = call.argument("localEnabled"); if (!(enabled instanceof Boolean)) throw new IllegalArgumentException("local_enabled_required");
        return RecordingTrackController.select(required, localID, localPeer, remoteID, remotePeer, (Boolean) enabled,
            (id, peer) -> availableTrack(resolver.resolve(id, peer), id));
    }
    /**
     * A null track or one whose state is not LIVE yields null. A non-AudioTrack, or an audio track
     * whose kind or ID differs from the requested ID, throws. An IllegalStateException while
     * reading the track is treated as unavailable.
     */
    private static AudioTrack availableTrack(MediaStreamTrack track, String expectedID) {
        if (track == null) return null;
        if (!(track instanceof AudioTrack)) throw new IllegalArgumentException("audio_track_required");
        try {
            if (!"audio".equals(track.kind()) || !expectedID.equals(track.id())) throw new IllegalArgumentException("track_id_or_kind_mismatch");
            return track.state() == MediaStreamTrack.State.LIVE ? (AudioTrack) track : null;
        } catch (IllegalStateException absentAfterDispose) { return null; }
    }
    /**
     * Throws when the track is null, not live or mismatched; prepared uses it so both one-to-one
     * tracks must be live at bind time.
     */
    private static void validateTrack(MediaStreamTrack track, String expectedID) {
        if (availableTrack(track, expectedID) == null) throw new IllegalArgumentException("live_audio_track_required");
    }
    /**
     * Returns false for methods without the callRecordingPoc prefix so the caller can route them
     * elsewhere. Product-file methods are answered directly by RecordingProductFiles; everything
     * else is queued to the main looper, with the language read on the calling thread.
     */
    public boolean handle(MethodCall call, MethodChannel.Result result, TrackResolver resolver) {
        if (call == null || call.method == null || !call.method.startsWith("callRecordingPoc")) return false;
        if (RecordingProductFiles.handle(context, call, result)) return true;
        Reply reply = new Reply(result); RecordingStrings strings = RecordingProductFiles.language(call);
        onMain(() -> dispatch(call, reply, resolver, strings)); return true;
    }
    /**
     * Runs on the main looper, so the request-state fields it reads are not read by two requests
     * at the same time. The IllegalArgumentException catch must stay first because that exception
     * is also a RuntimeException; it maps validation errors to invalid_arguments_or_tracks, and
     * any other runtime error to native_recording_failed.
     */
    private void dispatch(MethodCall call, Reply reply, TrackResolver resolver, RecordingStrings strings) {
        String id = argumentID(call);
        if (disposed) { reply.status(failed(id, "recorder_disposed")); return; }
        try {
            switch (call.method) {
                case "callRecordingPocPrepare": prepareService(call, reply, strings); break;
                // Answers released true even when the ID matches no preparation; a matching
                // preparation's own prepare reply gets preparation_cancelled.
                case "callRecordingPocReleasePreparation": releasePreparation(requiredString(call, "preparationID"), "preparation_cancelled"); reply.value(Collections.singletonMap("released", Boolean.TRUE)); break;
                case "callRecordingPocStart": case "callRecordingPocStartGroup": start(call, reply, resolver, strings); break;
                case "callRecordingPocUpdateTracks": update(call, reply, resolver); break;
                case "callRecordingPocUpdateGroupTracks": updateGroup(call, reply, resolver); break;
                // Refreshes the service locale for the active session or the pending start. It
                // answers the active status when the ID matches, start_pending for the pending
                // start, and session_mismatch otherwise.
                case "callRecordingPocStatus":
                    if (matches(id)) CallRecordingPocService.refreshLocale(currentToken, strings);
                    else if (pending != null && pending.id.equals(id)) CallRecordingPocService.refreshLocale(pending.token, strings);
                    reply.status(matches(id) ? activeStatus() : failed(id, pending != null && pending.id.equals(id) ? "start_pending" : "session_mismatch")); break;
                case "callRecordingPocStop": stop(id, reply); break;
                case "callRecordingPocRecover": recover(call, reply); break;
                default: reply.notImplemented(); break;
            }
        } catch (IllegalArgumentException ignored) { reply.status(failed(id, "invalid_arguments_or_tracks")); }
        catch (RuntimeException ignored) { reply.status(failed(id, "native_recording_failed")); }
    }
    /**
     * Starts the foreground service before a recording, allowed only while no preparation, pending
     * start or active session exists. The preparation expires after 120 seconds. When the service
     * reports ready, the prepare reply gets a "prepared" status; later release attempts reach the
     * same Reply and are dropped because it already answered.
     */
    private void prepareService(MethodCall call, Reply reply, RecordingStrings strings) {
        String id = requiredString(call, "preparationID"); PcmJournal.validateID(id);
        if (preparation != null || pending != null || currentToken != null) { reply.status(failed(id, "recording_service_busy")); return; }
        Preparation prepared = new Preparation(id, reply); preparation = prepared;
        prepared.expire = () -> releasePreparation(id, "preparation_expired"); main.postDelayed(prepared.expire, 120_000L);
        CallRecordingPocService.request(context, prepared.token, strings, true, new CallRecordingPocService.Callback() {
            @Override public void ready() {
                // A ready callback for a preparation that was already released, consumed by start,
                // or outlived by dispose releases its service token instead of answering.
                if (preparation != prepared || disposed) { CallRecordingPocService.release(prepared.token); return; }
                prepared.ready = true; reply.status(new RecordingStatus(id, "prepared", "", 0, 0, 0, 0, null));
            }
            @Override public void stopRequested() { releasePreparation(id, "preparation_cancelled"); }
            // Clears the preparation only if it is still the current one, so a late failure cannot
            // remove a newer preparation.
            @Override public void failed(String reason) {
                if (preparation == prepared) { preparation = null; main.removeCallbacks(prepared.expire); }
                reply.status(CallRecordingPoc.failed(id, reason));
            }
        });
    }
    /**
     * Ignores IDs that do not match the current preparation. Otherwise it cancels the expiry task,
     * releases the service token, and answers the prepare reply; that answer is dropped if
     * "prepared" was already sent.
     */
    private void releasePreparation(String id, String reason) {
        Preparation prepared = preparation; if (prepared == null || !prepared.id.equals(id)) return;
        preparation = null; main.removeCallbacks(prepared.expire); CallRecordingPocService.release(prepared.token);
        prepared.reply.status(failed(id, reason));
    }
    /**
     * Validates the ID, the idle state and every track before touching the preparation, so a bad
     * request leaves a ready preparation usable. Then it picks the service token, registers the
     * pending start, arms a 15-second timeout and asks the service to start.
     */
    private void start(MethodCall call, Reply reply, TrackResolver resolver, RecordingStrings strings) {
        String id = requiredString(call, "sessionID"); PcmJournal.validateID(id);
        if (pending != null || currentToken != null) { reply.status(failed(id, "recording_busy")); return; }
        File directory = new File(requiredString(call, "directory"));
        boolean isGroup = "callRecordingPocStartGroup".equals(call.method);
        GroupSelection groupTracks = isGroup ? resolveGroup(call, resolver, true) : null;
        RecordingTrackController.Selection<AudioTrack> selection = isGroup ? null : resolve(call, resolver, true);
        // With a preparationID, the value must be a string naming the current ready preparation.
        // Without one, an existing preparation blocks the start as recording_service_busy.
        boolean hasToken = call.argument("preparationID") != null;
        Preparation source = preparation;
        if (hasToken && (!(call.argument("preparationID") instanceof String) || source == null || !source.id.equals(call.argument("preparationID")) || !source.ready)) {
            reply.status(failed(id, "foreground_start_required")); return;
        }
        if (!hasToken && source != null) { reply.status(failed(id, "recording_service_busy")); return; }
        String token = hasToken ? source.token : UUID.randomUUID().toString();
        // Consuming the preparation cancels its expiry, so releasePreparation can no longer
        // release the token that the pending start now owns.
        if (source != null) { preparation = null; main.removeCallbacks(source.expire); }
        Pending start = new Pending(id, token, directory, selection, reply); start.groupTracks = groupTracks; start.call = call; start.resolver = resolver; pending = start;
        // The timeout only acts while this start is still pending. It answers the start reply and
        // releases the service. If prepare has already begun, pending is cleared later by
        // prepared, which sees the failure and fails the new session.
        main.postDelayed(() -> { if (pending == start) { start.failure = "recording_start_timeout"; closeCapture(start); start.reply.status(failed(start.id, start.failure)); CallRecordingPocService.release(start.token); if (!start.preparing) finishPending(start, start.failure); } }, 15_000L);
        // ready drives prepare, failed goes to serviceFailed, and a stop requested from the
        // service stops either the pending start or the session that owns this token, without a
        // reply.
        try { CallRecordingPocService.request(context, start.token, strings, new CallRecordingPocService.Callback() {
            @Override public void ready() { prepare(start); }
            @Override public void failed(String reason) { serviceFailed(start, reason); }
            @Override public void stopRequested() { if (pending == start || start.token.equals(currentToken)) stop(start.id, null); }
        }); } catch (RuntimeException error) { finishPending(start, "recording_service_start_failed"); }
    }
    /**
     * Runs at most once per pending start. For group starts it re-resolves the tracks and requires
     * the same owner and the same local track object as at start. It then creates the local
     * capture and schedules journal creation on the control thread, which posts prepared back to
     * the main looper.
     */
    private void prepare(Pending start) {
        if (pending != start || disposed || start.preparing) return; start.preparing = true;
        if (start.groupTracks != null) {
            try { GroupSelection resolved = resolveGroup(start.call, start.resolver, true);
                if (!resolved.owner.equals(start.groupTracks.owner) || resolved.local != start.groupTracks.local) throw new IllegalArgumentException("capture_owner_changed");
                long captureNs = now();
                // Capture failures go to the main looper: while pending they mark the start failed
                // and close the capture; once active they fail the group and detach, but only if
                // this capture is still the active one.
                GroupLocalCapture.Failure failure = reason -> onMain(() -> { if (pending == start) { start.failure = reason; closeCapture(start); } else if (start.token.equals(currentToken) && group != null && groupLocalCapture == start.capture) { group.fail(reason); detach(); } });
                // Publishing the capture here makes onLocalSamples hand it hardware samples from
                // now on, before the group session exists.
                groupLocalCapture = start.capture = new GroupLocalCapture(captureNs, resolved.localEnabled && resolved.local != null && resolved.local.enabled(), failure, false, CallRecordingPoc::now);
            } catch (RuntimeException setupError) { finishPending(start, "track_attach_failed"); return; }
        }
        try {
        control.execute(() -> {
            try {
                // The origin is taken on the control thread and kept on the start, so
                // preparedGroup can give the session and binding the same origin the journal uses.
                long origin = now(); start.origin = origin;
                PcmJournal journal = new PcmJournal(context.getFilesDir(), start.directory, start.id, origin);
                // A failure to write the origin file is ignored, while a failure to create the
                // journal aborts the start.
                try { RecordingProductFiles.writeOrigin(context.getFilesDir(), start.directory, start.id, origin); } catch (IOException | RuntimeException ignored) {}
                main.post(() -> prepared(start, journal));
            } catch (IOException | RuntimeException error) { main.post(() -> finishPending(start, "recording_directory_or_writer_failed")); }
        });
        } catch (RejectedExecutionException error) { finishPending(start, "recording_control_busy"); }
    }
    /**
     * Creates the one-to-one session with a new writer thread per task and a finalizer that posts
     * finalized for this token. current and currentToken are set even when the start has already
     * failed, so the failed session still finalizes and releases the service.
     */
    private void prepared(Pending start, PcmJournal journal) {
        if (start.groupTracks != null) { preparedGroup(start, journal); return; }
        group = null; groupOwner = null;
        RecordingSession created = new RecordingSession(journal, CallRecordingPoc::now, 128,
            task -> new Thread(task, "call-recording-pcm").start(),
            () -> main.post(() -> finalized(start.token)));
        current = created; currentToken = start.token; if (pending == start) pending = null;
        // A failure recorded during prepare fails the session right away; the reply may already
        // have an answer, in which case this status is dropped.
        if (disposed || start.failure != null) { created.fail(start.failure == null ? "recorder_disposed" : start.failure); start.reply.status(created.status()); return; }
        try { validateTrack(start.tracks.local, start.tracks.localID); validateTrack(start.tracks.remote, start.tracks.remoteID); bind(created, start.tracks); start.reply.status(created.status()); }
        catch (RuntimeException bindError) { detach(); created.fail("track_attach_failed"); start.reply.status(created.status()); }
    }
    /**
     * The writer task is captured rather than run immediately, and started only after the session
     * is failed or bound, on both the early-return path and through finally.
     */
    private void preparedGroup(Pending start, PcmJournal journal) {
        current = null; groupOwner = start.groupTracks.owner;
        Runnable[] writerTask = new Runnable[1];
        GroupRecordingSession created = GroupRecordingSession.forHardwareCapture(journal, CallRecordingPoc::now, start.origin,
            task -> writerTask[0] = task, () -> main.post(() -> finalized(start.token)));
        group = created; currentToken = start.token; if (pending == start) pending = null;
        if (disposed || start.failure != null) { created.fail(start.failure == null ? "recorder_disposed" : start.failure); closeCapture(start); start.reply.status(created.status()); new Thread(writerTask[0], "group-recording-pcm").start(); return; }
        try { GroupSelection resolved = resolveGroup(start.call, start.resolver, true);
            // The capture check catches a capture closed by a failure during prepare, since
            // closeCapture clears groupLocalCapture.
            if (!resolved.owner.equals(groupOwner) || resolved.local != start.groupTracks.local || start.capture != groupLocalCapture) throw new IllegalArgumentException("owner_changed");
            // Expects local audio from the origin only when the local track was enabled at start,
            // is still enabled in the request, and the track itself reports enabled.
            if (start.groupTracks.localEnabled && resolved.localEnabled && resolved.local != null && resolved.local.enabled()) created.expectLocalFromOrigin();
            bindGroup(created, resolved, start.origin); start.reply.status(created.status()); }
        catch (RuntimeException bindError) { detach(); created.fail("track_attach_failed"); start.reply.status(created.status()); }
        finally { new Thread(writerTask[0], "group-recording-pcm").start(); }
    }
    /**
     * Receives microphone buffers on the audio module's thread. With a group capture present,
     * buffers go to that capture together with hardware timestamps. Otherwise they go to the
     * one-to-one session with an estimated first-sample time. The receive time is taken first so
     * that validation time does not shift it.
     */
    public void onLocalSamples(JavaAudioDeviceModule.AudioSamples samples) {
        GroupLocalCapture capture = groupLocalCapture;
        if (capture != null) {
            long receiveNs = now();
            if (disposed) return;
            try {
                if (samples == null || samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT)
                    throw new IllegalArgumentException("unsupported_local_pcm");
                CaptureTimestampedAudioSamples timestamped = samples instanceof CaptureTimestampedAudioSamples
                    ? (CaptureTimestampedAudioSamples) samples : null;
                // Buffers without capture timestamps pass -1 for each timestamp and 0 for
                // readBytes, with the flag set to false.
                capture.offer(samples.getData(), samples.getSampleRate(), samples.getChannelCount(),
                    receiveNs, timestamped != null,
                    timestamped == null ? -1L : timestamped.captureEpoch,
                    timestamped == null ? -1L : timestamped.firstReadFrame,
                    timestamped == null ? -1L : timestamped.hardwareFramePosition,
                    timestamped == null ? -1L : timestamped.hardwareBoottimeNanos,
                    timestamped == null ? -1L : timestamped.startBeforeNanos,
                    timestamped == null ? -1L : timestamped.startAfterNanos,
                    timestamped == null ? -1L : timestamped.threadStartNanos,
                    timestamped == null ? 0 : timestamped.readBytes);
            } catch (RuntimeException error) { onMain(() -> { if (groupLocalCapture != capture) return;
                // The error is handled on the main looper and ignored if the capture was replaced
                // meanwhile. A pending start is marked failed and its capture closed; an active
                // group session is failed and detached.
                Pending start = pending; if (start != null && start.capture == capture) { start.failure = "local_capture_failed"; closeCapture(start); }
                else if (group != null) { group.fail("local_capture_failed"); detach(); } }); }
            // Returning here keeps buffers in group mode away from any one-to-one binding.
            return;
        }
        Binding owner = binding;
        if (owner == null || disposed || !owner.session.isAccepting()) return;
        // A buffer that is not 16-bit PCM fails the whole session instead of being skipped.
        try { if (samples == null || samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) { owner.session.fail("unsupported_local_pcm"); return; }
            byte[] data = samples.getData(); int channels = samples.getChannelCount(), rate = samples.getSampleRate();
            // Example: 1920 bytes of 48 000 Hz stereo are 480 frames, so the first sample is dated
            // 10 ms before now.
            long firstSampleNs = firstSampleTime(data == null ? 0 : data.length, rate, channels);
            owner.session.offer(false, data, rate, channels, firstSampleNs); }
        catch (RuntimeException ignored) { owner.session.fail("local_capture_failed"); }
    }
    /**
     * Keeps the Binding while the session is unchanged, so an update only changes the selection. A
     * different session detaches everything and builds a new controller. Synchronized together
     * with bindGroup and detach, so binding changes do not overlap.
     */
    private synchronized void bind(RecordingSession session, RecordingTrackController.Selection<AudioTrack> selection) {
        if (disposed) throw new IllegalStateException("recorder_disposed");
        Binding owner = binding;
        if (owner == null || owner.session != session) { detach(); owner = new Binding(session); final Binding next = owner;
            owner.controller = new RecordingTrackController<>(new RecordingTrackController.Host<AudioTrack>() {
                @Override public void localEnabled(boolean enabled) { session.setLocalEnabled(enabled); }
                // A new tap is made on every attach. The sink is added before the tap is
                // published, and callbacks that arrive before the assignment are dropped because
                // remoteSamples finds another tap.
                @Override public void attach(AudioTrack remote) { RemoteTap tap = new RemoteTap(next, remote); tap.sink = (buffer, bits, rate, channels, frames, captureMonotonicNs) -> remoteSamples(tap, buffer, bits, rate, channels, frames); remote.addSink(tap.sink); next.remoteTap = tap; }
                // The tap is cleared before its sink is removed, so callbacks still running are
                // dropped; an error from removeSink is ignored.
                @Override public void detach(AudioTrack remote) { RemoteTap taken = next.remoteTap; next.remoteTap = null; if (taken != null) { try { remote.removeSink(taken.sink); } catch (RuntimeException ignored) {} } }
            }); binding = owner; }
        // Local audio counts as enabled only when the track exists, the request enables it and the
        // track itself is enabled.
        boolean localEnabled = selection.local != null && selection.localEnabled && selection.local.enabled();
        owner.controller.update(new RecordingTrackController.Selection<>(selection.local, selection.remote, selection.localID, selection.remoteID, localEnabled));
    }
    /**
     * The first group bind closes any one-to-one binding and needs the local capture created by
     * prepare. Every call rebinds the capture to the session origin, updates the controller with
     * the remote list, and then sets each remote source's enabled state. The controller's detach
     * marks a source off before removing its sink.
     */
    private synchronized void bindGroup(GroupRecordingSession session, GroupSelection selection, long captureStartNs) {
        if (disposed) throw new IllegalStateException("recorder_disposed");
        GroupBinding owner = groupBinding;
        if (owner == null) {
            Binding oneToOne = binding; binding = null; if (oneToOne != null) oneToOne.controller.close();
            if (groupLocalCapture == null) throw new IllegalStateException("capture_missing");
            owner = new GroupBinding(session, groupLocalCapture); final GroupBinding next = owner;
            owner.controller = new GroupRecordingTrackController<>(new GroupRecordingTrackController.Host<AudioTrack>() {
                @Override public void attach(GroupRecordingTrackController.Binding<AudioTrack> remote) {
                    AudioTrackSink sink = (buffer, bits, rate, channels, frames, captureMonotonicNs) -> groupSamples(next, remote, buffer, bits, rate, channels, frames);
                    next.sinks.put(remote, sink); remote.track.addSink(sink);
                }
                @Override public void detach(GroupRecordingTrackController.Binding<AudioTrack> remote) {
                    session.source(remote.source(), false, false); AudioTrackSink sink = next.sinks.remove(remote); if (sink != null) { try { remote.track.removeSink(sink); } catch (RuntimeException ignored) {} }
                }
            }); groupBinding = owner;
        }
        // Rebinding with the current enabled state lets updates mute or unmute local capture.
        owner.capture.bind(owner.captureHost, session.originNanos(), selection.localEnabled && selection.local != null && selection.local.enabled(),
            captureStartNs);
        owner.controller.update(selection.remotes);
        for (GroupRecordingTrackController.Binding<AudioTrack> remote : selection.remotes)
            session.source(remote.source(), false, remote.enabled);
    }
    /**
     * Remote group PCM arrives on track threads. The receive time is taken before validation. The
     * bytes are copied through a duplicate so the buffer's position is left alone. The binding is
     * checked again after the copy because a rebind can happen meanwhile.
     */
    private void groupSamples(GroupBinding owner, GroupRecordingTrackController.Binding<AudioTrack> remote, ByteBuffer buffer, int bits, int rate, int channels, int frames) {
        if (groupBinding != owner || disposed || !owner.controller.accepts(remote) || !owner.session.isAccepting()) return;
        long receiveNs = now(); long required = (long) frames * channels * 2;
        try {
            // Example: 48 000 Hz stereo with 480 frames needs 1920 bytes and passes; 10 000 frames
            // exceeds rate / 5 = 9600 and fails the session.
            if (bits != 16 || rate < 8_000 || rate > MAX_SAMPLE_RATE || channels < 1 || channels > MAX_CHANNELS || frames <= 0 || frames > rate / 5 || required > 76_800L || buffer == null || buffer.remaining() < required) {
                owner.session.fail("unsupported_remote_pcm"); return;
            }
            byte[] bytes = new byte[(int) required]; buffer.duplicate().get(bytes);
            if (groupBinding != owner || !owner.controller.accepts(remote)) return;
            owner.session.offerArrival(remote.source(), bytes, rate, channels, receiveNs);
        } catch (RuntimeException ignored) { owner.session.fail("remote_capture_failed"); }
    }
    /**
     * Same checks as groupSamples for the one-to-one remote tap; the first-sample time comes from
     * the copied size, and the tap identity is checked before and after the copy.
     */
    private void remoteSamples(RemoteTap tap, ByteBuffer buffer, int bits, int rate, int channels, int frames) {
        Binding owner = tap.owner;
        if (binding != owner || owner.remoteTap != tap || disposed || !owner.session.isAccepting()) return;
        long required = (long) frames * channels * 2;
        try {
            if (bits != 16 || rate < 8_000 || rate > MAX_SAMPLE_RATE || channels < 1 || channels > MAX_CHANNELS
                    || frames <= 0 || frames > rate / 5 || required > 76_800L || buffer == null || buffer.remaining() < required) {
                owner.session.fail("unsupported_remote_pcm"); return;
            }
            int size = (int) required; long firstSampleNs = firstSampleTime(size, rate, channels);
            byte[] bytes = new byte[size]; buffer.duplicate().get(bytes);
            if (binding == owner && owner.remoteTap == tap) owner.session.offer(true, bytes, rate, channels, firstSampleNs);
        } catch (RuntimeException ignored) { owner.session.fail("remote_capture_failed"); }
    }
    // Estimates when the first sample of a 16-bit PCM buffer was captured, assuming it ends now.
    private static long firstSampleTime(int byteCount, int rate, int channels) {
        // A zero or negative rate or channel count would divide by zero, so such buffers are dated
        // now.
        if (rate <= 0 || channels <= 0) return now();
        // Whole frames are computed first, so an odd trailing byte is truncated before the time is
        // scaled.
        return now() - (long) (byteCount / (2L * channels)) * 1_000_000_000L / rate;
    }
    /**
     * Allowed only for an accepting one-to-one session with a matching ID; track IDs are optional
     * here. A failed rebind detaches all tracks and fails the session instead of leaving a partial
     * binding.
     */
    private void update(MethodCall call, Reply reply, TrackResolver resolver) {
        String id = requiredString(call, "sessionID"); if (group != null || !matches(id) || !current.isAccepting()) { reply.status(failed(id, "session_mismatch_or_stopping")); return; }
        try { RecordingTrackController.Selection<AudioTrack> selection = resolve(call, resolver, false); bind(current, selection); reply.status(current.status()); }
        catch (RuntimeException error) { detach(); current.fail("track_rebind_failed"); reply.status(current.status()); }
    }
    /**
     * Resolution errors escape to dispatch as invalid_arguments_or_tracks without failing the
     * session, and a different owner is refused as recording_owner_mismatch. Only a failure inside
     * bindGroup fails the group, which passes now() as the capture start.
     */
    private void updateGroup(MethodCall call, Reply reply, TrackResolver resolver) {
        String id = requiredString(call, "sessionID"); if (group == null || !matches(id) || !group.isAccepting()) { reply.status(failed(id, "session_mismatch_or_stopping")); return; }
        GroupSelection selection = resolveGroup(call, resolver, false); if (!selection.owner.equals(groupOwner)) { reply.status(failed(id, "recording_owner_mismatch")); return; }
        try { bindGroup(group, selection, now()); reply.status(group.status()); } catch (RuntimeException error) { group.fail("track_rebind_failed"); detach(); reply.status(group.status()); }
    }
    /**
     * Cancelling a pending start keeps the reply in stopReplies. If prepare has not begun,
     * finishPending answers it now; otherwise prepared fails the new session and finalized answers
     * it.
     */
    private void stop(String id, Reply reply) {
        if (pending != null && pending.id.equals(id)) {
            pending.failure = "start_cancelled"; closeCapture(pending); if (reply != null) stopReplies.add(reply);
            if (!pending.preparing) finishPending(pending, "start_cancelled");
            return;
        }
        if (!matches(id)) { if (reply != null) reply.status(failed(id, "session_mismatch")); return; }
        // A session that is already final answers at once with its final status.
        if (activeFinal()) { if (reply != null) reply.status(activeStatus()); return; }
        if (reply != null) stopReplies.add(reply);
        // The local capture is flushed before the stop request so buffered microphone audio can
        // reach the session; detach then removes all sinks.
        GroupLocalCapture capture = groupLocalCapture; if (capture != null) capture.flushForStop();
        if (group != null) group.requestStop(id); else current.requestStop(id);
        detach();
    }
    /**
     * Ignores tokens of earlier sessions. It releases the service, answers every waiting stop with
     * the final status, and clears currentToken so a new start is allowed; current or group stay
     * set so status can still report the finished session.
     */
    private void finalized(String token) {
        if (!token.equals(currentToken) || (current == null && group == null)) return;
        detach(); CallRecordingPocService.release(token);
        RecordingStatus completed = activeStatus();
        for (Reply reply : stopReplies) reply.status(completed); stopReplies.clear(); currentToken = null;
    }
    /**
     * Closes the capture, clears pending only if it is this start, releases the service, and
     * answers the start and every waiting stop with the same reason.
     */
    private void finishPending(Pending start, String reason) {
        closeCapture(start); if (pending == start) pending = null;
        CallRecordingPocService.release(start.token); start.reply.status(failed(start.id, reason));
        for (Reply reply : stopReplies) reply.status(failed(start.id, reason)); stopReplies.clear();
    }
    /**
     * Clears the shared capture field only if it still points at this start's capture, so a newer
     * capture is left in place.
     */
    private void closeCapture(Pending start) { GroupLocalCapture capture = start.capture; if (groupLocalCapture == capture) groupLocalCapture = null; if (capture != null) capture.close(); }
    /**
     * Before prepare, the start ends at once; while preparing, only the failure is recorded for
     * prepared. For an active session owning this token that is not final yet, tracks are detached
     * and the session is failed.
     */
    private void serviceFailed(Pending start, String reason) {
        if (pending == start) { start.failure = reason; closeCapture(start); if (!start.preparing) finishPending(start, reason); }
        else if (start.token.equals(currentToken) && !activeFinal()) { detach(); if (group != null) group.fail(reason); else current.fail(reason); }
    }
    /**
     * Runs journal recovery on the control thread and answers a list of status maps, or a failed
     * status with an empty ID on error or when the queue is full.
     */
    private void recover(MethodCall call, Reply reply) {
        File directory = new File(requiredString(call, "directory"));
        try { control.execute(() -> { try { List<Object> values = new ArrayList<>();
                for (RecordingStatus status : PcmJournal.recover(context.getFilesDir(), directory)) values.add(status.toMap());
                main.post(() -> reply.value(values)); } catch (IOException | RuntimeException error) { main.post(() -> reply.status(failed("", "recording_recovery_failed"))); } }); }
        catch (RejectedExecutionException error) { reply.status(failed("", "recording_control_busy")); }
    }
    /**
     * Each field is cleared before its object is closed, so audio callbacks comparing identity
     * stop forwarding at once. The order is capture, group binding, then one-to-one binding.
     */
    private synchronized void detach() {
        GroupLocalCapture capture = groupLocalCapture; groupLocalCapture = null; if (capture != null) capture.close();
        GroupBinding grouped = groupBinding; groupBinding = null; if (grouped != null) grouped.controller.close();
        Binding owner = binding; binding = null; if (owner != null) owner.controller.close();
    }
    /**
     * disposed is set and tracks detached on the calling thread so audio callbacks and new
     * requests stop at once. The main looper then releases the preparation, fails the pending
     * start, asks active sessions to stop, and shuts down the control executor; tasks already
     * queued there still run.
     */
    public void dispose() { disposed = true; detach(); onMain(() -> { Preparation prepared = preparation; if (prepared != null) releasePreparation(prepared.id, "recorder_disposed"); Pending start = pending; if (start != null) { start.failure = "recorder_disposed"; if (!start.preparing) finishPending(start, "recorder_disposed"); }
        if (group != null && !group.isFinal()) group.requestStop(group.status().sessionID); if (current != null && !current.isFinal()) current.requestStop(current.status().sessionID); control.shutdown(); }); }
    /**
     * Runs at once when already on the main looper, keeping the order of calls; otherwise posts to
     * it.
     */
    private void onMain(Runnable task) { if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else main.post(task); }
    /**
     * True only while a session object exists and its status carries this ID.
     */
    private boolean matches(String id) { return (group != null || current != null) && activeStatus().sessionID.equals(id); }
    /**
     * No session at all counts as final.
     */
    private boolean activeFinal() { return group != null ? group.isFinal() : current == null || current.isFinal(); }
    /**
     * Requires a session object; callers check matches or the session fields first.
     */
    private RecordingStatus activeStatus() { return group != null ? group.status() : current.status(); }
    /**
     * Failure status with zero counters and an empty third field, used for every error reply in
     * this class.
     */
    private static RecordingStatus failed(String id, String reason) { return new RecordingStatus(id, "failed", "", 0, 0, 0, 0, reason); }
    /**
     * Boot-time clock including deep sleep; every timestamp in this class and the one handed to
     * sessions and captures uses it, so their values can be compared.
     */
    private static long now() { return SystemClock.elapsedRealtimeNanos(); }
    
}
