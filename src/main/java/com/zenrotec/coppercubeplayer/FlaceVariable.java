/*
 * Named script variables are kept in one static list and looked up without regard to case. Each
 * holds a string, int or float, and its type follows the last setter used. Names of the form
 * #node.attribute are temporary variables: a lookup builds a fresh, unlisted variable filled from
 * that scene node's animators or actions, or from the sound manager for #system.
 * saveContentOfPotentialTemporaryVariableIntoSource writes a changed value back to that source.
 * The getters convert between the three types and turn unparsable strings into zero.
 */
package com.zenrotec.coppercubeplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FlaceVariable {

    /**
     * The list is static and returned directly by getVariableContainer, so every caller sees and
     * changes the same list.
     */
    private static ArrayList<FlaceVariable> VariableContainer = new ArrayList<FlaceVariable>();

    private String Name;

    private String StringValue;
    private int IntValue;
    private float FloatValue;

    private int ActiveValueType; // 0=string, 1=int, 2=float

    public static ArrayList<FlaceVariable> getVariableContainer() {
        return VariableContainer;
    }

    public static FlaceVariable getVariable(String name)
    {
        return getVariable(name,false,null);
    }

    public static FlaceVariable getVariable(String name, boolean createIfNew)
    {
        return getVariable(name,createIfNew,null);
    }

    /**
     * The stored list is searched first, so a stored variable whose name starts with # hides the
     * live attribute. Next the temporary form is tried, which needs mgr. Only after that, and only
     * if createIfNew is set, is a new string-typed variable created and stored. Returns null for a
     * null name or when nothing matches.
     */
    public static FlaceVariable getVariable(String name, boolean createIfNew, SceneManager mgr)
    {
        if (name == null)
            return null;

        String lowerName = name.toLowerCase();

        ArrayList<FlaceVariable> VariableRef = FlaceVariable.getVariableContainer();

        int i;
        int c=VariableRef.size();
        for (i=0;i<c;++i)
        {
            // Names are lowercased on every comparison, so stored names keep their original case.
            FlaceVariable variable = VariableRef.get(i);
            if (variable != null)
                if (variable.getName().toLowerCase().equals(lowerName)) {
                    return variable;
                }
        }

        // maybe it's a temporary variable

        FlaceVariable temp_var = createTemporaryVariableIfPossible(name, mgr);
        // Temporary variables are not added to the list, so each lookup re-reads the current
        // attribute value.
        if (temp_var != null)
        {
            return temp_var;
        }


        if (createIfNew)
        {
            FlaceVariable r = new FlaceVariable();
            r.setName(name);
            VariableRef.add(r);
            return r;
        }

        return null;
    }

    private static FlaceVariable createTemporaryVariableIfPossible(String name , SceneManager mgr)
    {
        AttributeNameAndSceneNode s = getSceneNodeAndAttributeNameFromTemporaryVariableName(name, mgr);
        if (s == null)
            return null;

        SceneNode node = s.node;

        // ok, scene node found, now, create new variable and initialize it with the correct value by querying the
        // scene node

        FlaceVariable temp_var = new FlaceVariable();
        temp_var.setName(name);
        temp_var.setValueAsInt(0); // needed by some of the stuff below - default must be int, string comparisions go wrong if e.g. the health of the player or a monster is 2 but the variable has the health as string '2'.

        // An attribute not handled below, or a node without the needed animator or action, still
        // yields a variable holding int 0.
        if (s.attrname.equals("health") && node != null)
        {
            AnimatorGameAI ai = (AnimatorGameAI)node.findAnimator(AnimatorGameAI.class);
            if (ai != null)
                temp_var.setValueAsInt(ai.Health);
        }
        else
        if (s.attrname.equals("movementspeed") && node != null)
        {
            AnimatorGameAI ai = (AnimatorGameAI)node.findAnimator(AnimatorGameAI.class);
            AnimatorKeyboardControlled aninpp =
                    (AnimatorKeyboardControlled)node.findAnimator(AnimatorKeyboardControlled.class);
            AnimatorCameraFPS anicamfps =
                    (AnimatorCameraFPS)node.findAnimator(AnimatorCameraFPS.class);


            // When a node has several of these animators, the first-person camera animator takes
            // priority over keyboard control, which takes priority over game AI.
            if (anicamfps != null)
                temp_var.setValueAsFloat(anicamfps.moveSpeed);
            else
                if (aninpp != null)
                    temp_var.setValueAsFloat(aninpp.MoveSpeed);
                else
                    if (ai != null)
                        temp_var.setValueAsFloat(ai.MovementSpeed);

        }
        else
        if (s.attrname.equals("damage") && node != null)
        {
            ActionShoot shoot = (ActionShoot)node.findAction(ActionShoot.class);
            if (shoot != null)
                temp_var.setValueAsInt(shoot.Damage);
        }
        else
        if (s.attrname.equals("colsmalldistance") && node != null)
        {
            AnimatorCollisionResponse cresp = (AnimatorCollisionResponse)node.findAnimator(AnimatorCollisionResponse.class);
            if (cresp != null)
                temp_var.setValueAsFloat(cresp.SlidingSpeed);
        }
        else
        if (s.attrname.equals("soundvolume"))
        {
            // Volume is reported as a percentage, so a global volume of 0.5 reads as 50.
            SoundManager mgr2 = SoundManager.getLastSoundManager();
            if (mgr2 != null)
                temp_var.setValueAsFloat(mgr2.getGlobalVolume()*100.0f);
        }

        return temp_var;
    }

    /**
     * Does nothing unless the name parses as a temporary variable and a manager is given. Values
     * are written back using the same attributes and the same animator priority as the read side.
     */
    public static void saveContentOfPotentialTemporaryVariableIntoSource(FlaceVariable var, SceneManager mgr)
    {
        AttributeNameAndSceneNode s = getSceneNodeAndAttributeNameFromTemporaryVariableName(var.Name, mgr);
        if (s == null)
            return; // no temporary variable

        SceneNode node = s.node;

        //now, save the content of the variable into the source of the temporary variable

        if (s.attrname.equals("health") && node != null)
        {
            AnimatorGameAI ai = (AnimatorGameAI)node.findAnimator(AnimatorGameAI.class);
            if (ai != null)
            {
                int h1 = ai.Health;
                int h2 = var.getValueAsInt();

                // Lowering health goes through OnHit with the difference; for example, going from
                // 100 to 70 calls OnHit with 30. Equal or higher values are stored directly.
                int diff = h1-h2;
                if (diff > 0)
                    ai.OnHit(diff,s.node);
                else
                    ai.Health = h2;
            }
        }
        else
        if (s.attrname.equals("movementspeed") && node != null)
        {
            AnimatorGameAI ai = (AnimatorGameAI)node.findAnimator(AnimatorGameAI.class);
            AnimatorKeyboardControlled aninpp =
                    (AnimatorKeyboardControlled)node.findAnimator(AnimatorKeyboardControlled.class);
            AnimatorCameraFPS anicamfps =
                    (AnimatorCameraFPS)node.findAnimator(AnimatorCameraFPS.class);


            if (anicamfps != null)
                anicamfps.moveSpeed = var.getValueAsFloat();
            else
            if (aninpp != null)
                aninpp.MoveSpeed = var.getValueAsFloat();
            else
            if (ai != null)
                ai.MovementSpeed = var.getValueAsFloat();
        }
        else
        if (s.attrname.equals("damage") && node != null)
        {
            ActionShoot shoot = (ActionShoot)node.findAction(ActionShoot.class);
            if (shoot != null)
                shoot.Damage = var.getValueAsInt();
        }
        else
        if (s.attrname.equals("colsmalldistance") && node != null)
        {
            AnimatorCollisionResponse cresp = (AnimatorCollisionResponse)node.findAnimator(AnimatorCollisionResponse.class);
            if (cresp != null) {
                cresp.SlidingSpeed = var.getValueAsFloat();
                // Writing this value also switches the animator to a fixed sliding speed.
                cresp.UseFixedSlidingSpeed = true;
            }
        }
        else
        if (s.attrname.equals("soundvolume"))
        {
            SoundManager mgr2 = SoundManager.getLastSoundManager();
            // The value is converted back from a percentage, so 50 sets a global volume of 0.5.
            if (mgr2 != null)
                mgr2.setGlobalVolume(var.getValueAsFloat()/100.0f);
        }
    }

    /**
     * The name is split at the first dot: #player.health gives node name player and attribute
     * health, and #a.b.c gives node a and attribute b.c. Returns null for an empty name, no
     * manager, no leading #, no dot, an empty attribute or an unknown node. The node name system
     * is accepted and gives a null node.
     */
    private static AttributeNameAndSceneNode getSceneNodeAndAttributeNameFromTemporaryVariableName(String name, SceneManager mgr)
    {
        //it could be a temporary variable, check for this.
        if (name.length() == 0)
            return null;

        if (mgr == null)
            return null;

        if (name.charAt(0) != '#')
            return null; // not a temporary variable


        int s1 = name.indexOf('.');
        if (s1 == -1)
            return null;

        String attrname = name.substring(s1+1, name.length());

        if (attrname.length() == 0)
            return null;

        String nodeName = name.substring(1, s1); // without the '#' in the beginning

        SceneNode node = null;

        if (!nodeName.equals("system"))
        {
            node = mgr.getSceneNodeFromName(nodeName);
            if (node == null)
                return null;
        }

        AttributeNameAndSceneNode s = new AttributeNameAndSceneNode();
        s.node = node;
        s.attrname = attrname;

        return s;
    }

    public boolean isString() {
        return ActiveValueType == 0;
    }

    public boolean isInt() {
        return ActiveValueType == 1;
    }

    public boolean isFloat() {
        return ActiveValueType == 2;
    }

    public String getName() {
        return Name;
    }
    public void setName(String aName) {
        Name = aName;
    }

    /**
     * Copies the type and all three stored values, but keeps this variable's own name.
     */
    public void setAsCopy(FlaceVariable other)
    {
        if (other == null)
            return;

        ActiveValueType = other.ActiveValueType;
        StringValue = other.StringValue;
        IntValue = other.IntValue;
        FloatValue = other.FloatValue;
    }

    public String getValueAsString()
    {
        switch (ActiveValueType)
        {
            case 1:
                return Integer.toString(IntValue);
            case 2:
            {
                // Whole floats print without decimals, so 3.0 gives 3. Other values keep up to six
                // decimals, so 2.5 gives 2.5.
                if (FloatValue % 1 == 0)
                    return Integer.toString((int)FloatValue);
                else
                {
                    DecimalFormat fmt=new DecimalFormat("0.######");
                    return fmt.format(FloatValue);
                }
            }
            default:
                // A variable that was never set holds a null string and reads as empty text.
                return StringValue == null ? "" : StringValue;
        }
    }

    public int getValueAsInt()
    {
        switch (ActiveValueType)
        {
            // A non-integer string such as 2.5, or a null string, gives 0. Floats are truncated
            // toward zero, so -2.7 gives -2.
            case 0:
                try
                {
                    return Integer.parseInt(StringValue);
                }
                catch (Exception e)
                {
                    return 0;
                }
            case 1:
                return IntValue;
            case 2:
                return (int)FloatValue;
            default:
                return 0;
        }
    }

    public float getValueAsFloat()
    {
        switch (ActiveValueType)
        {
            // Unparsable or null strings read as 0.
            case 0:
                try
                {
                    return Float.parseFloat(StringValue);
                }
                catch (Exception e)
                {
                    return 0;
                }
            case 1:
                return IntValue;
            case 2:
                return FloatValue;
            default:
                return 0;
        }
    }

    public void setValueAsString(String v)
    {
        // Each setter switches the active type, so a later get converts from the value just set.
        // The other two stored values are left unchanged and stale.
        ActiveValueType = 0;
        StringValue = v;
    }

    public void setValueAsInt(int v)
    {
        ActiveValueType = 1;
        IntValue = v;
    }

    public void setValueAsFloat(float v)
    {
        ActiveValueType = 2;
        FloatValue = v;
    }


}
