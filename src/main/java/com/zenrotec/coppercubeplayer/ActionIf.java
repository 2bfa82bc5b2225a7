package com.zenrotec.coppercubeplayer;

//! Compares a variable with a value and executes one of two action handlers depending on the result.
public class ActionIf extends Action
{
	public ActionIf()
	{
		TheActionHandler= null;
		TheElseActionHandler= null;
	}

	//! The variable to check
	public String VariableName;

	//! How the variable should be compared
	public int ComparisonType;

	//! Type of value, constant or other variable
	public int ValueType;

	//! Value to compare with, could be a hardvalue, variable, or others
	public String Value;

	//! the actions which should be executed if comparison is true
	public ActionHandler TheActionHandler;

	//! the actions which should be executed if comparison is false
	public ActionHandler TheElseActionHandler;



	//! create a clone of this action
	//! \param oldNodeId Scene node id which may be referenced, to be replaced with newNodeId
	//! \param newNodeId Scene node id which may be referenced, did replace oldNodeId
	//! \return Clone of this action.
	public Action createClone(int oldNodeID, int newNodeID)
	{
		ActionIf copy = new ActionIf();
		copy.VariableName = this.VariableName;
		copy.ComparisonType = this.ComparisonType;
		copy.ValueType = this.ValueType;
		copy.Value = this.Value;
		// Both branches are cloned with the same id mapping.
		copy.TheActionHandler = this.TheActionHandler != null ? this.TheActionHandler.createClone(oldNodeID, newNodeID) : null;
		copy.TheElseActionHandler = this.TheElseActionHandler != null ? this.TheElseActionHandler.createClone(oldNodeID, newNodeID) : null;

		return copy;
	}    

	//! Executes the action
	public void execute(SceneNode currentNode, SceneManager smgr)
	{
		if (currentNode == null || smgr == null)
			return;


		// Returns without running either handler if the variable name is missing or the variable
		// is not found.
		if (VariableName == null)
			return;

		// get the needed variable from left side
		FlaceVariable var1 = FlaceVariable.getVariable(VariableName, true, smgr);
		if (var1 == null)
			return;
		
		// ValueType 1 reads Value as a variable name, and a missing variable stops the action.
		// Otherwise Value is used as a constant.
		FlaceVariable var2 = null;

		//if we use a variable as right side, also try to get it
		if (ValueType == 1)
		{
			var2 = FlaceVariable.getVariable(Value, false, smgr);
			if (var2 == null)
				return;
		}
		

		if (var2 == null)
		{
			var2 = new FlaceVariable();
			var2.setValueAsString(Value);
		}
		
		// calculate and set the new value
		boolean result = false;

		// Unknown comparison types leave result false, so the else handler runs.
		switch(ComparisonType)
		{
		// Text is compared only when both sides are strings. Otherwise both are compared as floats
		// through Core.equals.
		case 0: // equals
		case 1: // not equals
			// compare values
			if (var1.isString() && var2.isString())
				result = var1.getValueAsString().equals(var2.getValueAsString());
			else
				result = Core.equals(var1.getValueAsFloat(), var2.getValueAsFloat());

			if (ComparisonType == 1)
				result = !result; // negate
		break;
		
		case 2: // greater than
			result = var1.getValueAsFloat() > var2.getValueAsFloat();
			break;

		case 3: // less than
			result = var1.getValueAsFloat() < var2.getValueAsFloat();
			break;        
		}

		// execute if or else action handler
		if (result)
		{
			// Both branches act on the node that triggered this action.
			if (TheActionHandler != null)
				TheActionHandler.execute(currentNode);
		}
		else
		{
			if (TheElseActionHandler != null)
				TheElseActionHandler.execute(currentNode);
		}
	}
};
