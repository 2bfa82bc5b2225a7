/*
 * Sets the text of a 2D overlay node, which is the current node or the one found by
 * SceneNodeToChange. Each name between a pair of $ signs is replaced by the value of the matching
 * variable, so "Score: $points$!" with points at 12 becomes "Score: 12!". Text without any $ is
 * set unchanged.
 */
package com.zenrotec.coppercubeplayer;

//ActionSetOverlayText changes a 2d overlay text in the scene
public class ActionSetOverlayText extends Action
{
	public int SceneNodeToChange;
	public boolean ChangeCurrentSceneNode;
	public String Text;

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionSetOverlayText clone = new ActionSetOverlayText();

		clone.Text = this.Text;
		clone.SceneNodeToChange = this.SceneNodeToChange;
		clone.ChangeCurrentSceneNode = this.ChangeCurrentSceneNode;

		// fix scene node references
		if (clone.SceneNodeToChange == oldCurrentNodeId) clone.SceneNodeToChange = newCurrentNodeID;

		return clone;
	}

	@Override
	public  void execute( SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null)
			return;

		SceneNode node;

		if (ChangeCurrentSceneNode)
			node = currentNode;
		else
			node = SceneNodeToChange != -1 ? sceneManager.getSceneNodeFromId(SceneNodeToChange) : null;

		if (node == null) return;	

		Flace2DOverlaySceneNode text = (Flace2DOverlaySceneNode)  node;
		if (text != null)
		{
			if (Text.indexOf('$')!=-1)
			{
				String text2=Text;
				int next=0;
				while (true)
				{	   
					int stnext=text2.indexOf('$', next);
					if (stnext == -1) break; // there are no more variables to replace
					// Scanning resumes just after the opening $. If the name matches no variable,
					// its closing $ is then tried as the next opening one.
					next=stnext+1;
					int enext=text2.indexOf('$', next);
					// An unmatched final $ ends scanning and stays in the text.
					if (enext == -1) break;

					String varName=text2.substring(next, enext);

					// replace variable by value	
					FlaceVariable var = FlaceVariable.getVariable(varName, false, sceneManager);
					if (var != null)
					{
						String value = var.getValueAsString();
						String start=text2.substring(0, stnext) + value;

						// Scanning continues after the inserted value, so $ signs inside a value
						// are not read as variable markers.
						next = start.length();

						text2=start+text2.substring(enext+1, text2.length());
					}		
				}

				text.setText(text2);
			}
			else
			{
				text.setText(Text);
			}
		}
	}
}
