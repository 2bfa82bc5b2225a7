/*
 * Runs enter and leave handlers when the mouse cursor moves onto or off a node. Hit testing uses
 * the inherited isOverNode, and the cursor is polled at most about every 100 ms from animateNode.
 * The first check only records whether the cursor starts inside, so nothing fires on start.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorOnMove extends AnimatorOnClick {

	 public AnimatorOnMove(SceneManager manager, ICursorControl cc) {
		super(manager, false, cc);

		// Stored here as well as passed to the parent constructor, which is given false for event
		// registration.
		CursorControl = cc;
	}

	/**
	 * Zero marks "never checked", which selects the silent first pass.
	 */
	private int TimeLastChecked = 0;
	private boolean bLastTimeWasInside = false;
	protected ICursorControl CursorControl;

	public ActionHandler ActionHandlerOnEnter;
	public ActionHandler ActionHandlerOnLeave;

	@Override
	public Animator createClone(SceneNode newManagedNode, SceneManager newManager, int oldNodeId, int newNodeId) {

	    AnimatorOnMove newOne = new AnimatorOnMove(SMGr, CursorControl);

	    newOne.BoundingBoxTestOnly = BoundingBoxTestOnly;
	   newOne.CollidesWithWorld = CollidesWithWorld;
	   newOne.TheActionHandler = (TheActionHandler != null) ? TheActionHandler.createClone(oldNodeId, newNodeId) : null;
	   newOne.World = World;
	   newOne.ActionHandlerOnEnter = (ActionHandlerOnEnter != null) ? ActionHandlerOnEnter.createClone(oldNodeId, newNodeId) : null;
	   newOne.ActionHandlerOnLeave = (ActionHandlerOnLeave != null) ? ActionHandlerOnLeave.createClone(oldNodeId, newNodeId) : null;

	   return newOne;
	}


	@Override
	public boolean animateNode(SceneNode node, int timeMs) {

		boolean bFirstTime = (TimeLastChecked == 0);

		// Strict comparison: if the last check was at 1000 ms, a check at 1100 is skipped and one
		// at 1101 runs.
		int time = FlaceTimer.getCurrentTimeMs();
		// only check every tenth of a second
		if (bFirstTime || time - TimeLastChecked > 100) {

			TimeLastChecked = time;
			boolean bInside = false;

			if (CursorControl != null)
				bInside = isOverNode(node, CursorControl.getMouseX(), CursorControl.getMouseY());

			// Records the starting state without firing, so a cursor already over the node at
			// start causes no enter.
			if (bFirstTime) {
				// don't trigger anything
				bLastTimeWasInside = bInside;
			}
			else if (bInside != bLastTimeWasInside) {
				bLastTimeWasInside = bInside;

				if (bInside) {
					// trigger moving over
					if (ActionHandlerOnEnter != null) {
						ActionHandlerOnEnter.execute(node);
						// Returns once the enter handler has run; with no enter handler it falls
						// through to the shared return below.
						return true;
					}
				}

				if (!bInside) {
					// leaving
					if (ActionHandlerOnLeave != null)
						ActionHandlerOnLeave.execute(node);
				}

				// Reports a change whenever the inside state flipped, even if no handler was set.
				return true;
			}
		}

		return false;
	}


	@Override
	public Action findAction(Class<?> actionClass) {
		// Searches only the enter handler, then the leave handler; the inherited TheActionHandler
		// is not consulted.
		if (ActionHandlerOnEnter != null) {
			Action a = ActionHandlerOnEnter.findAction(actionClass);
			if (a != null)
				return a;
		}
		if (ActionHandlerOnLeave != null) {
			Action a = ActionHandlerOnLeave.findAction(actionClass);
			if (a != null)
				return a;
		}

    	return null;
	}

}
