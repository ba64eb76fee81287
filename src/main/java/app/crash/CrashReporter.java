/*
 * Records uncaught and non-fatal Java exceptions, plus terminal exits that the platform reports on
 * Android 11 and later, as small text files in a crash directory, and hands them out one at a time
 * for delivery. install must run first: it sets reportDir, and writeCrashReport and
 * claimPendingReport do nothing while it is null. Each report is written to a hidden temp file,
 * synced, and renamed to a "pending-type-time-pid-seq-tag.txt" name. The fields in that name drive
 * ranking, pruning and pid matching. claimPendingReport, under a file lock, imports platform
 * exits, requeues stale claims and renames the best pending file to "claimed-"; releaseClaim then
 * deletes it along with the pending files it summarized.
 */
package app.crash;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import errors.WrappedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Persists crashes to a no-backup crash directory and lets one pending report
 * be claimed and later released.
 */
public abstract class CrashReporter {
	private static final int PROTOCOL_VERSION = 87;
	private static final String CLIENT = "direct";
	/**
	 * Upper bound on a report's first line, which is the summary a claim returns;
	 * appendWithinLimit trims to it and marks the cut with "~".
	 */
	private static final int MAX_BODY_LEN = 600;
	/**
	 * A claimed file untouched for more than ten minutes is treated as abandoned and renamed back
	 * to pending.
	 */
	private static final int STALE_CLAIM_MS = 600000;
	/**
	 * Holds the signature strings of non-fatal reports seen by this process, guarded by writeLock;
	 * it lives only in memory, so the cap of five resets with each process.
	 */
	private static final Set reportedSignatures = new HashSet();
	/**
	 * Guards both reportedSignatures and reportSequence.
	 */
	private static final Object writeLock = new Object();
	/**
	 * Volatile so that handler threads see the directory set by install; null means install has
	 * not run or could not create the directory.
	 */
	private static volatile File reportDir;
	private static volatile String processName = "app";
	/**
	 * Makes file names unique when two reports from one process share a timestamp and pid.
	 */
	private static int reportSequence = 0;

	/** Sets up the crash directory and installs a default handler that records uncaught exceptions. */
	public static void install(final Application app) {
		try {
			final File dir = new File(app.getNoBackupFilesDir(), "crash");
			// If the directory cannot be created, install returns before replacing the default
			// handler, so crashes go straight to the existing handler.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return;
			}
			reportDir = dir;
			// Application.getProcessName needs API 28; on older versions null turns into "app".
			processName = shortProcessName(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null);
		} catch (RuntimeException e) {
			Log.w("Voidscape", "ANDROID_CRASH_REPORTS unavailable", e);
			return;
		}
		// The previous handler is captured before replacing it so that each crash is still passed
		// on after being written.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			// Catching Throwable keeps a failing write from skipping the chained handler or the
			// process kill below.
			try {
				writeCrashReport("crash", null, thread, throwable);
			} catch (Throwable ignored) {
			}
			if (previous != null) {
				previous.uncaughtException(thread, throwable);
			} else {
				// No previous handler: terminate the process.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		});
	}

