package review;

import app.overlay.ExecutionPage;

/**
 * The review of the last Stake King fight: the execution lines the server sends during and after
 * it, "@vsexec@v3|0|..." (split on '|' they are the arrays ExecutionPage reads). "stage" and
 * "offer" lines feed the live ExecutionTracker; "review|generation|receipt|automatic" starts the
 * fight's review, whose first page follows as a "page" header and its "impact"/"change" events.
 */
public final class FightReviewState {
	private static final String PREFIX = "@vsexec@";

	public long generation;
	public long receipt;
	public boolean automatic;
	/** none, recording (events still coming), ready, or rejected (a line did not check out). */
	public String status = "none";
	private final ExecutionPage.ExecutionTracker tracker = new ExecutionPage.ExecutionTracker();
	private ExecutionPage.PageBuilder builder;
	private ExecutionPage page;
	private boolean dismissed;

	/** True for every line with the prefix; a line that does not check out changes nothing or rejects the review. */
	public boolean apply(String line) {
		if (line == null || !line.startsWith(PREFIX)) return false;
		String[] p = line.substring(PREFIX.length()).split("\\|", -1);
		String kind = p.length > 2 && "v3".equals(p[0]) && "0".equals(p[1]) ? p[2] : "";
		try {
			if ("stage".equals(kind)) {
				tracker.acceptStage(p);
			} else if ("offer".equals(kind)) {
				tracker.acceptOffer(p);
			} else if ("review".equals(kind) && p.length == 6 && Long.parseLong(p[3]) > generation) {
				generation = Long.parseLong(p[3]);
				receipt = Long.parseLong(p[4]);
				automatic = "1".equals(p[5]);
				builder = null;
				page = null;
				dismissed = false;
				status = "recording";
			} else if ("page".equals(kind) && "recording".equals(status)) {
				builder = new ExecutionPage.PageBuilder(p, 0);
				finishPage();
			} else if (("impact".equals(kind) || "change".equals(kind)) && builder != null) {
				if (builder.addEvent(p)) {
					finishPage();
				} else {
					reject();
				}
			}
		} catch (IllegalArgumentException e) {
			reject();
		}
		return true;
	}

	private void finishPage() {
		if (builder.isFull()) {
			page = builder.build();
			builder = null;
			status = "ready";
		}
	}

	private void reject() {
		builder = null;
		if ("recording".equals(status)) status = "rejected";
	}

	/** The reviewed fight's execution when its page is complete, else the live offer's. */
	public String getSummary() {
		return page != null ? page.getSummary() : tracker.getSummary();
	}

	public boolean isShown() {
		return generation > 0 && !dismissed;
	}

	public boolean isReady() {
		return page != null;
	}

	public void dismiss() {
		dismissed = true;
	}
}
