/*
 * Callback that receives how long a hostname was used, in milliseconds.
 */
package app.net.api;

public interface UsageListener {
	void reportUsage(
			String hostname,
			long durationInMilliseconds
	);
}
