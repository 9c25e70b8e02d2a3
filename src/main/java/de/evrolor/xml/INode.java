package de.evrolor.xml;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * General XML node representation of elements and attributes<br>
 * <br>
 * <b>Some properties:</b>
 * <ul>
 * <li>{@link INode}<br>
 * Iterator becomes invalid when calling {@link #remove()}/{@link #remove()} on a node or
 * one of it's parent nodes.</li>
 * <li>{@link INode#remove()}<br>
 * Removes the original underlaying XML node from the XML structure.</li>
 * <p>
 * <code>
 * <div>remove a node:</div>
 * <div>XmlElement.load(new StringReader("<a><b>some value</b></a>")).find("//b").remove();</div>
 * </code></li>
 * </ul>
 */
public interface INode {

	/**
	 * AbstractNode derives isType, isElement and isAttribute by comparing getType with these
	 * constants.
	 */
	static enum EType {
		ELEMENT, ATTRIBUTE
	}
	
	/**
	 * Get the type of this node.
	 * 
	 * @return type
	 */
	EType getType();
	
	/**
	 * 
	 * @return true if the types match
	 */
	boolean isType(EType inType);

	/**
	 * 
	 * @return true if this is root of the XML document
	 */
	boolean isRoot();

	/**
	 * 
	 * @return returns the root element of the XML structure
	 */
	IElement getRoot();

	/**
	 * @see IElement#removeChild(IElement)
	 * @see INode#isRoot()
	 * 
	 * @return null if node is root - otherwise the parent element
	 */
	IElement getParent();

	/**
	 * 
	 * The celled element is removed from it's parent structure
	 */
	void remove();
	
	/**
	 * In AbstractNode this is true only when getNamespace is neither null nor empty.
	 */
	boolean isNamespaced();
	
	/**
	 * 
	 * @param inNamespace
	 * @return true if inNamespace equals this node's namespace
	 */
	boolean isNamespace(String inNamespace);

	/**
	 * May be null. isNamespace treats a null argument and a blank one alike.
	 */
	String getNamespace();

	/**
	 * Namespace independent name match<br>
	 * 
	 * @see {@link #isName(String, String)}
	 * @param inName
	 * @return true if inName equals this node's name
	 */
	boolean isName(String inName);

	/**
	 * @see {@link #getNamespace()}
	 * @return this node's name
	 */
	String getName();

	/**
	 * 
	 * @param inNamespace
	 * @param inName
	 * @return true if inNamespace and inName equals this node's namespace and name
	 */
	boolean isName(String inNamespace, String inName);

	/**
	 * Root node's path is <code><div>"/"</div></code>
	 * 
	 * @return path of this instance e.g. "/a/b/c" which is independent from indices in this path.
	 *         Root {@link INode} has {@link INode#getPath()} returning "/a/b" and
	 *         {@link INode#getIndexedPath()} returning "/a[1]/b[1]" if child of
	 *         <a>
	 *         <b/>
	 *         </a>
	 */
	String getPath();

	/**
	 * @see INode#select(String)
	 * 
	 * @param inPath
	 * @return true if this node is among the nodes selected by inPath
	 */
	boolean isPath(String inPath);

	/**
	 * @see INode#getPath()
	 * 
	 * @return path of this instance e.g. "/a[1]/b[1]/c[2]" which is dependent from indices in this
	 *         path.
	 */
	String getIndexedPath();

	/**
	 * Returns the path in XPath format e.g. <code><div>/a/b/c</div></code>
	 * 
	 * @return this XML path in XPath format
	 */
	String getXPath();
	
	/**
	 * Tests one step of a Path, i.e. one "/"-separated part, against this node.
	 */
	boolean isPathPartMatch( IPathPart inPathPart );

	/**
	 * May be null. The default getter, the comparisons, toString and the converters all accept
	 * that.
	 */
	String getValue();

	String getValue(String inDefault);

	boolean isValue(String inValue);

	boolean isValueRegex(String inRegex);

	/**
	 * Every getValueAs and selectTextAs converter returns null instead of throwing on missing or
	 * unparsable text.
	 */
	Boolean getValueAsBoolean();

	Character getValueAsCharacter();

	Short getValueAsShort();

	Integer getValueAsInteger();

	Long getValueAsLong();

	Float getValueAsFloat();

	Double getValueAsDouble();

	Date getValueAsDate(String inPattern);

	BigDecimal getValueAsBigDecimal();

	/**
	 * 
	 * @return true if this node is an element
	 */
	boolean isElement();

	/**
	 * @see #isElement()
	 * @return false if this is not an attribute
	 */
	boolean isAttribute();

	/**
	 * Selects an XML node through an XPath expression
	 * 
	 * @param inPath: XPath expression, e.g. //person[1]/name[1]
	 * @return The result node or null when it cannot be resolved.
	 */
	INode selectSingle(String inPath);

	List<INode> select(String inPath); /*
																 * e.g. NULL or empty String defaults
																 * to //*
																 */

	/**
	 * Select text from an element and appends the text of all found child nodes.
	 * 
	 * @param inPath
	 * @return empty String if nothing is found for the xpath. Otherwise
	 *         String 1+x appended texts of the children
	 */
	String selectText(String inPath);

	/**
	 * Compares the concatenated selectText result exactly. isSelectTextMatch instead requires the
	 * regex to match the whole text.
	 */
	boolean isSelectText(String inPath, String inValue);

	boolean isSelectTextMatch(String inPath, String inRegex);

	Boolean selectTextAsBoolean(String inPath);

	Character selectTextAsCharacter(String inPath);

	Short selectTextAsShort(String inPath);

	Integer selectTextAsInteger(String inPath);

	Long selectTextAsLong(String inPath);

	Float selectTextAsFloat(String inPath);

	Double selectTextAsDouble(String inPath);

	Date selectTextAsDate(String inPattern, String inPath);

	BigDecimal selectTextAsBigDecimal(String inPattern, String inPath);

	/**
	 * Transforms a node to a flat XML string representation.
	 * With flat it means there will be no
	 * spaces added for better readability.
	 * 
	 * @return String containing XML
	 */
	String toFlatXmlString();

	/**
	 * breadth first
	 * 
	 * @param inNodeTraverser
	 */
	void travers(final INodeTraverser inNodeTraverser);

	/**
	 * Both visits default to no-ops, so a subclass overrides only the kind it needs. They are
	 * package-private, so overriding classes must live in this package.
	 */
	abstract static class INodeTraverser {

		void visit(IElement inElement) {
		};

		void visit(IAttribute inAttribute) {
		};
	}

}
