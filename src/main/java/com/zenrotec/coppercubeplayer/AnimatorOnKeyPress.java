/*
 * Runs an action handler when a configured key, or with KeyCode 1 a mouse button, goes down or up.
 * The key and mouse callbacks act on the node that animateNode last recorded. animateNode stores
 * that node and reports whether an event ran since its previous call, so the callbacks and the
 * animation step share TheObject and bLastTimeDoneSomething. An event that arrives before the
 * first animateNode call does nothing, because TheObject is still null.
 */
package com.zenrotec.coppercubeplayer;

// keyboard shortcut animator
public class AnimatorOnKeyPress extends Animator {
	/**
	 * Set by directlyRunKeypressEvent and read-and-cleared by animateNode, so each triggered
	 * action is reported as a change exactly once.
	 */
	private boolean bLastTimeDoneSomething = false;

	public int KeyPressType; // 0 is down, 1 is up
	public int KeyCode;

	public ActionHandler TheActionHandler;

	protected SceneManager SMGr;

	public boolean IfCameraOnlyDoIfActive;

	private SceneNode TheObject;
	private boolean Registered;

	public AnimatorOnKeyPress(SceneManager SMgr)
	{
		SMGr = SMgr;
		SMgr.registerSceneNodeAnimatorForEvents(this, false);
	}

	public AnimatorOnKeyPress(SceneManager SMgr, boolean registerForEvents)
	{
		SMGr = SMgr;
		if (registerForEvents)
		{
			SMgr.registerSceneNodeAnimatorForEvents(this, false);
		}
	}


	@Override
	public Animator createClone(SceneNode newManagedNode, SceneManager newManager, int oldNodeId, int newNodeId) {

		// The clone is registered for events straight away; it has no node until its own
		// animateNode call.
		AnimatorOnKeyPress newOne = new AnimatorOnKeyPress(SMGr, true);
		newOne.KeyPressType = KeyPressType;
		newOne.IfCameraOnlyDoIfActive = IfCameraOnlyDoIfActive;
		newOne.KeyCode = KeyCode;
		newOne.TheActionHandler = (TheActionHandler != null) ? TheActionHandler.createClone(oldNodeId, newNodeId) : null;

		return newOne;
	}

	@Override
	public boolean animateNode(SceneNode node, int timeMs) {

		if (node == null)
			return false;

		TheObject = node;

		// Returns whether an event ran since the previous call, then clears the flag.
		boolean result = bLastTimeDoneSomething;
		bLastTimeDoneSomething = false;
		return result;
	}

	@Override
	public void onKeyDown(char keyCode) {

		if (KeyPressType == 0 && ((int)keyCode) == KeyCode)
			directlyRunKeypressEvent();
	}

	@Override
	public void onKeyUp(char keyCode) {

		if (KeyPressType == 1 && ((int)keyCode) == KeyCode)
			directlyRunKeypressEvent();
	}

	@Override
	public boolean onMouseDown(int x, int y, int mouseButtonFlag, int pointerId) {

		// KeyCode 1 also fires on mouse down, whatever the button flag or position.
		if (KeyPressType == 0 && KeyCode == 1)
			directlyRunKeypressEvent();

		return false; // continue propagating
	}

	@Override
	public boolean onMouseUp(int x, int y, int mouseButtonFlag, int pointerId) {

		if (KeyPressType == 1 && KeyCode == 1)
			directlyRunKeypressEvent();

		return false; // continue propagating
	}

	private void invokeAction(SceneNode node)
	{
		if (TheActionHandler != null)
		{
			TheActionHandler.execute(node);
		}
	}

	@Override
	public Action findAction(Class<?> actionClass) {
		return (TheActionHandler != null) ? TheActionHandler.findAction(actionClass) : null;
	}

	private void directlyRunKeypressEvent()
	{
		// Does nothing until animateNode has supplied a node, when the node belongs to another
		// scene manager, or when it is not visible.
		if (TheObject == null || TheObject.TheSceneManager != SMGr)
			return;
		if (!TheObject.isActuallyVisible())
			return;
		// A node without a parent that is not the root counts as detached, so it is forgotten and
		// no action runs.
		if (TheObject.Parent == null && (TheObject.TheSceneManager == null || TheObject.TheSceneManager.getRootSceneNode() != TheObject))
		{
			TheObject = null;
			return;
		}
		// Set before the action runs, so the next animateNode reports a change even if the handler
		// is null.
		bLastTimeDoneSomething = true;
		invokeAction(TheObject);
		SMGr.forceRedrawNextFrame();
	}
}
