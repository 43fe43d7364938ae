// Stand-in for the SMSSDK verification service's EventHandler: told of each request's outcome, on a background thread.
package cn.smssdk;

public abstract class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
