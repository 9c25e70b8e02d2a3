/*
 * Wraps one dom4j Node as an element or attribute and supplies the behaviour both kinds share,
 * while subclasses provide the type, value, namespace and path segments. Each wrapper keeps its
 * parent wrapper, so the root, parent and path helpers walk that chain upward. XPath queries run
 * on the wrapped dom4j node and each hit is mapped back to a wrapper through XmlElement.find.
 * Typed value getters and their selectText counterparts return null instead of throwing when text
 * is missing or cannot be parsed.
 */
package de.evrolor.xml;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Node;

public abstract class AbstractNode implements INode {


	/**
	 * One pattern-to-formatter map per thread, because SimpleDateFormat holds mutable parse state
	 * and must not be shared between threads.
	 */
	private static final ThreadLocal<Map<String, SimpleDateFormat>> TL_SDFS = new ThreadLocal<Map<String, SimpleDateFormat>>() {
		@Override
		protected Map<String, SimpleDateFormat> initialValue() {
			return new HashMap<>();
		}

	};

	/**
	 * Null only for the root; isRoot and getRoot depend on this.
	 */
	XmlElement parent;
	/**
	 * The wrapped dom4j node that names, XPath queries and hash codes are taken from.
	 */
	final Node node;

	protected AbstractNode(final XmlElement inParent, Node inNode) {
		this.parent = inParent;
		this.node = inNode;
	}

	@Override
	public final boolean isType(EType inType) {
		return getType() == inType;
	}

	@Override
	public final boolean isElement() {
		return getType() == EType.ELEMENT;
	}

	@Override
	public final boolean isAttribute() {
		return getType() == EType.ATTRIBUTE;
	}

	@Override
	public final boolean isRoot() {
		return parent == null;
	}

	@Override
	public final IElement getRoot() {
		// Recurses up the parent chain; the cast assumes the node without a parent is an element.
		return isRoot() ? (IElement) this : parent.getRoot();
	}

	@Override
	public final IElement getParent() {
		return parent;
	}

	@Override
	public boolean isNamespaced() {
		final String theNamespace = getNamespace();
		return theNamespace != null && !theNamespace.isEmpty();
	}

	@Override
	abstract public String getNamespace();

	@Override
	public final boolean isNamespace(String inNamespace) {

		final String theNs = getNamespace();
		// A blank argument counts as no namespace, so a node whose namespace is null matches both
		// null and "  ". The node's own namespace is compared untrimmed.
		inNamespace = inNamespace != null && !inNamespace.trim().isEmpty() ? inNamespace.trim() : null;

		return (theNs == null && inNamespace == null) || (theNs != null && theNs.equals(inNamespace));
	}

	@Override
	public final boolean isName(final String inNamespace, final String inName) {
		return isNamespace(inNamespace) && isName(inName);
	}

	@Override
	public final boolean isName(final String inName) {
		// Compares the name only and ignores the namespace; the match is exact and case-sensitive.
		return node.getName().equals(inName);
	}

	@Override
	public final String getName() {
		return node.getName();
	}

	/**
	 * Subclasses append their path segments, with index brackets when inIndexed is true; getPath
	 * and getIndexedPath differ only in this flag.
	 */
	abstract void collectPath(StringBuilder inBuilder, boolean inIndexed);

	@Override
	public final String getPath() {

		final StringBuilder sb = new StringBuilder();

		collectPath(sb, false);

		return sb.toString();
	}

	@Override
	public final String getIndexedPath() {

		final StringBuilder sb = new StringBuilder();

		collectPath(sb, true);

		return sb.toString();
	}

	@Override
	public String getXPath() {
		return node.getUniquePath();
	}

	@Override
	public INode selectSingle(String inPath) {

		// A blank path gives null. An attribute has no children of its own, so its hit is resolved
		// through the parent element's find.
		return inPath == null || inPath.trim().isEmpty() ? null : isAttribute() ? parent.find(node.selectSingleNode(inPath)) : ((XmlElement) this).find(node.selectSingleNode(inPath));
	}

	@Override
	public boolean isValue(String inValue) {
		final String theText = getValue();
		return (theText == null && inValue == null) || (theText != null && theText.equals(inValue));
	}

	@Override
	public boolean isValueRegex(String inRegex) {
		final String theText = getValue();
		// String.matches must match the whole text, so "abc" with regex "b" is false.
		return theText != null && theText.matches(inRegex);
	}

	@Override
	public String getValue(String inDefault) {

		final String theValue = getValue();

		// The default applies to null or whitespace-only text; other text is returned untrimmed.
		return theValue == null || theValue.trim().isEmpty() ? inDefault : theValue;
	}

