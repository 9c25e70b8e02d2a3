package de.evrolor.xml;

import java.util.List;

/**
 * Interface for representing an XML element node<br>
 * <br>
 * <b>Access/Find elements example:</b>
 * <p>
 * <code>
 * <div>find an element by an xpath</div>
 * <div>IElement theRoot = XmlElement.parse(new File("src/test/resources/books.xml));</div>
 * <div>List<INode> theNodes = theRoot.select("/books//book");</div>
 * <div>theNodes.get(0);</div>
 * </code>
 */
public interface IElement extends INode {

	int getDepth();

	List<IAttribute> getAttributes();

	int getAttributeCount();

	IAttribute getAttribute(String inName);

	IAttribute getAttribute(String inNamespace, String inName);

	boolean isAttribute(String inName);

	boolean isAttribute(String inNamespace, String inName);

	boolean isAttributeValue(String inName, String inValue);

	boolean isAttributeValue(String inNamespace, String inName, String inValue);

	boolean isAttributeValueRegex(String inName, String inRegex);

	boolean isAttributeValueRegex(String inNamespace, String inName, String inRegex);

	/**
	 * Returns child elements only; attributes come from getAttributes. AbstractNode.travers queues
	 * both, attributes first.
	 */
	List<IElement> getChildren();

	List<IElement> getChildrenByNamespace(String inNamespace);
	
	List<IElement> getChildren(String inName);

	List<IElement> getChildren(String inNamespace, String inName);

	int getChildrenCount();

	int getChildrenCountByNamespace(String inNamespace);
	
	int getChildrenCount(String inName);

	int getChildrenCount(String inNamespace, String inName);

	/**
	 * @see {@link #getSiblingsCount(String)}
	 */
	boolean isOnlyChild();
	
	boolean isOnlyChild(String inName);
	
	boolean isOnlyChild(String inNamespace, String inName);

	/**
	 * Returns the index of this node, counted from 0<br>
	 * 
	 * @return this node's index position between the siblings<br>
	 *         <code><div>xPathIndex == getChildIndex  + 1</div>
	 * </code>
	 */
	int getChildIndex();
	int getNamedChildIndex();

	/**
	 * Returns the index of this node, counted from 1<br>
	 * <code>
	 * <div>xPathIndex == getChildIndex  + 1</div>
	 * </code>
	 * 
	 * @return this node's index position between the siblings
	 */
	int getXPathIndex();

	int getSiblingsCount();

	int getSiblingsCount(String inName);
	
	int getSiblingsCount(String inNamespace, String inName);
	
	List<IElement> getSiblings();

	List<IElement> getSiblings(final String inName);

	List<IElement> getSiblings(final String inNamespace, final String inName);

	IElement getNextSibling();

	IElement getNextSibling(String inName);

	IElement getNextSibling(String inNamespace, String inName);

	boolean isNextSiblingExisting();

	boolean isNextSiblingExisting(String inName);

	boolean isNextSiblingExisting(String inNamespace, String inName);
	
	IElement getPreviousSibling();

	IElement getPreviousSibling(String inName);

	IElement getPreviousSibling(String inNamespace, String inName);

	boolean isPreviousSiblingExisting();

	boolean isPreviousSiblingExisting(String inName);

	boolean isPreviousSiblingExisting(String inNamespace, String inName);

	IElement getSibling(int inIndex);
	
	IElement getSibling(String inName, int inIndex);
	
	IElement getSibling(String inNamespace, String inName, int inIndex);
	
	String getText();

	String getAllText(String inSeparator);

	String[] getTexts();

	/**
	 * 
	 * @return child as IElement.
	 */
	List<IElement> getElements();

	List<IElement> getElements(int inDepth);

	List<IAttribute> getAttributes(int inParentElementDepth);
	
	/**
	 * INode.getParent refers here for detaching a child. Removing a node or one of its ancestors
	 * invalidates iterators over it.
	 */
	void removeChild(IElement inChild);
	
	void removeAttribute(IAttribute inAttribute);

	/**
	 * Redeclared from INode so that elements match a single parsed Path step themselves.
	 */
	@Override
	boolean isPathPartMatch(IPathPart inPathPart);
}
