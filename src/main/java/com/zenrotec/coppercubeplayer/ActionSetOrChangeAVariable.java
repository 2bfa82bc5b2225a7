/*
 * Applies one copy or arithmetic operation to a named variable and writes the result back. The
 * variable is fetched with the create flag set. The operand is the text in Value, or, when
 * ValueType is 1, another variable named by Value. After the operation, the result is passed to
 * saveContentOfPotentialTemporaryVariableIntoSource.
 */
package com.zenrotec.coppercubeplayer;

//ActionSetOrChangeAVariable sets or changes a variable value
public class ActionSetOrChangeAVariable  extends Action
{
	public String VariableName;

	/**
	 * 0 copies, 1 adds, 2 subtracts, 3 divides, 4 divides after truncating the variable, 5
	 * multiplies, and 6 multiplies after truncating the variable. Other values change nothing
	 * before the save.
	 */
	public int Operation;
	public int ValueType;

	public String Value;

	@Override
	public Action createClone(int oldCurrentNodeId, int newCurrentNodeID)
	{
		ActionSetOrChangeAVariable clone = new ActionSetOrChangeAVariable();

		clone.VariableName = this.VariableName;
		clone.Operation = this.Operation;
		clone.ValueType = this.ValueType;
		clone.Value=this.Value;

		return clone;
	}

	@Override
	public void execute( SceneNode currentNode, SceneManager sceneManager) 
	{
		if (currentNode == null || sceneManager == null || VariableName == null)
			return;

		FlaceVariable var = FlaceVariable.getVariable(VariableName, true, sceneManager);
		if (var==null)
			return;

		FlaceVariable value=null;

		// A missing source variable stops execute without touching the target.
		if (ValueType == 1)
		{
			value=FlaceVariable.getVariable(Value, false, sceneManager);
			if (value==null) return;
		}

		if (value==null)
		{
			value=new FlaceVariable();
			value.setValueAsString(Value);
		}

		switch (Operation)
		{
		case 0:	 
			var.setAsCopy(value);
			break;
		case 1:
			var.setValueAsFloat(var.getValueAsFloat() + value.getValueAsFloat());
			break;
		case 2:
			var.setValueAsFloat(var.getValueAsFloat() - value.getValueAsFloat());
			break;
		case 3:
			float d=value.getValueAsFloat();
			// Division by zero stores 0 instead of infinity.
			var.setValueAsFloat(d != 0 ? var.getValueAsFloat() / d : 0);
			break;
		case 4:
			float div=value.getValueAsFloat();
			// The variable is truncated first and the result is truncated again: 7.9 divided by 2
			// gives 7/2.0 = 3.5, stored as 3. A zero divisor stores 0.
			var.setValueAsInt((int)(div != 0 ? ((int)var.getValueAsFloat()) / div : 0));
			break;
		case 5:
			float m=var.getValueAsFloat() * value.getValueAsFloat();
			var.setValueAsFloat(m);
			break;
		case 6:
			// Only the variable is truncated before multiplying: 3.9 times 2.5 gives 3*2.5 = 7.5,
			// which is stored as 7.
			int mm=(int)((int)var.getValueAsFloat() * value.getValueAsFloat());
			var.setValueAsInt(mm);	
			break;
		}

		FlaceVariable.saveContentOfPotentialTemporaryVariableIntoSource(var, sceneManager);
	}

}
