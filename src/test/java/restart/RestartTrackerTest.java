/*
 * Drives RestartTracker from a parsed armed signal through its wait, attempt and give-up states.
 * waiting() applies the signal at time 0, checks that a restart may go and starts the wait. From
 * there the tests check the attempt boundary, repeated retries that end in giving up, and a wait
 * that times out.
 */
package restart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The restart state machine's wait: when it attempts, and when it gives up. */
public class RestartTrackerTest {

	private static RestartTracker waiting(long id) {
		RestartTracker tracker = new RestartTracker(false);
		assertTrue(tracker.applySignal(RestartTracker.parseSignal("@vsrestart@v1|armed|" + id + "|0|60|Update"), 0));
		assertTrue(tracker.shouldGo(0, false));
		tracker.startWait(0, "connection lost", null);
		return tracker;
	}

	@Test
	public void repeatedThrottleGivesUpOnTheFourthAndTheWaitEndsAtItsDeadline() {
		// An id with a leading zero makes the whole signal unparseable.
		assertNull(RestartTracker.parseSignal("@vsrestart@v1|armed|07|0|60|Update"));
		RestartTracker tracker = waiting(7);
		assertEquals(RestartTracker.WaitCheck.NOT_YET, tracker.checkWait(5999, false));
		// 5999 is one step short and 6000 is the first time that attempts.
		assertEquals(RestartTracker.WaitCheck.ATTEMPT, tracker.checkWait(6000, false));
		// Three responses of 4 retry, each after an attempt is marked in flight; the fourth gives
		// up, and the tracker returns to IDLE and will not go again.
		for (int i = 0; i < 3; i++) {
			tracker.markAttemptInFlight(6000);
			assertEquals(RestartTracker.RestartOutcome.RETRY, tracker.onResponse(4, 6000, null));
		}
		assertEquals(RestartTracker.RestartOutcome.GIVE_UP, tracker.onResponse(4, 6000, null));
		assertEquals(RestartTracker.RestartState.IDLE, tracker.getState());
		assertFalse(tracker.shouldGo(6000, false));

		tracker = waiting(8);
		// At 30000 the wait has passed its deadline, and the response then gives up with the
		// timeout message.
		assertEquals(RestartTracker.WaitCheck.TIMED_OUT, tracker.checkWait(30000, false));
		assertEquals(RestartTracker.RestartOutcome.GIVE_UP, tracker.onResponse(-1, 28000, null));
		assertEquals("The server did not come back in time.", tracker.getGaveUpMessage());
	}
}
