package cta.acs.opcua.da;

/**
 * Listener of Ua subscription events.
 *
 */
public interface UaSubscriptionListener {

	/**
	 * Received an ack from remote ua server
	 */
	public abstract void onAlive();

	/**
	 * Time out means no response from remote server
	 */
	public abstract void onTimeout();

	/**
	 * Called on buffer overflow with the number of such notifications.
	 * 
	 */
	public abstract void onBufferOverflow(long count);

	public abstract void onError(Exception e);

	/**
	 * Reports a gap described by two long bounds, from and to.
	 */
	public abstract void onMissingData(long from, long to);

}
