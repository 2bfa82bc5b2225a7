/*
 * Opens the configured web address in a browser through the display engine and passes Target
 * along; the current node and scene manager are ignored.
 */
package com.zenrotec.coppercubeplayer;

//ActionOpenWebpage opens a webpage of a normal webbrowser
public class ActionOpenWebpage extends Action
{
	public String Webpage;
	public String Target;

	@Override
	public Action createClone( int oldCurrentNodeID, int newCurrentNodeID)
	{
		ActionOpenWebpage clone = new ActionOpenWebpage();

		clone.Webpage = this.Webpage;
		clone.Target = this.Target;

		return clone;
	}

	@Override
	public void execute( SceneNode currentNode, SceneManager sceneManager) 
	{
		Debug.print(Webpage);
		// A null or empty address skips the open call, but the address is still printed to the
		// debug output first.
		if (Webpage != null && !Webpage.equals(""))
			DisplayEngine.static_openWebsite(Webpage, Target);
	}
}
