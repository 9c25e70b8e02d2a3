/*
 * Wraps a dom4j Element as a navigable tree node and eagerly builds wrappers for its attributes
 * and element children, so child, sibling and index queries read wrapper lists instead of the
 * dom4j tree. A child's position in its parent's children list follows the document order of
 * element nodes and is the basis of every index and sibling method. Lookups from a raw dom4j node
 * climb to the root and then search down. Removal updates the wrapper lists and detaches the dom4j
 * node together, so structural changes made straight on the dom4j element are not seen by the
 * wrappers. Text methods read the dom4j content directly on each call.
 */
package de.evrolor.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

class XmlElement extends AbstractNode implements IElement {

	Integer childIndex;

	/**
	 * Element wrappers in document order; the position in this list is the child index used by
	 * sibling and index queries.
	 */
	final List<XmlElement> children = new ArrayList<>();
	/**
	 * Insertion-ordered, so attributes are returned and searched in the order dom4j lists them.
	 */
	final Set<XmlAttribute> attributes = new LinkedHashSet<>();

	protected XmlElement(final XmlElement inParent, final Element inElement) {
		super(inParent, inElement);

		for (Attribute anAttribute : inElement.attributes()) {
			final XmlAttribute theAttribute = new XmlAttribute(this, anAttribute);
			this.attributes.add(theAttribute);
		}

		// Walks every content node (text, comments, elements and so on) in document order, which
		// sets the order of the children list.
		final Iterator<Node> iter = getElement().nodeIterator();
		while (iter.hasNext()) {

			final Node theNode = iter.next();

			// Only element children get wrappers; text, comments and other nodes are left out. Each
			// wrapper builds its own subtree, so the whole tree exists once the root is constructed.
			if (Node.ELEMENT_NODE == theNode.getNodeType()) {
				this.children.add(new XmlElement(this, (Element) theNode));
			}
		}
	}

	/**
	 * Detach this element from it's parent.
	 */
	@Override
	public void remove() {
		// The underlying dom4j element is detached along with the wrapper. Calling it again, or on
		// the root, does nothing.
		if (this.parent != null) {
			// Once the parent is cleared, this element answers sibling and index queries as a root
			// would.
			this.parent.children.remove(this);
			this.parent = null;
			this.node.detach();
		}
	}

	@Override
	public EType getType() {
		return EType.ELEMENT;
	}

	@Override
	public int getDepth() {
		// Recurses up the parent chain: the root has depth 1, its children depth 2, and so on.
		return 1 + (isRoot() ? 0 : getParent().getDepth());
	};

	@Override
	public List<IAttribute> getAttributes() {
		// Returns a copy, so changing the list does not add or remove attributes.
		return new ArrayList<IAttribute>(this.attributes);
	}

	@Override
	public int getAttributeCount() {
		return this.attributes.size();
	}

	@Override
	public IAttribute getAttribute(final String inAttributeName) {
		return getAttribute(null, inAttributeName);
	}

	@Override
	public IAttribute getAttribute(final String inNamespace, final String inAttributeName) {

		for (XmlAttribute attribute : this.attributes) {
			// The first match in attribute order is returned; null when none matches.
			if (attribute.isName(inNamespace, inAttributeName)) {
				return attribute;
			}
		}

		return null;
	}

	@Override
	public boolean isAttribute(final String inAttributeName) {
		return getAttribute(inAttributeName) != null;
	}

	@Override
	public boolean isAttribute(final String inNamespace, final String inAttributeName) {
		return getAttribute(inNamespace, inAttributeName) != null;
	}

	@Override
	public boolean isAttributeValue(final String inAttributeName, final String inValue) {
		return isAttributeValue(null, inAttributeName, inValue);
	}

	@Override
	public boolean isAttributeValue(final String inNamespace, final String inAttributeName, final String inValue) {
		final IAttribute theAttribute = getAttribute(inNamespace, inAttributeName);
		// A missing attribute gives false rather than failing.
		return theAttribute != null && theAttribute.isValue(inValue);
	}

