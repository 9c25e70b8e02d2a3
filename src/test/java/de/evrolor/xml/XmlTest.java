/*
 * Exercises the Xml class end to end: loading from each source type, writing in pretty, flat and
 * byte forms, XPath queries and typed text lookups, XSD validation, setText and setCdata that
 * create missing nodes along a path, handler callbacks that walk the tree, and Java serialization.
 * Most data comes from books.xml and books.xsd, whose two titles are The Hobbit and Dune.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class XmlTest {

	/**
	 * These relative paths resolve against the working directory, so the tests must run from the
	 * project root.
	 */
	static final File BOOKS = new File( "src/test/resources/books.xml" );
	static final File BOOKS_XSD = new File( "src/test/resources/books.xsd" );

	@Test
	void loadsFromEverySource() throws Exception {
		final byte[] theBytes = Files.readAllBytes( BOOKS.toPath() );
		final String theString = new String( theBytes, StandardCharsets.UTF_8 );

		// Nine ways to build the same document, the constructors from String, File, URL, stream,
		// bytes and dom4j Document plus the static factories, must all answer the same query.
		final List<Xml> theXmls = Arrays.asList( new Xml( theString ), new Xml( BOOKS ), new Xml( BOOKS.toURI().toURL() ),
				new Xml( new ByteArrayInputStream( theBytes ) ), new Xml( theBytes ), new Xml( XmlUtils.toDocument( theString ) ),
				Xml.create( theString ), Xml.create( new ByteArrayInputStream( theBytes ) ), Xml.createByFile( BOOKS.getPath() ) );

		for ( final Xml anXml : theXmls ) {
			assertEquals( "Dune", anXml.selectText( "/books/book[2]/title" ) );
		}
	}

	@Test
	void blankStringGivesEmptyXmlAndBrokenStringThrows() throws Exception {
		// A blank string yields an Xml with no root rather than a parse error, and queries on it
		// return empty or null; malformed markup instead throws DocumentException.
		final Xml theXml = new Xml( " " );
		assertFalse( theXml.isRootElementExisting() );
		assertTrue( theXml.select( "//*" ).isEmpty() );
		assertNull( theXml.selectText( "/a" ) );
		assertThrows( DocumentException.class, () -> new Xml( "<a><b></a>" ) );
	}

	@Test
	void writesDocumentAndNodes() throws Exception {
		final Xml theXml = new Xml( "<a><b x=\"1\">\u00e4</b></a>" );
		final String theDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

		// toString pretty-prints with the declaration, a blank line and four-space indents;
		// toFlatString keeps the declaration but adds no whitespace; a node's flat string has no
		// declaration, and an attribute's starts with a space as inside a tag.
		assertEquals( theDeclaration + "\n\n<a>\n    <b x=\"1\">\u00e4</b>\n</a>\n", theXml.toString() );
		assertEquals( theDeclaration + "<a><b x=\"1\">\u00e4</b></a>", theXml.toFlatString() );
		assertEquals( "<b x=\"1\">\u00e4</b>", theXml.selectSingle( "/a/b" ).toFlatXmlString() );
		assertEquals( " x=\"1\"", theXml.selectSingle( "/a/b/@x" ).toFlatXmlString() );
		// Going through bytes, and through a stream re-encoded as ISO-8859-1, must keep the
		// non-ASCII character, so the written declaration has to name the encoding actually used.
		assertEquals( theXml.toFlatString(), new Xml( theXml.toBytes() ).toFlatString() );
		assertEquals( "\u00e4", new Xml( theXml.toInputStream( "ISO-8859-1" ) ).selectText( "/a/b" ) );
		assertTrue( new String( XmlUtils.toBytes( theXml.toDocument(), "ISO-8859-1" ), StandardCharsets.ISO_8859_1 ).contains( "encoding=\"ISO-8859-1\"" ) );
		assertEquals( theDeclaration + "<r/>", XmlUtils.toFlatString( XmlUtils.createDocument( "r" ) ) );
	}

	@Test
	void queriesWithXpath() throws Exception {
		final Xml theXml = new Xml( BOOKS );
		final INode theBook = theXml.selectSingle( "/books/book[2]" );
		final IAttribute theId = (IAttribute) theBook.selectSingle( "@id" );

		assertEquals( 2, theXml.select( "//title" ).size() );
		assertEquals( 7, theXml.getElements().size() );
		// selectText joins the text of all matches with no separator.
		assertEquals( "The HobbitDune", theXml.selectText( "//title" ) );
		assertEquals( "Dune", theBook.selectText( "title" ) );
		assertEquals( Integer.valueOf( 2 ), theId.getValueAsInteger() );
		// A relative XPath is evaluated from the node, parent steps included, and text that is not
		// an integer yields null instead of an exception.
		assertEquals( Integer.valueOf( 1 ), theBook.selectTextAsInteger( "../book[1]/@id" ) );
		assertNull( theBook.selectTextAsInteger( "title" ) );
		assertTrue( theBook.isSelectText( "author", "Frank Herbert" ) );
		assertTrue( theBook.isSelectTextMatch( "author", "Frank.*" ) );
		// The regex must match the whole text, so the bare first name fails.
		assertFalse( theBook.isSelectTextMatch( "author", "Frank" ) );
		// isPath is true when the XPath, run on the document, selects this very node; //book[1]
		// selects the other book.
		assertTrue( theBook.isPath( "//book[@id='2']" ) );
		assertTrue( theId.isPath( "//@id" ) );
		assertFalse( theBook.isPath( "//book[1]" ) );
		assertNull( theXml.selectSingle( "/books/magazine" ) );
	}

	@Test
	void validatesAgainstXsd() throws Exception {
		final Xml theValid = new Xml( BOOKS );
		final Xml theInvalid = new Xml( "<books><book id=\"x\"><title>t</title></book></books>" );

		// isValid and isXsdValid report a failed check as false, while validate throws
		// SAXException for the same document.
		assertTrue( theValid.isValid( new StreamSource( BOOKS_XSD ) ) );
		assertFalse( theInvalid.isValid( new StreamSource( BOOKS_XSD ) ) );
		assertTrue( XmlUtils.isXsdValid( BOOKS, BOOKS_XSD ) );
		assertFalse( XmlUtils.isXsdValid( theInvalid.toDocument(), new StreamSource( BOOKS_XSD ) ) );
		assertThrows( SAXException.class, () -> XmlUtils.validate( theInvalid.toDocument(), new StreamSource( BOOKS_XSD ) ) );
	}

	@Test
	void setTextCreatesMissingElementsUpToTheIndex() throws Exception {
		final Xml theXml = new Xml();
		// Missing elements are created up to the requested index, so b[2] first makes an empty b
		// before the one holding v.
		theXml.setText( "/r/a/b[2]", "v" );
		assertEquals( "<r><a><b/><b>v</b></a></r>", XmlUtils.toFlatString( theXml.toDocument().getRootElement() ) );

		// Existing nodes are reused: a gains an attribute and b[1] is filled in place, so the
		// number and order of b stay the same.
		theXml.setText( "/r/a/@c", "1" );
		theXml.setText( "/r/a/b[1]", "w" );
		assertEquals( "<r><a c=\"1\"><b>w</b><b>v</b></a></r>", XmlUtils.toFlatString( theXml.toDocument().getRootElement() ) );
	}

	@Test
	void setTextRejectsRelativePathAndUndeclaredPrefix() throws Exception {
		final Xml theXml = new Xml( "<a/>" );
		// setText needs an absolute path, and any prefix must be declared in the document;
		// otherwise IllegalArgumentException.
		assertThrows( IllegalArgumentException.class, () -> theXml.setText( "a/b", "v" ) );
		assertThrows( IllegalArgumentException.class, () -> theXml.setText( "/a/p:b", "v" ) );
	}

	@Test
	void handleWalksElementsDepthFirst() throws Exception {
		final Xml theXml = new Xml( "<a x=\"1\"><b/><c y=\"2\"><d/></c></a>" );
		final List<String> theCalls = new ArrayList<>();

		// The handlers are inner classes of Xml, so they are created through the instance. The
		// walk is depth first: start, then attribute only for elements that have attributes, then
		// the children, then end.
		theXml.handle( theXml.new AbstractHandler() {

			@Override
			public void start( final IElement inElement ) {
				theCalls.add( "start " + inElement.getName() );
			}

			@Override
			public void attribute( final IElement inElement ) {
				theCalls.add( "attribute " + inElement.getName() );
			}

			@Override
			public void end( final IElement inElement ) {
				theCalls.add( "end " + inElement.getName() );
			}
		} );

		assertEquals( Arrays.asList( "start a", "attribute a", "start b", "end b", "start c", "attribute c", "start d", "end d", "end c", "end a" ), theCalls );
	}

	@Test
	void elementHandlerCollectsTitlesInDocumentOrder() throws Exception {
		final Xml theXml = new Xml( BOOKS );
		final List<String> theTitles = new ArrayList<>();

		// Overriding only end is enough here, and the titles arrive in document order.
		theXml.handle( theXml.new AbstractElementHandler() {

			@Override
			public void end( final IElement inElement ) {
				if ( inElement.isName( "title" ) ) {
					theTitles.add( inElement.getText() );
				}
			}
		} );

		assertEquals( Arrays.asList( "The Hobbit", "Dune" ), theTitles );
	}

	@Test
	void setCdataReplacesTheOldText() throws Exception {
		final Xml theXml = new Xml();
		theXml.setText( "/a/b", "old" );
		// setCdata replaces the plain text set before rather than adding to it, leaving only the
		// CDATA section.
		theXml.setCdata( "/a/b", "new" );

		assertEquals( "<a><b><![CDATA[new]]></b></a>", XmlUtils.toFlatString( theXml.toDocument().getRootElement() ) );
	}

	@Test
	void stringIsReadAsCharactersWhateverItsDeclaredEncoding() throws Exception {
		// A String is parsed as characters, so the declared ISO-8859-1 does not garble the euro
		// sign, which that charset cannot hold.
		final Xml theXml = new Xml( "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e4\u20ac</a>" );

		assertEquals( "\u00e4\u20ac", theXml.selectText( "/a" ) );
		assertTrue( theXml.toString().contains( "<a>\u00e4\u20ac</a>" ) );
		assertEquals( "<a>\u00e4\u20ac</a>", XmlUtils.toFlatString( theXml.toDocument().getRootElement() ) );
	}

	@Test
	void setTextShowsInLaterQueries() throws Exception {
		final Xml theXml = new Xml( "<a/>" );
		// Each setText must show in the very next query and in the children count.
		assertEquals( 0, theXml.getRootElement().getChildrenCount() );

		theXml.setText( "/a/b", "1" );
		assertEquals( "1", theXml.selectText( "/a/b" ) );
		theXml.setText( "/a/c", "2" );
		assertEquals( "2", theXml.selectText( "/a/c" ) );
		assertEquals( 2, theXml.getRootElement().getChildrenCount() );
	}

	@Test
	void queriedXmlSurvivesSerialization() throws Exception {
		// The query runs before writeObject, so the object written has already been queried, and
		// the copy read back must still answer the same query.
		final Xml theXml = new Xml( BOOKS );
		assertEquals( "Dune", theXml.selectText( "/books/book[2]/title" ) );

		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		try ( ObjectOutputStream theOut = new ObjectOutputStream( theBytes ) ) {
			theOut.writeObject( theXml );
		}
		try ( ObjectInputStream theIn = new ObjectInputStream( new ByteArrayInputStream( theBytes.toByteArray() ) ) ) {
			assertEquals( "Dune", ((Xml) theIn.readObject()).selectText( "/books/book[2]/title" ) );
		}
	}
}
