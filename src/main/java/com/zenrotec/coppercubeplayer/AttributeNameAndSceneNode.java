/*
 * Holds an attribute name paired with a scene node in two public fields.
 */
package com.zenrotec.coppercubeplayer;

public class AttributeNameAndSceneNode {

	public String attrname;
	public SceneNode node;

}
