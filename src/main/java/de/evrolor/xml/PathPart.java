/*
 * Holds one parsed step of a path (element, attribute, or a special step such as root, any or
 * here) and tests dom4j nodes against it. createPathPart parses one segment of text: it strips a
 * leading @ for attributes, splits off a prefix before the first colon, and takes the name up to
 * the first '['. It also reads a trailing bracket as a 1-based position. Matching compares
 * prefixes as plain text, with no prefix meaning the empty prefix.
 */
package de.evrolor.xml;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * <pre>
 * It's a part of a path.
 * 
 * Return this part's value or test if it's type.
 * 
 * The types of path parts can be:
 * 
 * <code>
 * -- Elements
 * /a
 * a
 * /a/b/c
 * a/b/c
 * -- Namespaces
 * /ns:a
 * a:b
 * ns:a/b/c
 * -- Attribute
 * @att
 * /a/@b
 *
 * </code>
 * 
 * 
 * </pre>
 * 
 *
 */
public class PathPart implements IPathPart {
	
	final EType type;
	final String namespace;
	final String name;
	final Integer index;
	final PathCondition pathCondition;
	
	PathPart( final EType inType, String inNamespace, final String inName, final Integer inIndex, final PathCondition inPathCondition ) {
		
		this.type = inType;
		// A blank or whitespace-only prefix is stored as null; any other prefix is stored trimmed.
		this.namespace = (inNamespace == null || (inNamespace = inNamespace.trim()).isEmpty() ? null : inNamespace);
		this.name = inName;
		this.index = inIndex;
		this.pathCondition = inPathCondition;
	}
	
	static PathPart createPathPart( String inPathPart ) {
		
		if ( inPathPart == null ) {
			throw new IllegalArgumentException();
		}
		
		inPathPart = inPathPart.trim();
		
		String namespace = null;
		String name = null;
		
		// An empty segment or "." yields the shared HERE part, and "*" the shared ANY part,
		// without building a new object.
		if (inPathPart.isEmpty() || ".".equals( inPathPart )) {
			
			return HERE;
		}
		
		if ( "*".equals( inPathPart ) ) {
			
			return ANY;
		}
		
		final IPathPart.EType type;
		
		if ( inPathPart.startsWith( "@" ) ) {
			type = IPathPart.EType.ATTRIBUTE;
			
		} else {
			type = IPathPart.EType.ELEMENT;
		}
		
		inPathPart = IPathPart.EType.ATTRIBUTE == type ? inPathPart.substring( 1 ) : inPathPart;
		
		final int idxNs = inPathPart.indexOf( ':' );
		
		// A leading colon, as in ":a", means no prefix and is dropped.
		if ( idxNs == 0 ) {
			
			namespace = null;
			inPathPart = inPathPart.substring( 1 );
			
		} else if ( idxNs > 0 ) {
			
			namespace = inPathPart.substring( 0, idxNs );
			inPathPart = inPathPart.substring( idxNs + 1 );
			
		} else {
			
			namespace = null;
		}
		
		// depending on whether we have cond/index we strip this off
		final int idxConditionStart = inPathPart.indexOf( '[' );
		
		// Example: "ns:item[2]" gives prefix ns and name item. A segment that starts with '[' has
		// no name and throws.
		name = inPathPart.substring( 0, idxConditionStart < 0 ? inPathPart.length() : idxConditionStart );
		if ( name.isEmpty() ) {
			throw new IllegalArgumentException( "Part of the path has no name: " + inPathPart );
		}
		
		Integer theIndex = null;
		
		final int idxIndexStart = inPathPart.lastIndexOf( '[' );
		// Only a bracket that closes at the very end of the segment counts, read from the last
		// '['. "item[2]" gives 2, while "item[0]" or "item[x]" fail the pattern and throw.
		final int idxIndexEnd = (idxIndexStart < 0) ? -1 : (inPathPart.charAt( inPathPart.length() - 1 ) == ']' ? inPathPart.length() - 1 : -1);
		if ( idxIndexEnd > -1 ) {
			
			final String theIndexString = inPathPart.substring( idxIndexStart + 1, idxIndexEnd );
			if ( !theIndexString.matches( "[1-9][0-9]*" ) ) {
				throw new IllegalArgumentException( "Only index conditions are allowed (index>=1), but was: " + theIndexString );
			}
			theIndex = Integer.parseInt( theIndexString );
		}
		
		// The remaining segment, brackets included, goes to PathCondition.parseConditions.
		return new PathPart( type, namespace, name, theIndex, PathCondition.parseConditions( type, inPathPart ) );
	}
	
	@Override
	public IPathPart.EType getType() {
		
		return this.type;
	}
	
	@Override
	public boolean isType( final IPathPart.EType inType ) {
		return inType == this.type;
	}

