/*
 * Wraps a dom4j Attribute as a node in the IElement tree, keeping a link to the wrapping
 * XmlElement so that removal and path building go through the parent. Its name and value checks
 * combine a name test with a value test.
 */
package de.evrolor.xml;

import org.dom4j.Attribute;

public class XmlAttribute extends AbstractNode implements IAttribute {

	public XmlAttribute(XmlElement inParent, Attribute inAttribute) {
		super(inParent, inAttribute);
	}

	@Override
	public void remove() {
		
		// The underlying dom4j attribute is detached along with the wrapper. An attribute without a
		// parent stays as it is.
		if ( this.parent != null ) {
			this.parent.attributes.remove(this);
			this.node.detach();
		}
	}

	@Override
	public INode.EType getType() {
		return INode.EType.ATTRIBUTE;
	}
	
	protected Attribute getAttribute() {
		return (Attribute) node;
	}
	
	@Override
	public String getValue() {
		return getAttribute().getValue();
	}
	
	@Override
	public boolean isValue(final String inAttributeName, final String inValue) {
		// The two-argument forms pass a null namespace.
		return isValue(null, inAttributeName, inValue);
	}
	
	@Override
	public boolean isValue(final String inNamespace,
			final String inAttributeName, final String inValue) {
		return isName(inNamespace, inAttributeName) && isValue(inValue);
	}
	
	@Override
	public boolean isValueRegex(final String inAttributeName,
			final String inRegex) {
		return isValueRegex(null, inAttributeName, inRegex);
	}
	
	@Override
	public boolean isValueRegex(final String inNamespace,
			final String inAttributeName, final String inRegex) {
		return isName(inNamespace, inAttributeName) && isValueRegex(inRegex);
	}
	
	@Override
	public String getNamespace() {
		String theNs = getAttribute().getNamespacePrefix();
		
		// An empty prefix is reported as null, matching how unprefixed path parts store their
		// prefix.
		return theNs.trim().isEmpty() ? null : theNs;
	}
	
	@Override
	public boolean isPathPartMatch(final IPathPart inPathPart) {
		
		// Only HERE and attribute parts can match; element, root and any parts never select an
		// attribute.
		switch (inPathPart.getType()) {
		case HERE:
			return true;
		case ATTRIBUTE:
			return isNamespace(inPathPart.getNamespace())
					&& isName(inPathPart.getName());
		default:
			return false;
		}
	}
	
	@Override
	void collectPath(StringBuilder inSb, boolean inIndexed) {
		
		// The parent's path is written first, then "/@" with an optional prefix and the name.
		// inIndexed is only passed on, since no position is written for an attribute.
		if (this.parent != null) {
			this.parent.collectPath(inSb, inIndexed);
		}
		
		inSb.append('/');
		
		if (isAttribute()) {
			inSb.append('@');
		}
		
		String theNamespace = getNamespace();
		if (theNamespace != null) {
			inSb.append(theNamespace).append(':');
		}
		
		inSb.append(getName());
		
	}
	
	@Override
	public String toFlatXmlString() {
		
		try {
		
			return XmlUtils.toFlatString(getAttribute());
		
		} catch ( Exception e) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e: new RuntimeException(e);
		}
	}
}
