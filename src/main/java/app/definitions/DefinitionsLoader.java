package app.definitions;

import java.io.File;
import java.io.IOException;

import app.defs.Artifact;
import app.defs.DefinitionException;
import app.defs.DefinitionIdentity;
import app.defs.DefinitionReader;
import art.ArtOverlayCache;
import client.ClientContext;
import net.PacketWriter;
import orsc.ClientConfig;
import orsc.ClientThreadHandle;
import data.Definitions;
import util.Clock;

/**
 * Loads the client definitions: the served artifact is read from the disk cache or downloaded,
 * verified against its identity and installed. Any failure falls back to the compiled tables.
 * Log lines carry a `VOIDSCAPE_DEFS` prefix.
 */
public abstract class DefinitionsLoader {

    // The served artifact identity and defs_mode, staged by setArtifact() before a load.
    private static volatile String servedArtifact = ""; // "" when none
    /**
     * 1 installs the artifact. Any other value keeps the compiled tables unless a self-test is
     * requested.
     */
    private static volatile int defsMode;

    // State of the last load, reported by getStateJson() and getStateSummary().
    private static volatile boolean loaded;
    private static volatile byte[] artifactBytes; // the installed artifact, reported to the server
    private static volatile int artifactFormat;
    private static volatile String identity = "";
    private static volatile String tables = "compiled";
    private static volatile String source = "none";
    private static volatile String reason = "not loaded yet";
    // Advice for a failed load, cleared at the start of each load.
    private static volatile String loginFailureAdvice = "";
    /**
     * fetchMs, verifyMs and buildMs are zeroed at the start of each load. totalMs is set when a
     * load ends.
     */
    private static volatile long fetchMs, verifyMs, buildMs, totalMs;
    private static volatile int zipBytes, definitionsBytes;
    private static volatile String selfTest = "";

    /** True once the artifact definitions for this session are installed. */
    public static boolean isLoaded() {
        return loaded;
    }

    /** True when the directory holds a defs-selftest.flag file. */
    private static boolean hasSelfTestFlag(String directory) {
        // A null or empty directory counts as having no flag file.
        return directory != null && !directory.isEmpty() && new File(directory, "defs-selftest.flag").isFile();
    }

    /**
     * A request from the context counts even on a restricted client. The system property and flag
     * files are checked only on unrestricted ones.
     */
    static boolean selfTestRequested(ClientContext context) {
        try {
            if (context != null && context.isDefinitionsSelfTestRequested()) return true;
            if (ClientConfig.isRestricted()) return false;
            return Boolean.getBoolean("voidscape.defs.selfTest")
                    || hasSelfTestFlag(ClientConfig.F_CACHE_DIR)
                    || hasSelfTestFlag(ClientConfig.F_ANDROID_SMOKE_DIR);
        } catch (RuntimeException malformed) {
            // Self-test detection is optional: an error means no self-test.
            return false;
        }
    }

