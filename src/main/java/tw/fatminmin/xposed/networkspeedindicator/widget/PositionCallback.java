/*
 * SystemUIHook implements these three moves, each reinserting the view around the clock.
 */
package tw.fatminmin.xposed.networkspeedindicator.widget;

/**
 * Moves the status-bar speed view to one of its places beside the clock.
 */
public interface PositionCallback {
	void setLeft();

	void setRight();

	void setAbsoluteLeft();
}
