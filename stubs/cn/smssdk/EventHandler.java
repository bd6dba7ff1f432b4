/*
 * Small stand-in for the outside SMS verification SDK (cn.smssdk), which can't be had here. Only
 * the members the app calls are present.
 */
package cn.smssdk;

/**
 * Receives SMSSDK results on a background thread. event 2: a code was sent; event 3: a code was
 * submitted. result -1 means done; any other result comes with a Throwable as data.
 */
public abstract class EventHandler {
	public abstract void afterEvent(int event, int result, Object data);
}
