/*
 * Describes one step of a parsed path: its kind, an optional namespace, name, index and text, a
 * node match test and an XPath rendering. Path turns a path string into an array of these parts,
 * whose first part is always a ROOT, ANYS or RELATIVE marker.
 */
package de.evrolor.xml;

import org.dom4j.Node;

interface IPathPart {

	static enum EType {

		/** special type: /... */
		ROOT(true, true),

		/** special type: //... */
		ANYS(true, true),

		/** special type: path not starting with / */
		RELATIVE(false, true),

		/**
		 * otherwise types
		 */

		ELEMENT(false, false), ATTRIBUTE(false, false), HERE(false, false), UP(false, false), ANY(false, false);

		/** true if this may only be the nodes 0 or 1 */
		final boolean isRootNode;

		/** true if this may only be the nodes 0 to n */
		final boolean isStartNode;

		/**
		 * ROOT and ANYS set both flags; RELATIVE sets only the start flag; all other kinds set
		 * neither.
		 */
		EType(final boolean isRootNode, final boolean isStartNode) {
			this.isRootNode = isRootNode;
			this.isStartNode = isStartNode;
		}

		/**
		 * Linear scan by identity; with no arguments the result is false.
		 */
		public boolean isOneOf(final EType... inTypes) {

			for (final EType aType : inTypes) {
				if (aType == this) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Shared marker instances that Path puts at the start of a part array.
	 */
	static final PathPart ROOT = new PathPart(EType.ROOT, null, null, null, null);
	static final PathPart ANY = new PathPart(EType.ANY, null, null, null, null);
	static final PathPart ANYS = new PathPart(EType.ANYS, null, null, null, null);
	static final PathPart HERE = new PathPart(EType.HERE, null, null, null, null);
	static final PathPart UP = new PathPart(EType.ANY, null, null, null, null);
	static final IPathPart RELATIVE = new PathPart(EType.RELATIVE, null, null, null, null);

	EType getType();

	public abstract boolean isType(EType inType);

	public abstract String getNamespace();

	public abstract String getName();

	public abstract boolean isIndexed();

	public abstract Integer getIndex();

	public abstract String getText();

	public abstract boolean isText(final String inText);

	/*
	 * == check against type
	 */

	public abstract boolean isElement();

	public abstract boolean isAttribute();

	public abstract boolean isHere();

	public abstract boolean isAny();

	abstract boolean isAnys();

	public abstract boolean isUp();

	public abstract boolean isRoot();

	abstract boolean isRelative();

	public abstract boolean isMatchingNode(final Node inNode);

	boolean isMatchingNodeType(Node inNode);

	public abstract String toXpath();

}
