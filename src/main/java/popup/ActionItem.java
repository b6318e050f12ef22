/*
 * A plain holder read directly by ActionListDialog in the same package; both fields are fixed at
 * construction.
 */
package popup;

/**
 * One entry of an ActionListDialog; the id is what the listener is given.
 */
public class ActionItem {
	int actionId;
	String title;

	public ActionItem(int actionId, String title) {
		this.actionId = actionId;
		this.title = title;
	}
}
