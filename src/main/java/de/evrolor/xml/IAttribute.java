package de.evrolor.xml;

/**
 * Interface for representing an XML attribute node<br>
 * <br>
 * <b>Find attribute example:</b>
 * <p>
 * <code>
 * <div>find attribute in (root) element</div>
 * <div>IAttribute theAttribute = (IAttribute) theRootElement.find("attributeName");</div>
 * </code>
 */
public interface IAttribute extends INode {

	/**
	 * Overloads of isValue and isValueRegex that take a name, optionally a namespace, and then the
	 * string to compare.
	 */
	boolean isValue(String inName, String inValue);

	boolean isValue(String inNamespace, String inName, String inValue);

	boolean isValueRegex(String inName, String inRegex);

	boolean isValueRegex(String inNamespace, String inName, String inRegex);

}
