/*
 * Checks the Path parser that splits an XPath-like string into steps, the matching of single steps
 * against nodes, and PathFinder, which resolves such a path against a dom4j document. The last
 * test shows that collect(false) only finds and leaves the document unchanged, while
 * XmlUtils.createNodes adds the missing element and attribute.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;

class PathTest {

	@Test
	void parsesStepsAndWritesXpath() {
		// The leading slash takes a part of its own, so this path has four parts with ns:b at
		// position 2 and @c at 3, and toXpath writes them back unchanged.
		final Path thePath = new Path( "/a/ns:b[2]/@c" );

		assertEquals( "/a/ns:b[2]/@c", thePath.toXpath() );
		assertTrue( thePath.isStartingAtRoot() );
		assertEquals( 4, thePath.getPathPartsCount() );
		final IPathPart theStep = thePath.getPathPart( 2 );
		assertEquals( "ns", theStep.getNamespace() );
		assertEquals( "b", theStep.getName() );
		// The index stays 1-based as in XPath and comes back boxed; a step without brackets is not
		// indexed, and neither is the wildcard.
		assertEquals( Integer.valueOf( 2 ), theStep.getIndex() );
		assertTrue( thePath.getPathPart( 3 ).isAttribute() );
		assertTrue( theStep.isIndexed() );
		assertFalse( thePath.getPathPart( 0 ).isIndexed() );
		assertFalse( PathPart.createPathPart( "*" ).isIndexed() );

		// A leading double slash is kept as a start from anywhere, and a path without a leading
		// slash stays relative.
		assertEquals( "//a", new Path( "//a" ).toXpath() );
		assertTrue( new Path( "//a" ).isStartingWithAnys() );
		assertEquals( "a/b", new Path( "a/b" ).toXpath() );
		assertFalse( new Path( "a/b" ).isStartingAtRoot() );
	}

	@Test
	void rejectsBlankPathNamelessStepAndIndexZero() {
		// Blank input, a bracket or @ with no name before or after it, and index 0 all fail at
		// construction with IllegalArgumentException, since XPath indexes start at 1.
		assertThrows( IllegalArgumentException.class, () -> new Path( " " ) );
		assertThrows( IllegalArgumentException.class, () -> new Path( "/a/[1]" ) );
		assertThrows( IllegalArgumentException.class, () -> new Path( "/a/@" ) );
		assertThrows( IllegalArgumentException.class, () -> new Path( "/a[0]" ) );
	}

	@Test
	void pathPartMatchCountsIndexFromOne() throws Exception {
		final IElement theRoot = new Xml( "<a><b/><b/><c x=\"1\"/></a>" ).getRootElement();
		final IElement theFirst = theRoot.getChildren().get( 0 );
		final IElement theSecond = theRoot.getChildren().get( 1 );
		final IAttribute theX = theRoot.getChildren().get( 2 ).getAttribute( "x" );

		// Index 1 means the first of that name, so only the first b matches b[1]; a step without
		// index matches every b, prefix p matches no unprefixed b, and an attribute matches only a
		// step starting with @.
		assertTrue( theFirst.isPathPartMatch( PathPart.createPathPart( "b[1]" ) ) );
		assertFalse( theSecond.isPathPartMatch( PathPart.createPathPart( "b[1]" ) ) );
		assertTrue( theSecond.isPathPartMatch( PathPart.createPathPart( "b" ) ) );
		assertFalse( theFirst.isPathPartMatch( PathPart.createPathPart( "p:b" ) ) );
		assertTrue( theX.isPathPartMatch( PathPart.createPathPart( "@x" ) ) );
		assertFalse( theX.isPathPartMatch( PathPart.createPathPart( "x" ) ) );
	}

	@Test
	void pathFinderFindsWithoutCreatingAndCreatesOnRequest() throws Exception {
		final Document theDocument = XmlUtils.toDocument( "<a x=\"1\"><b>1</b><b>2</b><c><b>3</b></c></a>" );

		// //b finds all three b elements, the two under a and the one under c.
		assertEquals( 3, new PathFinder( theDocument, "//b" ).collect( false ).size() );
		assertEquals( "2", new PathFinder( theDocument, "/a/b[2]" ).collect( false ).get( 0 ).getText() );
		assertEquals( "1", new PathFinder( theDocument, "/a/@x" ).collect( false ).get( 0 ).getText() );
		// A missing step or an empty document gives an empty list, and the unchanged count of 3
		// children shows that collect(false) created nothing.
		assertTrue( new PathFinder( theDocument, "/a/d" ).collect( false ).isEmpty() );
		assertTrue( new PathFinder( DocumentHelper.createDocument(), "/a" ).collect( false ).isEmpty() );
		assertEquals( 3, theDocument.getRootElement().elements().size() );

		// createNodes builds the missing d and its attribute y, returns the attribute first, and
		// the root gains a fourth child element.
		final List<Node> theCreated = XmlUtils.createNodes( theDocument.getRootElement(), "/a/d/@y" );
		assertEquals( "/a/d/@y", theCreated.get( 0 ).getPath() );
		assertEquals( 4, theDocument.getRootElement().elements().size() );
	}
}
