import de.evrolor.xml.INode;
import de.evrolor.xml.Xml;

/**
 * Loads the XML file named by the first argument and prints each node that the XPath in the second
 * argument selects, with its indexed path and value. When a path and a text follow, it sets that
 * text through Xml.setText and prints the document.
 */
public class Example {

	public static void main( final String[] inArgs ) throws Exception {

		final Xml theXml = Xml.createByFile( inArgs[0] );

		for ( final INode aNode : theXml.select( inArgs[1] ) ) {
			System.out.println( aNode.getIndexedPath() + " = " + aNode.getValue() );
		}

		if ( inArgs.length > 3 ) {
			theXml.setText( inArgs[2], inArgs[3] );
			System.out.println( theXml );
		}
	}
}