	@Override
	public Boolean getValueAsBoolean() {
		try {
			// A null value throws inside the try and becomes null. Any text other than "true"
			// parses to false.
			return Boolean.parseBoolean(getValue().toLowerCase());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Character getValueAsCharacter() {
		return parseCharacter(getValue());
	}

	@Override
	public Short getValueAsShort() {
		try {
			// Out-of-range or padded text fails and gives null, e.g. "40000" or " 5".
			return Short.parseShort(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Integer getValueAsInteger() {
		try {
			return Integer.parseInt(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Long getValueAsLong() {
		try {
			return Long.parseLong(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Float getValueAsFloat() {
		try {
			return Float.parseFloat(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Double getValueAsDouble() {
		try {
			return Double.parseDouble(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Date getValueAsDate(final String inPattern) {
		return parseDate(inPattern, getValue());
	}

	@Override
	public BigDecimal getValueAsBigDecimal() {
		try {
			return new BigDecimal(getValue());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public String selectText(final String inPath) {

		// The texts of all hits are concatenated in document order without a separator, so an
		// empty selection yields "".
		final List<INode> theNodes = select(inPath);
		if (theNodes == null) {
			return null;
		}

		final StringBuilder sb = new StringBuilder();
		for (final INode aNode : theNodes) {
			sb.append(aNode.getValue());
		}

		return sb.toString();
	}

	@Override
	public boolean isSelectTextMatch(final String inPath, final String inRegex) {

		final String theText = selectText(inPath);

		return theText != null && theText.matches(inRegex);
	}

	@Override
	public boolean isSelectText(final String inPath, final String inValue) {

		final String theText = selectText(inPath);

		return theText != null && theText.equals(inValue);
	}

	@Override
	public List<INode> select(String inPath) {

		inPath = inPath == null || inPath.trim().isEmpty() ? "//*" : inPath;

		final List<Node> theNodes = node.selectNodes(inPath);

		final List<INode> theResults = new ArrayList<>(theNodes.size());

		for (final Node aNode : theNodes) {

			// Hits that find cannot map to a wrapper are dropped, so the result may be shorter
			// than the dom4j list.
			final INode theNode = isAttribute() ? parent.find(aNode) : ((XmlElement) this).find(aNode);

			if (theNode != null) {
				theResults.add(theNode);
			}
		}

		return theResults;
	}

	@Override
	public boolean isPath(final String inPath) {

		for (final INode aNode : select(inPath)) {
			// Identity comparison, so this holds only when find returns this same wrapper
			// instance.
			if (aNode == this) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Boolean selectTextAsBoolean(final String inPath) {

		try {
			return Boolean.parseBoolean(selectText(inPath).toLowerCase());
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Character selectTextAsCharacter(final String inPath) {
		return parseCharacter(selectText(inPath));
	}

	@Override
	public Short selectTextAsShort(final String inPath) {

		try {
			return Short.parseShort(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Integer selectTextAsInteger(final String inPath) {

		try {
			return Integer.parseInt(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Long selectTextAsLong(final String inPath) {

		try {
			return Long.parseLong(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Float selectTextAsFloat(final String inPath) {

		try {
			return Float.parseFloat(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Double selectTextAsDouble(final String inPath) {

		try {
			return Double.parseDouble(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public Date selectTextAsDate(final String inPattern, final String inPath) {
		return parseDate(inPattern, selectText(inPath));
	}

	@Override
	public BigDecimal selectTextAsBigDecimal(final String inPattern, final String inPath) {

		try {
			return new BigDecimal(selectText(inPath));
		} catch (final Exception e) {
			return null;
		}
	}

	protected Character parseCharacter(String inValue) {

		try {
			// Surrounding whitespace is ignored and exactly one character must remain: " x " gives
			// 'x', "xy" gives null, and null input fails inside the try and gives null.
			return inValue.trim().length() != 1 ? null : new Character(inValue.trim().charAt(0));
		} catch (final Exception ex) {
			return null;
		}
	}

	protected Date parseDate(final String inPattern, final String inValue) {

		try {

			// Formatters are built lazily and reused for each pattern. A bad pattern or unparsable
			// text gives null.
			SimpleDateFormat theSdf = TL_SDFS.get().get(inPattern);
			if (theSdf == null) {
				TL_SDFS.get().put(inPattern, theSdf = new SimpleDateFormat(inPattern));
			}

			return theSdf.parse(inValue);
		} catch (final Exception e) {

			return null;
		}
	}

	@Override
	public void travers(INodeTraverser inNodeTraverser) {

		// Breadth-first over a FIFO queue. An element is visited first, then its attributes and
		// children are appended, so all nodes of one depth are visited before those of the next.
		final List<INode> theQueue = new LinkedList<>();

		theQueue.add(this);

		while (!theQueue.isEmpty()) {

			final INode theNode = theQueue.remove(0);

			if (theNode.isAttribute()) {
				inNodeTraverser.visit((IAttribute) theNode);
				continue;
			}

			if (theNode.isElement()) {

				final IElement theElement = (IElement) theNode;

				inNodeTraverser.visit(theElement);

				// Attributes are queued ahead of the children, so an element's attributes are
				// visited before its child elements.
				theQueue.addAll(theElement.getAttributes());
				theQueue.addAll(theElement.getChildren());
			}
		}
	}

	@Override
	public int hashCode() {

		// Delegates to the dom4j node, so two wrappers of the same node get the same hash.
		return node.hashCode();
	}

	@Override
	public String toString() {

		final String theValue = getValue();

		// Gives e.g. "/a[1]/b[2]=text", or just the indexed path when the value is null.
		return getIndexedPath() + (theValue == null ? "" : ("=" + theValue));
	}

}