    /**
     * Decides, fetches, verifies and installs the definitions. Failures are reported and
     * fall back to the compiled tables.
     */
    public static synchronized void load(ClientThreadHandle handle, ClientContext ctx, boolean cold) {
        final long start = Clock.now();
        boolean hadBase = loaded; // installed artifact tables that a failure must revert
        // Cleared first, so a load that fails part way never reports the previous artifact as
        // loaded.
        loaded = false;
        artifactBytes = null;
        loginFailureAdvice = ""; // re-derived below; a retry with nothing to advise must show none
        buildMs = verifyMs = fetchMs = 0L;
        definitionsBytes = zipBytes = 0;
        source = "none";

        // Read once, so a setArtifact() during the load cannot mix one identity with another mode.
        final String served = servedArtifact;
        final int mode = defsMode;
        // A self-test fetches and compares the artifact even when defs_mode does not install it.
        final boolean selfTest = selfTestRequested(ctx);
        if (served.isEmpty()) {
            resetState(cold, hadBase, "the server names no definitions artifact", start, ctx);
            return;
        }
        // A self-test carries on past a defs_mode other than 1. It fetches and compares, then
        // resets before anything installs.
        if (mode != 1 && !selfTest) {
            resetState(cold, hadBase, "defs_mode " + mode, start, ctx);
            return;
        }
        final DefinitionIdentity expected;
        try {
            expected = DefinitionIdentity.parse(served);
        } catch (DefinitionException e) {
            resetState(cold, hadBase, e.getMessage(), start, ctx);
            return;
        }
        // Only format 1 is read. Any other format falls back to the compiled tables without a
        // fetch.
        if (expected.getFormat() != 1) {
            resetState(cold, hadBase, "the served artifact is format " + expected.getFormat()
                    + "; this client reads format 1", start, ctx);
            return;
        }

        try {
            final Artifact artifact = fetchArtifact(handle, ctx, expected);
            if (selfTest) {
                // Compare the artifact against the compiled tables for the report.
                hadBase = false;
                DefinitionsLoader.selfTest = toJson(Report.compare(artifact, cold));
                // Outside defs_mode 1 the self-test report is kept, but nothing installs.
                if (mode != 1) {
                    resetState(cold, hadBase, "defs_mode " + mode + " (artifact fetched for the self-test)", start, ctx);
                    return;
                }
            }
            final long buildStart = Clock.now();
            // Preparation runs before anything installs, so a throw here leaves hadBase as it
            // stood.
            final Config prepared = Config.prepare(artifact, cold);
            hadBase = true; // a failed install reverts to the compiled tables
            prepared.install(cold);
            buildMs = Clock.now() - buildStart;
            artifactFormat = expected.getFormat();
            artifactBytes = expected.getDigest();
            identity = expected.toString();
            loaded = true;
            tables = "artifact";
            reason = artifact.isMembers() ? "loaded (a temporary artifact: pending keys have local IDs)" : "loaded";
            totalMs = Clock.now() - start;
            publishState(ctx);
        } catch (ArtFetcher.RefusedException refused) {
            // The server answered with a refusal; status 2 means the fetch was rate-limited.
            loginFailureAdvice = refused.code == 2
                    ? "Wait 10 minutes, then restart Voidscape."
                    : "Try restarting Voidscape in a few minutes.";
            resetState(cold, hadBase, refused.code == 2
                    ? "fetch refused: rate-limited, retry later" : "fetch refused: " + refused.getMessage(), start, ctx);
        } catch (ArtFetcher.NoAnswerException failure) {
            loginFailureAdvice = "Check your connection and restart Voidscape.";
            resetState(cold, hadBase, "no artifact here: the server did not answer the fetch", start, ctx);
        } catch (IOException | DefinitionException | RuntimeException e) {
            loginFailureAdvice = "Check your connection and restart Voidscape.";
            resetState(cold, hadBase, "artifact not loaded: " + e, start, ctx);
        }
    }

    /** The advice for a failed load, only while defs_mode 1 has no artifact loaded. */
    public static String getLoginFailureAdvice() {
        // Under any defs_mode other than 1, or once loaded, the advice stays hidden even if a
        // message is stored.
        return defsMode == 1 && !loaded ? loginFailureAdvice : "";
    }

    /** Stages the served artifact identity and defs_mode for the next load. */
    public static void setArtifact(String identity, int defsMode) {
        // A null identity becomes "", which load() treats as no artifact named.
        servedArtifact = identity == null ? "" : identity;
        DefinitionsLoader.defsMode = defsMode;
    }