	@Override
	public boolean isAttributeValueRegex(final String inAttributeName, final String inRegex) {
		return isAttributeValueRegex(null, inAttributeName, inRegex);
	}

	@Override
	public boolean isAttributeValueRegex(final String inNamespace, final String inAttributeName, final String inRegex) {
		final IAttribute theAttribute = getAttribute(inNamespace, inAttributeName);
		return theAttribute != null && theAttribute.isValueRegex(inRegex);
	}

	protected Element getElement() {
		return (Element) this.node;
	}

	/**
	 * Climbs to the root before searching, so a node anywhere in the document is found whichever
	 * element is asked.
	 */
	INode find(final Node inNode) {
		return !isRoot() ? this.parent.find(inNode) : traversingFind(inNode);
	}

	private INode traversingFind(final Node inNode) {

		if (inNode == null) {
			return null;
		}

		// Matches by equality of the dom4j node itself.
		if (this.node.equals(inNode)) {
			return this;
		}

		// Non-element nodes whose dom4j parent is this element are resolved here; element nodes
		// are found only by matching some wrapper's own node.
		final boolean isThisParent = inNode.getNodeType() != Node.ELEMENT_NODE && this.node.equals(inNode.getParent());

		if (isThisParent) {
			switch (inNode.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				for (XmlAttribute anXmlAttribute : this.attributes) {
					if (anXmlAttribute.node.equals(inNode)) {
						return anXmlAttribute;
					}
				}
				new Throwable("logic programming error").printStackTrace();
				return null;

			// Text and CDATA have no wrappers of their own, so they resolve to the containing
			// element.
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return this;
			}
		}

		// somewhere deeper then...
		for (XmlElement anElement : this.children) {

			final INode theResult = anElement.traversingFind(inNode);

			if (theResult != null) {
				return theResult;
			}
		}

		return null;
	}

	@Override
	void collectPath(final StringBuilder inSb, final boolean inIndexed) {

		// Ancestors are written first so segments come out root to leaf, e.g. "/root[1]/ns:item[2]".
		// The root gets index 1.
		if (this.parent != null) {
			this.parent.collectPath(inSb, inIndexed);
		}

		inSb.append('/');

		// An element without a prefix yields null here, so no ':' is written.
		final String theNamespace = getNamespace();
		if (theNamespace != null) {
			inSb.append(theNamespace).append(':');
		}

		inSb.append(getName());

		if (inIndexed && isElement()) {
			inSb.append('[').append(getXPathIndex()).append(']');
		}
	}

	@Override
	public String getNamespace() {
		final String theNs = getElement().getNamespacePrefix();
		// An empty or blank prefix is reported as null.
		return theNs.trim().isEmpty() ? null : theNs;
	}

	@Override
	public String getText() {
		// Pieces are joined with no separator and only the whole result is trimmed, e.g. text
		// nodes "  a" and "b  " give "ab"; null when there is no text.
		final String theText = getAllText("");
		return theText == null ? null : theText.trim();
	}

	@Override
	public String getValue() {
		return getText();
	}

	@Override
	public String getAllText(String inSeparator) {

		final String[] theTexts = getTexts();

		if (theTexts == null) {
			return null;
		}

		// A null separator is treated as empty.
		inSeparator = inSeparator == null ? "" : inSeparator;

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < theTexts.length; i++) {
			// The separator goes between pieces only, e.g. "a", "b", "c" with "," give "a,b,c".
			sb.append(theTexts[i]).append(i + 1 == theTexts.length ? "" : inSeparator);

		}