	/** Persists a non-fatal error into the crash directory (at most five distinct signatures). */
	public static void report(final String tag, final String message, final Throwable e) {
		if (e == null) {
			return;
		}
		final Throwable root = rootCause(e);
		final StackTraceElement[] elements = root.getStackTrace();
		final StringBuilder sig = new StringBuilder();
		// Signature is message, root class and top frame, e.g.
		// "load|java.io.IOException|a.B.c(B.java:12)"; a null message appends "null".
		sig.append(message).append('|').append(root.getClass().getName()).append('|').append(elements.length > 0 ? elements[0].toString() : "");
		synchronized (writeLock) {
			// Duplicates are rejected by add returning false; once five signatures are stored,
			// every later report is dropped, including new ones.
			if (reportedSignatures.size() >= 5 || !reportedSignatures.add(sig.toString())) {
				return;
			}
		}
		try {
			// Any tag other than "error" gives a type 2 file, which a claim reports as fatal.
			writeCrashReport(tag, message, Thread.currentThread(), e);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Claims the highest-type, newest pending file by rename and returns its first
	 * line plus a handle to release it later.
	 */
	public static ClaimedReport claimPendingReport(final Context context) {
		final File dir = reportDir;
		if (dir == null || context == null) {
			return null;
		}
		// The lock on ".lock" serializes claims between processes that share the directory; a lock
		// failure lands in the catch below and returns null.
		try (final RandomAccessFile lockFile = new RandomAccessFile(new File(dir, ".lock"), "rw");
			 final FileLock ignored = lockFile.getChannel().lock()) {
			// getHistoricalProcessExitReasons needs API 30.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				importHistoricalExits(context, dir);
			}
			// Stale claims return to pending before the scan, so they compete for selection again.
			requeueStaleClaims(dir);

			final List pending = new ArrayList();
			File best = null;
			int bestType = -1;
			long bestTime = Long.MIN_VALUE;
			final File[] files = dir.listFiles();
			if (files == null) {
				return null;
			}
			for (final File file : files) {
				final String name = file.getName();
				if (!name.startsWith("pending-")) {
					continue;
				}
				pending.add(file);
				final int type = parseReportType(name);
				final long time = parseReportTime(name);
				// Higher type wins, then newer timestamp: "pending-2-1000-..." beats
				// "pending-1-2000-...". An unparseable type counts as 1 and an unparseable time as
				// 0.
				if (type > bestType || type == bestType && time > bestTime) {
					best = file;
					bestType = type;
					bestTime = time;
				}
			}
			if (best == null) {
				return null;
			}
			final String header = readFirstLine(best);
			final File claimed = new File(dir, "claimed-" + best.getName().substring("pending-".length()));
			// A missing or too-short header, or a failed rename, deletes the candidate; other
			// pending files stay for the next call.
			if (header == null || header.length() < 8 || !best.renameTo(claimed)) {
				best.delete();
				return null;
			}
			// Resets the modification time so that requeueStaleClaims measures age from the claim,
			// not from when the report was written.
			claimed.setLastModified(System.currentTimeMillis());
			pending.remove(best);
			String summary = header;
			if (!pending.isEmpty()) {
				// With three pending files, the summary gets " (+2 more)", and the header is
				// trimmed so the total stays within 600 characters.
				summary = appendWithinLimit(summary, " (+" + pending.size() + " more)");
			}
			// The remaining pending files are handed over so that releaseClaim deletes them too,
			// though only their count was reported.
			return new ClaimedReport(summary, bestType == 2, claimed, pending);
		} catch (IOException | RuntimeException e) {
			Log.w("Voidscape", "ANDROID_CRASH_REPORTS claim failed", e);
			return null;
		}
	}

	/** Deletes a claimed report and the other pending files it summarized. */
	public static void releaseClaim(final ClaimedReport claim) {
		if (claim == null) {
			return;
		}
		// Failed deletions are ignored; a claimed file that survives is requeued once it goes
		// stale.
		claim.file.delete();
		for (final File older : (List<File>) claim.otherReports) {
			older.delete();
		}
	}

	/** A claimed report: its summary line, whether it is fatal, and the files to delete on release. */
	public static final class ClaimedReport {
		public final String message;
		public final boolean fatal;
		private final File file;
		/**
		 * Raw list of the File objects deleted on release.
		 */
		private final List otherReports;

		ClaimedReport(final String message, final boolean fatal, final File file,
					  final List otherReports) {
			this.message = message;
			this.fatal = fatal;
			this.file = file;
			this.otherReports = otherReports;
		}
	}

	private static void writeCrashReport(final String tag, final String message,
										 final Thread thread, final Throwable e) {
		final File dir = reportDir;
		if (dir == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		// The body becomes the file's first line, which is the header a claim reads; the full
		// trace follows it.
		final String body = buildReportText(tag, message, thread == null ? null : thread.getName(), e, now);
		final StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		// The cause held in WrappedException.cause is printed after a "Wrapped: " marker, in
		// addition to the normal trace.
		final Throwable wrapped = e instanceof WrappedException ? ((WrappedException) e).cause : null;
		if (wrapped != null) {
			stack.append("Wrapped: ");
			wrapped.printStackTrace(new PrintWriter(stack));
		}
		writePendingReport(dir, tag, now, android.os.Process.myPid(), body, stack.toString());
		// Pruning runs after every write, so the directory holds at most eight pending files
		// between writes.
		pruneExcessReports(dir);
	}

	/** Keeps only the newest 8 pending files; claimed files are not counted. */
	private static void pruneExcessReports(final File dir) {
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		final List stored = new ArrayList();
		for (final File file : files) {
			if (file.getName().startsWith("pending-")) {
				stored.add(file);
			}
		}
		// Removes the file with the smallest parsed time until eight remain. On ties, the first
		// one listed goes. Type is ignored, so a fatal report can be deleted before a newer
		// non-fatal one.
		while (stored.size() > 8) {
			File oldest = (File) stored.get(0);
			for (final Object file : stored) {
				if (parseReportTime(((File) file).getName()) < parseReportTime(oldest.getName())) {
					oldest = (File) file;
				}
			}
			oldest.delete();
			stored.remove(oldest);
		}
	}

	/** Imports terminal ApplicationExitInfo records newer than the stored watermark. */
	private static void importHistoricalExits(final Context context, final File dir) {
		final ActivityManager am = context.getSystemService(ActivityManager.class);
		if (am == null) {
			return;
		}
		final File watermark = new File(dir, "exit-watermark");
		// Timestamp of the newest exit already imported; on first use it falls back to the
		// package's lastUpdateTime, so exits from before the install or update are skipped.
		final long previous = readExitWatermark(context, dir);
		long next = previous;
		// A null package means this app's own, pid 0 means all processes, and at most 16 records
		// are returned.
		final List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 16);
		for (final ApplicationExitInfo exit : exits) {
			final long timestamp = exit.getTimestamp();
			if (timestamp <= previous) {
				continue;
			}
			// The watermark advances even for exits that yield no tag, so clean exits are not
			// examined again.
			next = Math.max(next, timestamp);
			final String tag = exitReasonTag(exit, dir);
			if (tag == null) {
				continue;
			}
			final String process = sanitizeAndTruncate(exit.getDescription(), 120);
			final StringBuilder body = new StringBuilder(buildReportHeader(tag,
				shortProcessName(exit.getProcessName()), null, null, timestamp));
			if (!process.isEmpty()) {
				body.append(" | ").append(process);
			}
			String mainTrace = "";
			if ("anr".equals(tag)) {
				mainTrace = anrTraceSummary(exit);
			}
			if (!mainTrace.isEmpty()) {
				body.append(" | main: ").append(mainTrace);
			}
			final int pid = exit.getPid();
			// An empty suffix only trims the line to MAX_BODY_LEN.
			final String wire = appendWithinLimit(body.toString(), "");
			// The raw platform fields take the place of a stack trace below the header line.
			final String stack = "reason=" + exit.getReason()
				+ " importance=" + exit.getImportance()
				+ " status=" + exit.getStatus()
				+ " description=" + exit.getDescription();
			writePendingReport(dir, tag, timestamp, pid, wire, stack);
		}
		// The watermark file is rewritten only when it advanced.
		if (next != previous) {
			writeFileAtomically(watermark, Long.toString(next));
		}
	}

	/** Summarizes up to 8 frames of the main thread from an ANR trace. */
	private static String anrTraceSummary(final ApplicationExitInfo exit) {
		final StringBuilder summary = new StringBuilder();
		try (final InputStream trace = exit.getTraceInputStream()) {
			if (trace == null) {
				return "";
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(trace, StandardCharsets.UTF_8));
			int read = 0;
			int frames = 0;
			boolean inMain = false;
			String line;
			// Reading stops at end of stream, after about 512K characters counted as line length
			// plus one, or after 8 frames.
			while ((line = reader.readLine()) != null && read < 512 * 1024 && frames < 8) {
				read += line.length() + 1;
				if (!inMain) {
					// Lines are skipped until the thread header starting with "\"main\""; after
					// that, the first blank line ends that thread's block.
					inMain = line.startsWith("\"main\"");
					continue;
				}
				if (line.trim().isEmpty()) {
					break;
				}
				final String frame = line.trim();
				// Only "at " lines count as frames; other lines in the block are skipped.
				if (frame.startsWith("at ")) {
					if (summary.length() > 0) {
						summary.append(" < ");
					}
					summary.append(shortenFrame(frame.substring(3)));
					frames++;
				}
			}
		} catch (IOException | RuntimeException ignored) {
		}
		return summary.toString();
	}

	/** Maps a terminal platform reason to a tag, or null for clean termination. */
	private static String exitReasonTag(final ApplicationExitInfo exit, final File dir) {
		switch (exit.getReason()) {
			case ApplicationExitInfo.REASON_CRASH_NATIVE:
				return "native-crash";
			case ApplicationExitInfo.REASON_CRASH:
				// A pending or claimed file for this pid means the uncaught handler already wrote
				// the report.
				if (hasReportForPid(dir, exit.getPid())) {
					// This process already filed its own report.
					return null;
				}
				return "crash";
			case ApplicationExitInfo.REASON_ANR:
				return "anr";
			case ApplicationExitInfo.REASON_LOW_MEMORY:
				// A low-memory kill counts only if importance was visible or more important, since
				// lower values mean more important.
				return exit.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
					? "low-memory" : null;
			default:
				return null;
		}
	}

	/**
	 * Field 2 of a file name is the pid: "pending-2-1000-4321-3-crash.txt" splits into "2",
	 * "1000", "4321", "3", "crash.txt".
	 */
	private static boolean hasReportForPid(final File dir, final int pid) {
		final File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}
		final String pidText = Integer.toString(pid);
		for (final File file : files) {
			final String name = file.getName();
			if ((name.startsWith("pending-") || name.startsWith("claimed-"))
				&& pidText.equals(nameField(name, 2))) {
				return true;
			}
		}
		return false;
	}

