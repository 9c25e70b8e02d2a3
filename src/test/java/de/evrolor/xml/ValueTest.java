/*
 * Checks reading text and attribute values, converting them to typed values, and testing values by
 * equality or regex, including how the name arguments of these checks treat a namespaced
 * attribute.
 */
package de.evrolor.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class ValueTest {

	@Test
	void readsAndConvertsValues() throws Exception {
		final Xml theXml = new Xml( "<a n=\"42\" d=\"2026-12-17\"><b> x <![CDATA[ y ]]><c/>z</b><e> </e><f>TRUE</f><g>1.5</g><h> q </h></a>" );
		final IElement theRoot = theXml.getRootElement();
		final IElement theB = (IElement) theXml.selectSingle( "/a/b" );

		// getTexts returns each text and CDATA piece unchanged, getAllText joins them with the
		// separator, and getText joins them and trims the whole, so ' x ', ' y ' and 'z' become 'x
		// y z'.
		assertArrayEquals( new String[] { " x ", " y ", "z" }, theB.getTexts() );
		assertEquals( " x | y |z", theB.getAllText( "|" ) );
		assertEquals( "x  y z", theB.getText() );
		// An element without text, here c, has a null value, and a whitespace-only element returns
		// the given default.
		assertNull( theRoot.getChildren().get( 0 ).getChildren().get( 0 ).getValue() );
		assertEquals( "none", theXml.selectSingle( "/a/e" ).getValue( "none" ) );
		assertEquals( Boolean.TRUE, theXml.selectSingle( "/a/f" ).getValueAsBoolean() );
		assertEquals( Double.valueOf( 1.5 ), theXml.selectSingle( "/a/g" ).getValueAsDouble() );
		assertEquals( new BigDecimal( "1.5" ), theXml.selectSingle( "/a/g" ).getValueAsBigDecimal() );
		// 1.5 is not an integer, so the conversion yields null rather than rounding or throwing.
		assertNull( theXml.selectSingle( "/a/g" ).getValueAsInteger() );
		// Character conversion trims first, so ' q ' gives q.
		assertEquals( Character.valueOf( 'q' ), theXml.selectSingle( "/a/h" ).getValueAsCharacter() );
		assertEquals( Long.valueOf( 42 ), theRoot.getAttribute( "n" ).getValueAsLong() );
		assertEquals( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2026-12-17" ), theRoot.getAttribute( "d" ).getValueAsDate( "yyyy-MM-dd" ) );
		assertTrue( theRoot.isAttributeValue( "n", "42" ) );
		// A regex must match the whole value, so 4 alone fails against 42.
		assertTrue( theRoot.isAttributeValueRegex( "n", "4\\d" ) );
		assertFalse( theRoot.isAttributeValueRegex( "n", "4" ) );
		assertTrue( theB.isValueRegex( "x.*z" ) );
		assertTrue( theB.isValue( "x  y z" ) );
	}

	@Test
	void attributeValueChecksMeanTheUnprefixedAttribute() throws Exception {
		final IAttribute theK = (IAttribute) new Xml( "<a xmlns:p=\"urn:p\" p:k=\"z\"/>" ).selectSingle( "/a/@p:k" );

		// The two-argument form means an unprefixed attribute k and so misses p:k; the prefix has
		// to be passed as its own argument.
		assertFalse( theK.isValue( "k", "z" ) );
		assertFalse( theK.isValueRegex( "k", "z" ) );
		assertTrue( theK.isValue( "p", "k", "z" ) );
		assertTrue( theK.isValueRegex( "p", "k", "[a-z]" ) );
		assertFalse( theK.isValueRegex( "p", "k", "y" ) );
	}
}