    /** Reads the artifact from the disk cache, or downloads it with one retry, and verifies it. */
    private static Artifact fetchArtifact(
            ClientThreadHandle handle, ClientContext ctx, DefinitionIdentity expected)
            throws IOException, DefinitionException, ArtFetcher.RefusedException {
        final String hex = expected.getDigestHex();
        // The disk cache is used only on an unrestricted client with a cache directory set.
        // Otherwise every load downloads.
        final ArtCacheStore cache = !ClientConfig.isRestricted()
                && ClientConfig.F_CACHE_DIR != null && !ClientConfig.F_CACHE_DIR.isEmpty()
                ? new ArtCacheStore(ClientConfig.F_CACHE_DIR) : null;
        if (cache != null) {
            final byte[] cached = cache.read(hex);
            if (cached != null) {
                final long verifyStart = Clock.now();
                try {
                    final Artifact artifact = verifyArtifact(cached, expected);
                    verifyMs = Clock.now() - verifyStart;
                    source = "download";
                    zipBytes = cached.length;
                    // A cache hit prunes too, so older artifacts go even when nothing is
                    // downloaded.
                    pruneCache(cache, hex);
                    return artifact;
                } catch (DefinitionException corrupt) {
                    System.out.println(
                            "VOIDSCAPE_DEFS discarding a downloaded artifact that does not verify: "
                                    + corrupt.getMessage());
                    // Deleting it stops the same file failing again on the next load. The download
                    // below then replaces it.
                    cache.delete(hex);
                } // fall through to a fresh download
            }
        }

        String host = ClientConfig.SERVER_IP;
        int port = ClientConfig.SERVER_PORT;
        // The configured SERVER_IP wins. The context's host and port are used only when it is
        // null.
        if (host == null) {
            if (ctx == null) {
                throw new IOException("no server endpoint to fetch the artifact from");
            }
            host = ctx.getServerHost();
            port = ctx.getServerPort();
        }
        if (ctx != null) {
            ctx.showLoadingProgress(2, "Downloading game data");
        }
        byte[] bytes;
        final long fetchStart = Clock.now();
        // With an overlay descriptor, the definitions and the overlay come in one fetch.
        final ArtFetcher.Request overlay = ArtOverlayCache.requestDescriptor();
        // Counts every try: one first try plus one retry.
        final int attempts = 2;
        for (int attempt = 0; ; attempt++) {
            try {
                if (overlay == null) {
                    bytes = ArtFetcher.fetch(handle, host, port, expected);
                } else {
                    final ArtFetcher.Result[] chunks = ArtFetcher.fetchWithOverlay(
                            handle, host, port, ArtFetcher.requestFor(expected), overlay);
                    // chunks[0] holds the definitions and chunks[1] the overlay result.
                    bytes = chunks[0].data;
                    ArtOverlayCache.setFetchResult(chunks[1]);
                }
                break;
            } catch (ArtFetcher.RefusedException refused) {
                throw refused;
            } catch (IOException transport) {
                // With attempts 2, a failure on attempt 0 retries, and a failure on attempt 1
                // throws. An interrupted thread gives up at once.
                if (attempt >= attempts - 1 || Thread.currentThread().isInterrupted()) {
                    throw transport;
                }
                System.out.println("VOIDSCAPE_DEFS retrying the game data download: " + transport);
                if (ctx != null) {
                    ctx.showLoadingProgress(2, "Game data download failed. Retrying...");
                }
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag, so callers still see the interrupt after the
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("the game data retry was interrupted", interrupted);
                }
            }
        }
        fetchMs = Clock.now() - fetchStart;
        // Verify before a single table reaches the engine — an unverifiable
        // artifact never installs.
        final long verifyStart = Clock.now();
        final Artifact artifact = verifyArtifact(bytes, expected);
        verifyMs = Clock.now() - verifyStart;
        source = "fetch";
        zipBytes = bytes.length;
        // A cache that cannot be written is logged and does not fail the load.
        if (cache != null) {
            try {
                cache.write(hex, bytes);
                // Pruning follows a successful write. If the write throws, the older artifacts
                // stay.
                pruneCache(cache, hex);
            } catch (IOException | RuntimeException trouble) {
                System.out.println("VOIDSCAPE_DEFS could not save the downloaded artifact: " + trouble);
            }
        }
        return artifact;
    }

    /** Drops the other downloaded artifacts and logs how many went. */
    private static void pruneCache(ArtCacheStore cache, String current) {
        final int deleted = cache.pruneExcept(current);
        if (deleted > 0) {
            System.out.println("VOIDSCAPE_DEFS pruned " + deleted + " old downloaded artifact(s)");
        }
    }

    /** Parses the artifact and checks it against the expected identity. */
    static Artifact verifyArtifact(byte[] bytes, DefinitionIdentity expected) throws DefinitionException {
        final Artifact artifact = DefinitionReader.readArtifact(bytes);
        // The slot count and data come from the parsed bytes, so a file that parses but has
        // another identity is rejected.
        if (!expected.matches(artifact.getSlotCount(), artifact.getData())) {
            throw new DefinitionException("the artifact is " + artifact.getIdentity()
                    + ", not " + expected);
        }
        definitionsBytes = artifact.byteSize();
        return artifact;
    }

    private static void resetState(boolean cold, boolean hadBase, String why, long start, ClientContext ctx) {
        // Restores the compiled tables only when artifact tables may be installed. Otherwise the
        // compiled ones are already in place.
        if (hadBase) {
            Definitions.restoreCompiled(cold); // revert installed artifact tables
        }
        loaded = false;
        artifactBytes = null;
        identity = "";
        tables = "compiled";
        reason = why;
        totalMs = Clock.now() - start;
        publishState(ctx);
    }

    private static void publishState(ClientContext ctx) {
        System.out.println("VOIDSCAPE_DEFS " + getStateSummary());
        if (ctx != null) {
            try {
                ctx.publishDefinitionsState(getStateJson());
            } catch (RuntimeException ignored) {
                // Publishing the state is optional.
            }
        }
    }

    // === diagnostics report ===

    private static String toJsonString(String value) {
        final StringBuilder json = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c >= 0x20 && c <= 0x7e) {
                json.append(c);
            } else {
                json.append("\\u");
                // Four lowercase hex digits, high nibble first, from shifts 12, 8, 4 and 0. For
                // example, 0xe9 gives 00e9.
                for (int shift = 12; shift >= 0; shift -= 4) {
                    json.append("0123456789abcdef".charAt((c >> shift) & 0xf));
                }
            }
        }
        return json.append('"').toString();
    }

    private static String toJson(Report.Row[] rows) {
        final StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) json.append(',');
            final Report.Row row = rows[i];
            json.append("{\"profile\":").append(toJsonString(row.profile))
                    .append(",\"compiled\":").append(toJsonString(row.compiled))
                    .append(",\"artifact\":").append(toJsonString(row.artifact))
                    .append(",\"equal\":").append(row.isEqual())
                    .append(",\"ms\":").append(row.ms).append('}');
        }
        return json.append(']').toString();
    }

    /** The load state as JSON. */
    public static String getStateJson() {
        // selfTest already holds a JSON array and goes in unquoted. An empty value is written as
        // null.
        return "{\"tables\":" + toJsonString(tables)
                + ",\"served\":" + toJsonString(servedArtifact)
                + ",\"defsMode\":" + defsMode
                + ",\"identity\":" + toJsonString(identity)
                + ",\"source\":" + toJsonString(source)
                + ",\"zipBytes\":" + zipBytes
                + ",\"definitionsBytes\":" + definitionsBytes
                + ",\"fetchMs\":" + fetchMs
                + ",\"verifyMs\":" + verifyMs
                + ",\"buildMs\":" + buildMs
                + ",\"totalMs\":" + totalMs
                + ",\"items\":" + Definitions.getItemCount()
                + ",\"npcs\":" + Definitions.getNpcCount()
                + ",\"animations\":" + Definitions.getAnimationCount()
                + ",\"reason\":" + toJsonString(reason)
                + ",\"loginFailureAdvice\":" + toJsonString(getLoginFailureAdvice())
                + ",\"selfTest\":" + (selfTest.isEmpty() ? "null" : selfTest) + "}";
    }

    /** The one-line log form of the load state, without the self-test rows. */
    public static String getStateSummary() {
        // An empty served or identity prints as "-", so the line keeps one token per field.
        return "tables=" + tables
                + " served=" + (servedArtifact.isEmpty() ? "-" : servedArtifact)
                + " defs_mode=" + defsMode
                + " identity=" + (identity.isEmpty() ? "-" : identity)
                + " source=" + source
                + " zipBytes=" + zipBytes
                + " definitionsBytes=" + definitionsBytes
                + " fetchMs=" + fetchMs
                + " verifyMs=" + verifyMs
                + " buildMs=" + buildMs
                + " totalMs=" + totalMs
                + " items=" + Definitions.getItemCount()
                + " npcs=" + Definitions.getNpcCount()
                + " animations=" + Definitions.getAnimationCount()
                + " reason=" + reason;
    }

    /**
     * Writes a flags byte, then the format and digest bytes when bit 2 is set, then the overlay
     * state when bit 4 is set. Caller bits other than 2 and 4 pass through unchanged.
     */
    public static void writeState(PacketWriter writer, int flags) {
        // Snapshot volatile state before the guard.
        final byte[] bytes = artifactBytes;
        final boolean resolved = loaded;
        flags &= ~6; // bit 2: installed artifact, bit 4: overlay state
        // Bit 2 is decided from the local snapshot, so the write below never sees a null array
        // even if a load clears artifactBytes meanwhile.
        final boolean artifactReady = resolved && bytes != null;
        flags |= (artifactReady ? 2 : 0)
                | (ArtOverlayCache.isReady() ? 4 : 0);
        // With no bits set, not even the flags byte is written.
        if (flags == 0) return;
        writer.writeByte(flags);
        if ((flags & 2) != 0) {
            writer.writeByte(artifactFormat);
            writer.writeBytes(bytes, bytes.length);
        }
        if ((flags & 4) != 0) ArtOverlayCache.writeTo(writer);
    }
}