		return theTexts == null ? null : sb.toString();
	}

	@Override
	public String[] getTexts() {
		final List<String> theTexts = new LinkedList<>();
		final Iterator<Node> iter = getElement().nodeIterator();

		while (iter.hasNext()) {

			final Node node = iter.next();

			switch (node.getNodeType()) {
			// CDATA is kept even when blank, while text nodes are kept only when not blank, and
			// then untrimmed.
			case Node.CDATA_SECTION_NODE:
				theTexts.add(node.getText());
				break;
			case Node.TEXT_NODE:
				final String theText = node.getText();
				if (!theText.trim().isEmpty()) {
					theTexts.add(node.getText());
				}
				break;
			}
		}

		// Null rather than an empty array when nothing was found.
		return theTexts.isEmpty() ? null : theTexts.toArray(Xml.EMPTY_STRINGS);
	}

	@Override
	public int getSiblingsCount() {
		// The sibling list includes this element, hence the minus one; the root gives 0.
		return getSiblings().size() - 1;
	}

	@Override
	public int getSiblingsCount(final String inName) {
		return getSiblingsCount(null, inName);
	}

	@Override
	public int getSiblingsCount(final String inNamespace, final String inName) {
		// If this element's own name does not match, the result is one lower than the number of
		// matching siblings.
		return getSiblings(inNamespace, inName).size() - 1;
	}

	@Override
	public List<IElement> getSiblings() {
		return getSiblings(null);
	}

	@Override
	public List<IElement> getSiblings(final String inName) {
		return getSiblings(null, inName);
	}

	@Override
	public List<IElement> getSiblings(final String inNamespace, final String inName) {

		final boolean isRoot = isRoot();

		final List<IElement> theSiblings = new ArrayList<>(isRoot() ? 1 : this.parent.children.size());

		if (isRoot) {
			// the root has no parent; it is its only sibling
			if (inName == null || getName().equals(inName)) {
				theSiblings.add(this);
			}
			return theSiblings;
		}

		// The list includes this element itself; a null name disables filtering entirely,
		// namespace included.
		for (IElement anElement : this.parent.children) {

			if (inName != null && !anElement.isName(inNamespace, inName)) {
				continue;
			}

			theSiblings.add(anElement);
		}

		return theSiblings;
	}

	@Override
	public boolean isNextSiblingExisting() {
		return getNextSibling() != null;
	}

	@Override
	public boolean isNextSiblingExisting(final String inName) {
		return isNextSiblingExisting(null, inName);
	}

	@Override
	public boolean isNextSiblingExisting(String inNamespace, final String inName) {
		return getNextSibling(inNamespace, inName) != null;
	}

	@Override
	public IElement getNextSibling() {

		if (isRoot()) {
			return null;
		}

		final int index = this.parent.children.indexOf(this);

		// The last child has no next sibling.
		return index == this.parent.children.size() - 1 ? null : this.parent.children.get(index + 1);
	}

	@Override
	public IElement getNextSibling(final String inName) {
		return getNextSibling(null, inName);
	}

	@Override
	public IElement getNextSibling(final String inNamespace, final String inName) {

		if (isRoot()) {
			return null;
		}

		// Looks for this element among same-named children first.
		final List<IElement> theSiblings = this.parent.getChildren(inNamespace, inName);
		final int index = theSiblings.indexOf(this);
		// Last among the same-named children, so there is no later match.
		if (index > -1 && (index + 1) == theSiblings.size()) {
			return null;
		} else if (index > -1) {
			return theSiblings.get(index + 1);
		}

		// This element is not in the filtered list, so scan all children for the first match after
		// this position. E.g. children a, b, a with this = b (index 1): next "a" is the a at index
		// 2.
		final int myChildIndex = getChildIndex();

		for (IElement anElement : this.parent.children) {
			if (anElement.isName(inNamespace, inName) && anElement.getChildIndex() > myChildIndex) {
				return anElement;
			}
		}

		return null;
	}

	@Override
	public boolean isPreviousSiblingExisting() {
		return getPreviousSibling() != null;
	}

	@Override
	public boolean isPreviousSiblingExisting(String inName) {
		return isPreviousSiblingExisting(null, inName);
	};

	@Override
	public boolean isPreviousSiblingExisting(final String inNamespace, final String inName) {
		return getPreviousSibling(inNamespace, inName) != null;
	}

	@Override
	public IElement getPreviousSibling() {

		if (isRoot()) {
			return null;
		}

		final int index = this.parent.children.indexOf(this);

		return index == 0 ? null : this.parent.children.get(index - 1);
	}

	@Override
	public IElement getPreviousSibling(final String inName) {
		return getPreviousSibling(null, inName);
	}

	@Override
	public IElement getPreviousSibling(final String inNamespace, final String inName) {

		if (isRoot()) {
			return null;
		}

		final List<IElement> theSiblings = this.parent.getChildren(inNamespace, inName);
		final int index = theSiblings.indexOf(this);

		// First among the same-named children, so there is no earlier match.
		if (index > -1 && index == 0) {
			return null;
		} else if (index > -1) {
			return theSiblings.get(index - 1);
		}

		final int myChildIndex = getChildIndex();
		// Scanning a reversed copy finds the nearest match before this element, not the first one
		// in the list.
		final List<XmlElement> cs = new ArrayList<>(this.parent.children);
		Collections.reverse(cs);
		for (IElement anElement : cs) {

			if (anElement.isName(inNamespace, inName) && anElement.getChildIndex() < myChildIndex) {
				return anElement;
			}

		}

		return null;
	}

	@Override
	public IElement getSibling(final int inIndex) {
		return getSibling(null, inIndex);
	};

	@Override
	public IElement getSibling(final String inName, final int inIndex) {
		return getSibling(null, inName, inIndex);
	}

	@Override
	public IElement getSibling(final String inNamespace, final String inName, final int inIndex) {

		final List<IElement> theSiblings = getSiblings(inNamespace, inName);

		// The index counts within the filtered sibling list, which contains this element when it
		// matches; out-of-range indexes give null.
		return theSiblings.isEmpty() || inIndex < 0 || inIndex >= theSiblings.size() ? null : theSiblings.get(inIndex);
	}

	@Override
	public boolean isOnlyChild() {
		// The root always counts as an only child.
		return isRoot() || this.parent.getChildrenCount() == 1;
	}

	@Override
	public boolean isOnlyChild(final String inName) {
		return isOnlyChild(null, inName);
	}

	@Override
	public boolean isOnlyChild(final String inNamespace, final String inName) {
		return isRoot() || this.parent.getChildrenCount(inNamespace, inName) == 1;
	}

	@Override
	public int getChildIndex() {

		// Zero-based among all element children; the root gives 0.
		return this.parent == null ? 0 : this.parent.children.indexOf(this);
	}

	@Override
	public int getXPathIndex() {
		// One-based among children with the same namespace and name, e.g. children a, b, a: the
		// second a gets 2.
		return isRoot() ? 1 : this.parent.getChildren(getNamespace(), getName()).indexOf(this) + 1;
	}

	/**
	 * Zero-based position among the parent's children whose name this element matches, e.g.
	 * children a, b, a: the second a gets 1; the root gives 0.
	 */
	@Override
	public int getNamedChildIndex() {

		if (this.parent == null) {
			return 0;
		}

		final int len = this.parent.getChildrenCount();

		int theIndex = -1;

		for (int i = 0; i < len; i++) {

			final XmlElement theChild = this.parent.children.get(i);

			if (isName(theChild.getNamespace(), theChild.getName())) {
				theIndex++;

				if (theChild == this) {
					return theIndex;
				}
			}

		}

		System.err.println("logic programming error!");

		return -1;
	}

	@Override
	public int getChildrenCount() {
		return this.children.size();
	}

	@Override
	public int getChildrenCountByNamespace(String inNamespace) {
		return getChildrenByNamespace(inNamespace).size();
	}

	@Override
	public int getChildrenCount(String inName) {
		return getChildrenCount(null, inName);
	}

	@Override
	public int getChildrenCount(final String inNamespace, final String inName) {
		return getChildren(inNamespace, inName).size();
	}

	@Override
	public List<IElement> getChildren() {
		return new ArrayList<IElement>(this.children);
	}

	@Override
	public List<IElement> getChildrenByNamespace(final String inNamespace) {

		// Children are kept in document order; only those with the given namespace are returned.
		final List<IElement> theElements = new ArrayList<>(this.children.size());
		for (IElement anElement : this.children) {
			if (anElement.isNamespace(inNamespace)) {
				theElements.add(anElement);
			}
		}
		return theElements;
	}

	@Override
	public List<IElement> getChildren(String inName) {
		return getChildren(null, inName);
	}

	@Override
	public List<IElement> getChildren(String inNamespace, String inName) {
		final List<IElement> theElements = new ArrayList<>(this.children.size());
		for (IElement anElement : this.children) {
			if (anElement.isName(inNamespace, inName)) {
				theElements.add(anElement);
			}
		}
		return theElements;
	}

	@Override
	public List<IElement> getElements() {

		final List<IElement> theResults = new LinkedList<>();

		// Collects each element the traverser visits, starting from this element.
		travers(new INodeTraverser() {

			@Override
			void visit(final IElement inElement) {
				theResults.add(inElement);
			}
		});

		return theResults;
	}

	@Override
	public List<IElement> getElements(final int inDepth) {
		final List<IElement> theElements = new LinkedList<>();
		// Always searches from the root, so the result covers the whole document; depths count as
		// in getDepth, with the root at 1.
		for (IElement anElement : getRoot().getElements()) {
			if (anElement.getDepth() == inDepth) {
				theElements.add(anElement);
			}
		}
		return theElements;
	}

	@Override
	public List<IAttribute> getAttributes(final int inParentElementDepth) {

		final List<IAttribute> theAttributes = new LinkedList<>();

		// Gathers the attributes of every element at that depth in the document, in element order.
		for (IElement anElement : getElements(inParentElementDepth)) {
			theAttributes.addAll(anElement.getAttributes());
		}

		return theAttributes;
	}

	@Override
	public void removeChild(IElement inElement) {
		// Only direct children are removed; other elements are ignored.
		if (inElement != null && inElement.getParent() == this) {
			inElement.remove();
		}
	}

	@Override
	public boolean isPathPartMatch(IPathPart inPathPart) {

		// ANY, ANYS and HERE fall through to the same case and match any element.
		switch (inPathPart.getType()) {

		case ANY:

		case ANYS:

		case HERE:
			return true;

		case ELEMENT:
			final Integer theIndex = inPathPart.getIndex();

			// The path part's index counts from 1, like the XPath index. A null index matches any
			// position.
			return (theIndex == null || theIndex == getXPathIndex()) && isNamespace(inPathPart.getNamespace()) && isName(inPathPart.getName());

		}

		// Any other part type never matches an element.
		return false;
	}

	@Override
	public void removeAttribute(final IAttribute inAttribute) {

		if (inAttribute != null) {

			// Only attributes belonging to this element are removed.
			if (inAttribute.getParent() == this) {
				inAttribute.remove();
			}

		}

	}

	public void remove(final INode inNode) {

		if (inNode == null) {
			return;
		}

		// Walks the whole tree from the node's root. For an element, each visited element offers
		// to remove it, and only its actual parent does so. Attributes are removed when the
		// visited attribute is the same object.
		inNode.getRoot().travers(new INodeTraverser() {

			@Override
			void visit(IElement inElement) {
				if (inNode.isElement()) {
					inElement.removeChild((IElement) inNode);
				}
			}

			@Override
			void visit(IAttribute inAttribute) {
				if (inAttribute == inNode) {
					inAttribute.getParent().removeAttribute(inAttribute);
				}
			}

		});
	}

	@Override
	public String toFlatXmlString() {
		try {
			// Checked exceptions are wrapped in a RuntimeException; runtime exceptions pass
			// through unchanged.
			return XmlUtils.toFlatString((Element) this.node);
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

}