	@Override
	public boolean isElement() {
		// Anything that is not an attribute counts as an element here, including root, any and the
		// other special types.
		return !isAttribute();
	}
	@Override
	public boolean isAttribute() {
		return isType( IPathPart.EType.ATTRIBUTE );
	}
	
	@Override
	public boolean isHere() {
		return isType( IPathPart.EType.HERE );
	}
	
	@Override
	public boolean isAny() {
		return isType( IPathPart.EType.ANY );
	}
	@Override
	public boolean isAnys() {
		return isType( IPathPart.EType.ANYS );
	}
	
	@Override
	public boolean isUp() {
		return isType( IPathPart.EType.UP );
	}
	
	@Override
	public boolean isRoot() {
		return isType( IPathPart.EType.ROOT );
	}
	
	@Override
	public boolean isRelative() {
		return isType( IPathPart.EType.RELATIVE );
	}
	
	@Override
	public String getNamespace() {
		// Types flagged as start nodes carry no prefix or name, so asking for one throws.
		if ( type.isStartNode ) {
			throw new UnsupportedOperationException( "Must not called on a start node: " + this );
		}
		return namespace;
	}
	
	@Override
	public String getName() {
		if ( type.isStartNode ) {
			throw new UnsupportedOperationException( "Must not called on a start node: " + this );
		}
		return this.name;
	}
	
	@Override
	public Integer getIndex() {
		// Only element parts carry an index; other types throw, so callers check the type first,
		// as isIndexed does.
		switch ( type ) {
		case ELEMENT:
			return index;
		default:
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public boolean isIndexed() {
		return isType( IPathPart.EType.ELEMENT ) && getIndex() != null;
	}
	
	@Override
	public String getText() {
		// Always null; PathFinder passes this null on as the text of nodes it creates.
		return null;
	}
	
	@Override
	public boolean isText( final String inText ) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isMatchingNodeType(final Node inNode) {
		
		if ( inNode == null ) {
			return false;
		}
		
		switch ( type ) {
		case ELEMENT:
			return inNode instanceof Element;
		case ROOT:
			// A ROOT part also accepts a Document node.
			return inNode instanceof Element || inNode instanceof Document;
		case ANY:
		case ANYS:
		case HERE:
			return true;
		case ATTRIBUTE:
			return inNode instanceof Attribute;
		default:
			return false;
		}
	}
	
	@Override
	public boolean isMatchingNode( final Node inNode ) {
		
		if ( !isMatchingNodeType(inNode)) {
			return false;
		}
		
		switch ( type ) {
		case ELEMENT:
			
			final Element theElement = (Element) inNode;
			
			final Integer theIndex = getIndex();
			
			// A null prefix is compared as the empty string, so an unprefixed part matches only
			// nodes without a prefix.
			final boolean isNamespace = (this.namespace==null?"":namespace).equals( theElement.getNamespacePrefix() );
			
			final boolean isName = this.name.equals( theElement.getName() );
			
			// The +1 maps the position from XmlUtils.getChildIndex onto the 1-based index.
			// Example: index 2 matches when getChildIndex returns 1.
			final boolean isIndex = theIndex == null || theIndex.intValue() == (XmlUtils.getChildIndex( theElement, true ) + 1);
			
			return isNamespace && isName && isIndex;
			
		case ANY:
			// ANY accepts any element but no attribute.
			return inNode instanceof Element;
		case ATTRIBUTE:
			
			final Attribute theAttribute = (Attribute) inNode;
			
			return theAttribute != null && (this.namespace==null?"":namespace).equals( theAttribute.getNamespacePrefix() ) && this.name.equals( theAttribute.getName() );
		default:
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "PathPart [type=" + type + ", namespace=" + namespace + ", name=" + name + ", index=" + (index == null ? "" : index) + " conditions=" + pathCondition + "]";
	}
	
	@Override
	public String toXpath() {
		
		// Element and attribute parts print the condition before the index, each in its own
		// brackets. Special types print their symbol, and ROOT prints a marker word.
		switch ( type ) {
		case ELEMENT:
		case ATTRIBUTE:
			
			final StringBuilder sb = new StringBuilder();
			
			if (isAttribute()) {
				sb.append( '@' );
			}
			
			if ( namespace != null ) {
				sb.append( namespace ).append( ':' );
			}
			
			sb.append( name );
			
			if ( pathCondition != null ) {
				sb.append( '[' ).append( pathCondition.toXpath() ).append( ']' );
			}
			
			if ( index != null ) {
				sb.append( '[' ).append( index ).append( ']' );
			}
			
			return sb.toString();
		
		case ROOT:
			return "ROOT";
		case ANY:
			return "*";
		case ANYS:
			return "/";
		case HERE:
			return ".";
		case UP:
			return "..";
		default:
			return super.toString();
		}
	}
}
