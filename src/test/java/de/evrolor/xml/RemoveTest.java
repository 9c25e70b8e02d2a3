/*
 * Checks removing nodes by calling remove on the node, by XmlElement.remove on the root, and by
 * removeChild and removeAttribute, with later select calls confirming the removed nodes no longer
 * appear.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RemoveTest {

	static final String XML = "<a><b>1</b><c x=\"1\" y=\"2\">2</c></a>";

	/**
	 * Collects node names in order so a selection can be compared as one list string.
	 */
	static List<String> names( final List<INode> inNodes ) {
		final List<String> theNames = new ArrayList<>();
		for ( final INode aNode : inNodes ) {
			theNames.add( aNode.getName() );
		}
		return theNames;
	}

	@Test
	void removeDetachesElementFromDocument() throws Exception {
		final Xml theXml = new Xml( XML );
		theXml.selectSingle( "/a/b" ).remove();

		assertEquals( "<a><c x=\"1\" y=\"2\">2</c></a>", theXml.getRootElement().toFlatXmlString() );
		assertEquals( "[a, c]", names( theXml.select( "//*" ) ).toString() );
	}

	@Test
	void removeAttributeKeepsTheOthers() throws Exception {
		final Xml theXml = new Xml( XML );
		theXml.selectSingle( "/a/c/@x" ).remove();

		// The same attribute removed through XmlElement.remove on the root must leave exactly the
		// document that removing the attribute itself leaves, which the loop checks for both.
		final Xml theOther = new Xml( XML );
		((XmlElement) theOther.getRootElement()).remove( theOther.selectSingle( "/a/c/@x" ) );

		for ( final Xml anXml : new Xml[] { theXml, theOther } ) {
			assertEquals( "<a><b>1</b><c y=\"2\">2</c></a>", anXml.getRootElement().toFlatXmlString() );
			assertEquals( "[a, b, c]", names( anXml.select( "//*" ) ).toString() );
			assertEquals( "[y]", names( anXml.select( "//@*" ) ).toString() );
		}
	}

	@Test
	void removeGivenElementAlone() throws Exception {
		final Xml theXml = new Xml( XML );
		((XmlElement) theXml.getRootElement()).remove( theXml.selectSingle( "/a/c" ) );

		// Only c and its content go; b stays untouched.
		assertEquals( "<a><b>1</b></a>", theXml.getRootElement().toFlatXmlString() );
	}

	@Test
	void removeChildAndAttributeOnlyForDirectChildren() throws Exception {
		final Xml theXml = new Xml( "<a><b><d/></b><c x=\"1\"/></a>" );
		final IElement theRoot = theXml.getRootElement();
		final IElement theC = (IElement) theXml.selectSingle( "/a/c" );

		// removeChild and removeAttribute act only on direct children and the element's own
		// attributes: a grandchild or another element's attribute leaves the tree unchanged, as
		// the next assertion shows.
		theRoot.removeChild( (IElement) theXml.selectSingle( "/a/b/d" ) );
		theRoot.removeAttribute( theC.getAttribute( "x" ) );
		assertEquals( "<a><b><d/></b><c x=\"1\"/></a>", theRoot.toFlatXmlString() );

		theC.removeAttribute( theC.getAttribute( "x" ) );
		theRoot.removeChild( (IElement) theXml.selectSingle( "/a/b" ) );
		assertEquals( "<a><c/></a>", theRoot.toFlatXmlString() );
		// The children count reflects the removal at once.
		assertEquals( 1, theRoot.getChildrenCount() );
	}
}
