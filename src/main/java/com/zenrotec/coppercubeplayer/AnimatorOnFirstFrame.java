/*
 * Runs its action handler on the first animateNode call and never again for this instance,
 * returning true only on a call that executed a handler.
 */
package com.zenrotec.coppercubeplayer;

public class AnimatorOnFirstFrame extends Animator
{

	public ActionHandler TheActionHandler;
	public boolean AlsoOnReload;
	public boolean RunAlready;
	
	protected SceneManager SMGr;
	
	public AnimatorOnFirstFrame(SceneManager smgr)
	{
        SMGr = smgr;
        RunAlready = false;
	}
	
	@Override
	public boolean animateNode(SceneNode node, int timeMs)
	{
		if (this.RunAlready)
			return false;

		// Set before any execution, so the action is not retried later even when no handler
		// existed on the first call.
		this.RunAlready = true;

			if (this.TheActionHandler != null)
			{
				this.TheActionHandler.execute(node); 
				return true;
			}
		return false;
	}
}
