/*
 * Covers the static XmlUtils helpers on dom4j objects: collecting the value variants of each path
 * across documents or a directory, counting and indexing children by qualified name, creating
 * elements and attributes, namespace lookup by prefix, traversal that a handler can stop early,
 * and removal of text children.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.junit.jupiter.api.Test;

class XmlUtilsTest {

	@Test
	void reportsValueVariants() throws Exception {
		// Variants map each path to the distinct values seen across documents; values are trimmed,
		// so ' x ' counts as x and adds no variant.
		final Document theOne = XmlUtils.toDocument( "<a><b>x</b><b>y</b></a>" );
		final Document theTwo = XmlUtils.toDocument( "<a c=\"1\"><b> x </b></a>" );

		final Map<String, List<String>> theVariants = XmlUtils.getValueVariants( false, theOne, theTwo );
		assertEquals( Arrays.asList( "x", "y" ), theVariants.get( "/a/b" ) );
		assertEquals( Arrays.asList( "1" ), theVariants.get( "/a/@c" ) );
		// With true the paths carry indexes, so the second b of the first document gets a key of
		// its own.
		assertEquals( Arrays.asList( "y" ), XmlUtils.getValueVariants( true, theOne, theTwo ).get( "/a/b[2]" ) );
		// As text, paths come in sorted order, each followed by a tab-indented value list; a,
		// which holds only children, lists no values.
		assertEquals( "/a\n\t[]\n/a/@c\n\t[1]\n/a/b\n\t[x]", XmlUtils.getValueVariantsAsText( false, theTwo ) );
	}

	@Test
	void reportsValueVariantsOfDirectoryAndSkipsBrokenFile() {
		// A file that fails to parse is named on a line starting with '# Ignoring ' and skipped
		// while the others still add variants; a single file instead of a directory yields an
		// empty text.
		final String theText = XmlUtils.getValueVariantsAsText( new File( "src/test/resources/variants" ), false );

		assertTrue( theText.startsWith( "# Ignoring " ) );
		assertTrue( theText.contains( "broken.xml" ) );
		assertTrue( theText.contains( "/a/b\n\t[x, y]" ) );
		assertTrue( theText.contains( "/a/@c\n\t[1]" ) );
		assertEquals( "", XmlUtils.getValueVariantsAsText( new File( "src/test/resources/books.xml" ), false ) );
	}

	@Test
	void countsIndexesAndCreatesElementsAndAttributes() throws Exception {
		final Element theRoot = XmlUtils.toDocument( "<a xmlns:p=\"urn:p\"><b/><p:b/><c/><b/></a>" ).getRootElement();
		final QName theB = DocumentHelper.createQName( "b" );
		// getChildByIndex counts 1-based among children with exactly this QName, so p:b is skipped
		// and index 2 is the fourth child, while index 3 does not exist and gives null.
		final Element theSecondB = XmlUtils.getChildByIndex( theRoot, theB, 2 );

		assertSame( theRoot.elements().get( 3 ), theSecondB );
		assertNull( XmlUtils.getChildByIndex( theRoot, theB, 3 ) );
		assertEquals( 2, XmlUtils.getChildCount( theRoot, theB ) );
		assertEquals( 1, XmlUtils.getChildCount( theRoot, "p", "b" ) );
		// A blank name counts all four children.
		assertEquals( 4, XmlUtils.getChildCount( theRoot, " " ) );
		// Only siblings with the same QName count, so the one other b gives 1.
		assertEquals( 1, XmlUtils.getSiblingsCount( theSecondB ) );
		// With false the index is 0-based over all children (3); by default it is 0-based among
		// children of the same name (1); the root gives 0.
		assertEquals( 3, XmlUtils.getChildIndex( theSecondB, false ) );
		assertEquals( 1, XmlUtils.getChildIndex( theSecondB ) );
		assertEquals( 0, XmlUtils.getChildIndex( theRoot ) );
		assertTrue( XmlUtils.isName( theSecondB, theB ) );
		assertTrue( XmlUtils.isMatchingQName( theRoot.elements().get( 1 ), "p", "b" ) );
		// A null prefix does not match the prefixed element.
		assertFalse( XmlUtils.isMatchingQName( theRoot.elements().get( 1 ), null, "b" ) );

		// createElements appends two b holding t, bringing the count of b to four.
		final List<Element> theCreated = XmlUtils.createElements( theRoot, theB, "t", 2 );
		assertEquals( 4, XmlUtils.getChildCount( theRoot, theB ) );
		assertEquals( "t", theCreated.get( 1 ).getText() );
		assertSame( theRoot, XmlUtils.createElement( theRoot, theB ).getParent() );

		final QName theX = DocumentHelper.createQName( "x" );
		// createAttribute trims the value it is given.
		final Attribute theAttribute = XmlUtils.createAttribute( theRoot, theX, " 1 " );
		assertEquals( "1", theAttribute.getValue() );
		// getOrCreateAttribute returns the existing attribute or adds one with an empty value, so
		// x and y make two attributes.
		assertSame( theAttribute, XmlUtils.getOrCreateAttribute( theRoot, theX ) );
		assertEquals( "", XmlUtils.getOrCreateAttribute( theRoot, DocumentHelper.createQName( "y" ) ).getValue() );
		assertEquals( 2, theRoot.attributeCount() );
	}

	@Test
	void looksUpNamespacesByPrefix() throws Exception {
		final Document theDocument = XmlUtils.toDocument( "<a xmlns:p=\"urn:p\"><p:b/><c/></a>" );

		// A blank prefix gives NO_NAMESPACE and an unknown prefix gives null, in both lookups.
		assertEquals( "urn:p", XmlUtils.getNamespace( theDocument, "p" ).getURI() );
		assertEquals( "urn:p", XmlUtils.findNamespace( theDocument, "p" ).getURI() );
		assertNull( XmlUtils.getNamespace( theDocument, "q" ) );
		assertNull( XmlUtils.findNamespace( theDocument, "q" ) );
		assertSame( Namespace.NO_NAMESPACE, XmlUtils.getNamespace( theDocument, " " ) );
		assertSame( Namespace.NO_NAMESPACE, XmlUtils.findNamespace( theDocument, " " ) );
		// Two namespaces are counted although only p is declared.
		assertEquals( 2, XmlUtils.getNamespaces( theDocument ).size() );
		assertEquals( "urn:p", XmlUtils.getNamespacesMap( theDocument ).get( "p" ).getURI() );
		// With p bound twice, findNamespace returns the binding on the root a, not the one
		// redeclared on c.
		assertEquals( "urn:1", XmlUtils.findNamespace( XmlUtils.toDocument( "<a xmlns:p=\"urn:1\"><c xmlns:p=\"urn:2\"><p:d/></c><p:b/></a>" ), "p" ).getURI() );
	}

	@Test
	void traversNodesStopsWhenHandlerReturnsFalse() throws Exception {
		final Document theDocument = XmlUtils.toDocument( "<a x=\"1\"><b/><c/></a>" );
		final List<Node> theNodes = new ArrayList<>();

		// Returning false stops the walk, so it ends after the second node, while getNodes still
		// finds four nodes and getElements the root and its two children.
		XmlUtils.traversNodes( theDocument, new XmlUtils.INodeHandler() {

			@Override
			public boolean handle( final Node inNode ) {
				theNodes.add( inNode );
				return theNodes.size() < 2;
			}
		} );

		assertEquals( 2, theNodes.size() );
		assertEquals( 4, XmlUtils.getNodes( theDocument ).size() );
		assertEquals( 3, XmlUtils.getElements( theDocument.getRootElement() ).size() );
	}

	@Test
	void removeTextChildrenKeepsElementsOfMixedContent() throws Exception {
		final Element theB = XmlUtils.toDocument( "<b>x<![CDATA[y]]><c/>z</b>" ).getRootElement();
		// Plain text and CDATA are both removed, while the child element stays.
		XmlUtils.removeTextChildren( theB );
		assertEquals( "<b><c/></b>", XmlUtils.toFlatString( theB ) );

		final Element theA = XmlUtils.toDocument( "<a><b>x<c/>y</b></a>" ).getRootElement();
		// With true the text is written as CDATA and the old text pieces are cleared first, so c
		// is followed by a single CDATA section.
		XmlUtils.setText( theA, "/a/b", "v", true );
		assertEquals( "<a><b><c/><![CDATA[v]]></b></a>", XmlUtils.toFlatString( theA ) );
	}
}
