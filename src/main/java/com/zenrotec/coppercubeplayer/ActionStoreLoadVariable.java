/*
 * Saves a named variable to, or restores it from, the last activity's private SharedPreferences.
 * The variable's name is the key and its value is stored as a string. The Load flag chooses the
 * direction.
 */
package com.zenrotec.coppercubeplayer;

import android.content.Context;
import android.content.SharedPreferences;

public class ActionStoreLoadVariable extends Action
{
	public String VariableName;
	public boolean Load;

	public ActionStoreLoadVariable() 
	{
	}
	
    public Action createClone(int clonedScenenodeId, int newClonedScenenodeId)
    {
    	ActionStoreLoadVariable newone = new ActionStoreLoadVariable();

    	newone.Load = this.Load;
    	newone.VariableName = this.VariableName;

    	return newone;
    }

	@Override
	public void execute(SceneNode ThisSceneNode, SceneManager sceneManager) 
	{
		if (VariableName == null || VariableName.isEmpty())
			return;

		// Load is also passed to the lookup; a null result means there is nothing to save or load.
		FlaceVariable var = FlaceVariable.getVariable(VariableName, Load, sceneManager);
		if (var == null)
			return;

		try
		{
			if (Load)
			{
		        SharedPreferences settings = CopperCubePlayerActivity.lastActitivy.getPreferences(Context.MODE_PRIVATE);
		        // A key that was never saved gives the empty default, so loading it sets the
		        // variable to an empty string.
		        String val = settings.getString(var.getName(), "");
		        if (val != null)
		      	  var.setValueAsString(val);
			}
			else
			{
		    	SharedPreferences settings = CopperCubePlayerActivity.lastActitivy.getPreferences(Context.MODE_PRIVATE);
		    	SharedPreferences.Editor editor = settings.edit();
		    	String val = var.getValueAsString();
		    	editor.putString(var.getName(), val);
		    	// commit writes synchronously, and its boolean result is ignored; any exception is
		    	// only logged.
		    	editor.commit();
			}
		}
		catch (Exception e)
		{
			Debug.print("error loading/saving data "+e);
		}
	}
}
