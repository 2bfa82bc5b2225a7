/*
 * Runs an action handler on the animated node whenever more than TickEveryMs milliseconds have
 * passed since its last run. The check happens only when animateNode is called, so the real
 * interval depends on frame timing.
 */
package com.zenrotec.coppercubeplayer;

// timer animator
public class AnimatorTimer extends Animator {
 	public int TickEveryMs;
 	public ActionHandler TheActionHandler;

 	private int TimeLastTimed;

 	protected SceneManager SMGr;

 	public AnimatorTimer(SceneManager SMgr)
 	{
 		SMGr = SMgr;
 		TimeLastTimed = FlaceTimer.getCurrentTimeMs();
 	}


	@Override
	public Animator createClone(SceneNode newManagedNode, SceneManager newManager, int oldNodeId, int newNodeId) {

		AnimatorTimer newOne = new AnimatorTimer(SMGr);
		newOne.TheActionHandler = (TheActionHandler != null) ? TheActionHandler.createClone(oldNodeId, newNodeId) : null;
		newOne.TimeLastTimed = TimeLastTimed;
		newOne.TickEveryMs = TickEveryMs;

		return newOne;
	}

	@Override
	public boolean animateNode(SceneNode node, int timeMs) {

		if (node == null)
			return false;

		// Zero or a negative interval turns the timer off.
		if (TickEveryMs > 0) {
			int time = FlaceTimer.getCurrentTimeMs();
			// Strict comparison: with a 500 ms interval and the last run at 1000, the earliest run
			// is a frame at 1501 or later.
			if (time - TimeLastTimed > TickEveryMs) {
				invokeAction(node);
				// The next interval counts from the frame that fired, so lateness carries forward
				// rather than being caught up.
				TimeLastTimed = time;
				return true;
			}
		}

		return false;
	}

	private void invokeAction(SceneNode node)
	{
		if (TheActionHandler != null)
			TheActionHandler.execute(node);
	}


}
