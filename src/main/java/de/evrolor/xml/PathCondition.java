/*
 * Abstract match test on a dom4j node, with an XPath rendering. EType lists the kinds of
 * condition: text value, attribute presence and attribute value.
 */
package de.evrolor.xml;

import org.dom4j.Node;

public abstract class PathCondition {

	static enum EType {
		TEXTVALUE, EXISTINGATTRIBUTE, ATTRIBUTEVALUE
	}

	public static PathCondition parseConditions(final IPathPart.EType inPathPartType, final String inPathPart) {

		if ( IPathPart.EType.ELEMENT != inPathPartType ) {
			return null;
		}

		return null;
	}

	public abstract boolean isMatch(final Node inNode);

	public abstract String toXpath();

}
