/*
 * Holds a static server name that setServerName can replace, and creates a one-thread scheduled
 * executor when the class loads.
 */
package orsc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class ServerInfo {
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public static void setServerName(String name) {
		serverName = name;
	}

	private static String serverName = "Voidscape";
}