	private static long readExitWatermark(final Context context, final File dir) {
		final String stored = readFirstLine(new File(dir, "exit-watermark"));
		if (stored != null) {
			try {
				return Long.parseLong(stored.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		try {
			// Without a readable watermark, the app's last update time is used, and failing that
			// the current time.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		} catch (Exception ignored) {
			return System.currentTimeMillis();
		}
	}

	/**
	 * Returns null for a missing file, an unreadable file or an empty file.
	 */
	private static String readFirstLine(final File file) {
		if (!file.isFile()) {
			return null;
		}
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
			return reader.readLine();
		} catch (IOException ignored) {
			return null;
		}
	}

	private static void writePendingReport(final File dir, final String tag, final long timestamp,
										   final int pid, final String body, final String stackTrace) {
		final int type = "error".equals(tag) ? 1 : 2;
		int sequence;
		synchronized (writeLock) {
			sequence = ++reportSequence;
		}
		final String fileName = "pending-" + type + "-" + timestamp + "-" + pid + "-" + sequence + "-" + tag + ".txt";
		// The leading dot keeps the temp file from matching the "pending-" prefix, so scans never
		// see a partial write.
		final File tmp = new File(dir, "." + fileName + ".tmp");
		try (final FileOutputStream out = new FileOutputStream(tmp)) {
			out.write((body + "\n" + stackTrace + "\n").getBytes(StandardCharsets.UTF_8));
			// Syncing before the rename means the visible name only ever points at complete
			// content.
			out.getFD().sync();
		} catch (IOException ignored) {
			tmp.delete();
			return;
		}
		// If the rename fails, the report is dropped rather than left as a temp file.
		if (!tmp.renameTo(new File(dir, fileName))) {
			tmp.delete();
		}
	}

	/** Re-queues claims abandoned by a killed process without deleting crash data. */
	private static void requeueStaleClaims(final File dir) {
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		final long now = System.currentTimeMillis();
		for (final File file : files) {
			final String name = file.getName();
			// Renaming back to pending keeps the crash data; age comes from the mtime set when the
			// file was claimed.
			if (name.startsWith("claimed-") && now - file.lastModified() > STALE_CLAIM_MS) {
				file.renameTo(new File(dir, "pending-" + name.substring("claimed-".length())));
			}
		}
	}

	private static String nameField(final String name, final int index) {
		final String suffix = name.startsWith("pending-") ? name.substring("pending-".length())
			: name.startsWith("claimed-") ? name.substring("claimed-".length()) : "";
		// The limit of 5 keeps a tag that contains '-', such as "native-crash.txt", whole in the
		// last field; names without either prefix give "" for every index.
		final String[] parts = suffix.split("-", 5);
		return index < parts.length ? parts[index] : "";
	}

	private static int parseReportType(final String name) {
		try {
			return Integer.parseInt(nameField(name, 0));
		} catch (NumberFormatException e) {
			// Unknown types are treated as non-fatal.
			return 1;
		}
	}

	private static long parseReportTime(final String name) {
		try {
			return Long.parseLong(nameField(name, 1));
		} catch (NumberFormatException e) {
			// An unparseable time ranks the file oldest for both claiming and pruning.
			return 0L;
		}
	}

	private static String shortProcessName(String name) {
		if (name == null) {
			return "app";
		}
		// For example "app:session3" gives "s3" and "app:worker" gives "worker".
		final int colon = name.lastIndexOf(':');
		if (colon < 0) {
			// No colon: the default (lobby) process.
			return "lobby";
		}
		name = name.substring(colon + 1);
		if (name.startsWith("session")) {
			return "s" + name.substring("session".length());
		}
		return sanitizeAndTruncate(name, 12);
	}

	private static void writeFileAtomically(final File target, final String text) {
		// Same temp-write, sync and rename pattern as writePendingReport, so the target holds
		// either the old text or the new text.
		final File tmp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
		try (final FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.getFD().sync();
		} catch (IOException ignored) {
			tmp.delete();
			return;
		}
		if (!tmp.renameTo(target)) {
			tmp.delete();
		}
	}

	static String buildReportText(final String type, final String message, final String threadName,
								  final Throwable e, final long now) {
		final String base = buildReportHeader(type, processName, threadName, message, now);
		final StringBuilder chain = new StringBuilder();
		Throwable cause = e;
		// Walks at most four links, e.g. "RuntimeException: boom < IOException: disk"; a cause
		// that points to itself ends the walk, and longer cycles end at the depth limit.
		for (int depth = 0; cause != null && depth < 4; ++depth) {
			if (chain.length() > 0) {
				chain.append(" < ");
			}
			chain.append(stripJavaLangPrefix(cause.getClass().getName()));
			final String rawMessage = cause instanceof WrappedException
				? ((WrappedException) cause).message : cause.getMessage();
			final String causeMessage = sanitizeAndTruncate(rawMessage, 100);
			if (!causeMessage.isEmpty()) {
				chain.append(": ").append(causeMessage);
			}
			final Throwable next = cause instanceof WrappedException
				? ((WrappedException) cause).cause : cause.getCause();
			cause = next == cause ? null : next;
		}
		final StringBuilder frames = new StringBuilder();
		final StackTraceElement[] elements = rootCause(e).getStackTrace();
		for (final StackTraceElement element : elements) {
			final String frame = stripJavaLangPrefix(element.getClassName()) + "."
				+ element.getMethodName() + ":" + element.getLineNumber();
			// Counts three characters for each separator and keeps 12 characters of slack below
			// 600; frames stop at the first one that does not fit.
			final int joined = base.length() + 3 + chain.length() + 3 + frames.length() + 3 + frame.length();
			if (joined > MAX_BODY_LEN - 12) {
				break;
			}
			if (frames.length() > 0) {
				frames.append(" < ");
			}
			frames.append(frame);
		}
		return appendWithinLimit(base + " | " + chain + (frames.length() == 0 ? "" : " | " + frames), "");
	}

	private static String buildReportHeader(final String type, final String failureProcess,
											final String threadName, final String gameLocation,
											final long arrivalTime) {
		// A new SimpleDateFormat on each call, because instances are not thread-safe; times are in
		// UTC to the minute.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm'Z'", Locale.ROOT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final StringBuilder base = new StringBuilder();
		base.append("Android ").append(type).append(" v").append(PROTOCOL_VERSION)
			.append('/').append(CLIENT).append(" a").append(Build.VERSION.SDK_INT).append(' ')
			.append(sanitizeAndTruncate(Build.MANUFACTURER + " " + Build.MODEL, 32)).append(' ')
			.append(failureProcess).append(' ').append(sdf.format(new Date(arrivalTime)));
		if (threadName != null) {
			base.append(" t:").append(sanitizeAndTruncate(threadName, 24).replace(' ', '_'));
		}
		if (gameLocation != null) {
			base.append(" in:").append(gameLocation);
		}
		return base.toString();
	}

	private static String appendWithinLimit(final String base, final String suffix) {
		final int extraLen = suffix.length();
		// With a 610-character base and a 10-character suffix, 610 > 590, so the base is cut to
		// 589 characters plus "~", giving exactly 600.
		return (base.length() > MAX_BODY_LEN - extraLen
			? base.substring(0, MAX_BODY_LEN - 1 - extraLen) + "~" : base) + suffix;
	}

	/** Bounds cause-chain traversal because malformed exceptions can contain cycles. */
	private static Throwable rootCause(Throwable e) {
		// Takes at most eight steps and returns wherever it stopped, so long or cyclic chains
		// still end.
		int guard = 8;
		while (guard-- > 0) {
			final Throwable next = e instanceof WrappedException
				? ((WrappedException) e).cause : e.getCause();
			if (next == null || next == e) {
				return e;
			}
			e = next;
		}
		return e;
	}

	private static String stripJavaLangPrefix(final String className) {
		return className.startsWith("java.lang.") ? className.substring("java.lang.".length()) : className;
	}

	/** Shortens only frames shaped as "Name(Source.java:line)"; other frame inputs are truncated. */
	private static String shortenFrame(String frame) {
		final int open = frame.indexOf('(');
		final int colon = frame.lastIndexOf(':');
		final int close = frame.lastIndexOf(')');
		// "a.B.c(B.java:12)" becomes "a.B.c:12"; frames without a colon after the parenthesis,
		// such as native ones, fall through.
		if (open > 0 && colon > open && close > colon) {
			return frame.substring(0, open) + frame.substring(colon, close);
		}
		return sanitizeAndTruncate(frame, 60);
	}

	static String sanitizeAndTruncate(final String value, final int limit) {
		if (value == null) {
			return "";
		}
		// Quoted text becomes "_" in quotes and runs of whitespace or control characters collapse
		// to one space; "abcdefg" with limit 5 gives "abcd~".
		String sanitized = value.replaceAll("\"[^\"]*\"", "\"_\"")
			.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
		if (sanitized.length() <= limit) {
			return sanitized;
		}
		return sanitized.substring(0, limit - 1) + "~";
	}

}
