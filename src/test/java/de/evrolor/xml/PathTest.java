package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathTest {

	@Test
	void parsesStepsAndWritesXpath() {
		final Path thePath = new Path( "/a/ns:b[2]/@c" );

		assertEquals( "/a/ns:b[2]/@c", thePath.toXpath() );
		assertTrue( thePath.isStartingAtRoot() );
		assertEquals( 4, thePath.getPathPartsCount() );
		final IPathPart theStep = thePath.getPathPart( 2 );
		assertEquals( "ns", theStep.getNamespace() );
		assertEquals( "b", theStep.getName() );
		assertEquals( Integer.valueOf( 2 ), theStep.getIndex() );
		assertTrue( thePath.getPathPart( 3 ).isAttribute() );

		assertEquals( "//a", new Path( "//a" ).toXpath() );
		assertTrue( new Path( "//a" ).isStartingWithAnys() );
		assertEquals( "a/b", new Path( "a/b" ).toXpath() );
		assertFalse( new Path( "a/b" ).isStartingAtRoot() );
	}

	@Test
	void rejectsBlankPathNamelessStepAndIndexZero() {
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

		assertTrue( theFirst.isPathPartMatch( PathPart.createPathPart( "b[1]" ) ) );
		assertFalse( theSecond.isPathPartMatch( PathPart.createPathPart( "b[1]" ) ) );
		assertTrue( theSecond.isPathPartMatch( PathPart.createPathPart( "b" ) ) );
		assertFalse( theFirst.isPathPartMatch( PathPart.createPathPart( "p:b" ) ) );
		assertTrue( theX.isPathPartMatch( PathPart.createPathPart( "@x" ) ) );
		assertFalse( theX.isPathPartMatch( PathPart.createPathPart( "x" ) ) );
	}
}
