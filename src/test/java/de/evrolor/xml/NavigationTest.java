/*
 * Builds one small document with two book elements and a namespaced extra element, then checks how
 * elements and attributes report their place in the tree: depth, parent, child and sibling
 * indexes, paths and sibling lookups. Each test parses its own Xml from the shared string, so no
 * state carries between tests.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NavigationTest {

	/**
	 * The root books holds three children, two book elements and extra, and extra's only attribute
	 * k is bound to prefix p; every count and index below follows from this layout.
	 */
	static final String XML = "<books><book id=\"1\"/><book id=\"2\"/><extra xmlns:p=\"urn:p\" p:k=\"z\"/></books>";

	@Test
	void navigatesChildrenAttributesAndIndexes() throws Exception {
		final Xml theXml = new Xml( XML );
		final IElement theRoot = theXml.getRootElement();
		// Index 2 is the third child, extra, and its first attribute is the prefixed k, so the
		// xmlns:p declaration is not counted as an attribute here.
		final IElement theExtra = theRoot.getChildren().get( 2 );
		final IAttribute theK = theExtra.getAttributes().get( 0 );

		assertEquals( 3, theRoot.getChildrenCount() );
		assertEquals( 2, theRoot.getChildrenCount( "book" ) );
		// Depth counts from 1 at the root element, so extra, one level down, has depth 2.
		assertEquals( 1, theRoot.getDepth() );
		assertEquals( 2, theExtra.getDepth() );
		assertSame( theRoot, theExtra.getParent() );
		assertSame( theRoot, theK.getRoot() );
		assertEquals( "p", theK.getNamespace() );
		assertTrue( theExtra.isAttribute( "p", "k" ) );
		assertFalse( theExtra.isAttribute( "k" ) );
		// Three indexes differ: getChildIndex is 0-based over all children (extra is third, 2),
		// getNamedChildIndex is 0-based among children of the same name (only one extra, 0), and
		// getXPathIndex is that named index in 1-based XPath form.
		assertEquals( 2, theExtra.getChildIndex() );
		assertEquals( 0, theExtra.getNamedChildIndex() );
		assertEquals( 1, theExtra.getXPathIndex() );
		// The siblings count leaves out the element itself, so two of three children remain;
		// isOnlyChild with a name ignores the two books, without a name it does not.
		assertEquals( 2, theExtra.getSiblingsCount() );
		assertTrue( theExtra.isOnlyChild( "extra" ) );
		assertFalse( theExtra.isOnlyChild() );
		assertEquals( "/books/extra", theExtra.getPath() );
		assertEquals( "/books/extra", theExtra.getXPath() );
		// getElements(2) yields the three elements at depth 2 and getAttributes(2) their three
		// attributes, while getElements() with no argument yields 4, the root included.
		assertEquals( 3, theRoot.getElements( 2 ).size() );
		assertEquals( 3, theRoot.getAttributes( 2 ).size() );
		assertEquals( 4, theRoot.getElements().size() );
	}

	@Test
	void indexedPathStartsWithIndexedRoot() throws Exception {
		final Xml theXml = new Xml( XML );

		// Indexed paths put an index on every step, the root too, even where the XPath given had
		// none.
		assertEquals( "/books[1]/book[2]", theXml.selectSingle( "/books/book[2]" ).getIndexedPath() );
		assertEquals( "/books[1]/extra[1]/@p:k", theXml.selectSingle( "/books/extra/@*" ).getIndexedPath() );
		// toString joins the indexed path and the value with '='.
		assertEquals( "/books[1]/book[2]/@id=2", theXml.selectSingle( "//book[2]/@id" ).toString() );
	}

	@Test
	void siblingChecksFollowNextAndPreviousSibling() throws Exception {
		final IElement theRoot = new Xml( XML ).getRootElement();
		final IElement theFirst = theRoot.getChildren().get( 0 );
		final IElement theSecond = theRoot.getChildren().get( 1 );

		// Without a name any neighbour counts; with a name only one of that name does, so the
		// second book has extra after it but no further book.
		assertTrue( theFirst.isNextSiblingExisting() );
		assertFalse( theFirst.isPreviousSiblingExisting() );
		assertFalse( theSecond.isNextSiblingExisting( "book" ) );
		assertTrue( theSecond.isPreviousSiblingExisting() );
		assertSame( theSecond, theFirst.getNextSibling( "book" ) );
		// The root element has no siblings, so the lookup returns null.
		assertNull( theRoot.getNextSibling() );
	}

	@Test
	void getSiblingReachesTheLastSibling() throws Exception {
		final IElement theRoot = new Xml( XML ).getRootElement();
		final IElement theFirst = theRoot.getChildren().get( 0 );

		// Positions 3 and -1 fall outside the three children and give null rather than an
		// exception; with the name book, position 1 picks the second book.
		assertSame( theRoot.getChildren().get( 2 ), theFirst.getSibling( 2 ) );
		assertNull( theFirst.getSibling( 3 ) );
		assertNull( theFirst.getSibling( -1 ) );
		assertSame( theRoot.getChildren().get( 1 ), theFirst.getSibling( "book", 1 ) );
	}
}
