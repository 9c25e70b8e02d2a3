/*
 * Gives a dom4j Document a path-based API for reading and writing. Reads go through a lazily built
 * IElement wrapper of the root. setText instead walks the raw document with PathFinder in create
 * mode, writes the text and drops the wrapper. Both getRootElement and setText lock on the
 * instance. handle runs callbacks over the wrapper tree.
 */
package de.evrolor.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Wraps a dom4j Document. The IElement wrapper for its root is built on first use and then kept
 * until setText changes the document.
 */
public class Xml implements Serializable {
	
	public static final String[] EMPTY_STRINGS = new String[0];
	
	/**
	 * Callback base for handle; both methods do nothing by default, so subclasses override only
	 * what they need. Being inner classes, subclasses need an enclosing Xml instance.
	 */
	public abstract class AbstractElementHandler {
		
		public void start( final IElement inElement ) {
			
		}
		
		public void end( final IElement inElement ) {
			
		}
	}
	
	public abstract class AbstractHandler extends AbstractElementHandler {
		
		/**
		 * Called once for each element with at least one attribute, after start and before the
		 * children.
		 */
		public void attribute( final IElement inElement ) {
			
		}
	}
	
	private static final long serialVersionUID = -7898230959050141317L;
	
	private Document document;
	/**
	 * Transient: after deserialization it is null and is rebuilt from the document on first use.
	 */
	private transient XmlElement rootElement = null;
	
	public Xml() {
		this( (Document) null );
	}
	
	public Xml( final File inFile ) throws IOException, DocumentException {
		this( inFile.toURI().toURL() );
	}
	
	public Xml( final URL inUrl ) throws IOException, DocumentException {
		this( XmlUtils.toDocument( inUrl ) );
	}
	
	public Xml( final Document inDocument ) {
		// Every constructor ends here, so document is never null after construction; a null
		// argument becomes an empty document.
		this.document = inDocument == null ? DocumentHelper.createDocument() : inDocument;
	}
	
	public Xml( final String inString ) throws DocumentException {
		// Null or blank text gives an empty document instead of a parse error.
		this( inString == null || inString.trim().isEmpty() ? null : XmlUtils.toDocument( inString ) );
	}
	
	public Xml( final InputStream is ) throws DocumentException {
		this( XmlUtils.toDocument( is ) );
	}
	
	public Xml( final byte[] inData ) throws DocumentException {
		this( new ByteArrayInputStream( inData ) );
	}
	
	public static Xml create( final InputStream inputStream ) throws DocumentException {
		return new Xml( XmlUtils.toDocument( inputStream ) );
	}
	
	/**
	 * Unlike the String constructor, this passes the text straight to parsing, blank text
	 * included.
	 */
	public static Xml create( final String inXml ) throws DocumentException {
		return new Xml( XmlUtils.toDocument( inXml ) );
	}
	
	public static Xml createByFile( final String inFile ) throws IOException, DocumentException {
		return createByFile( new File( inFile ) );
	}
	
	public static Xml createByFile( final File inFile ) throws IOException, DocumentException {
		
		return new Xml( inFile );
	}
	
	public InputStream toInputStream() throws IOException {
		return toInputStream( null );
	}
	
	public InputStream toInputStream( final String inCharset ) throws IOException {
		return XmlUtils.toInputStream( document, inCharset );
	}
	
	public Source toSource() throws IOException {
		// Validation reads a serialized copy of the document, not the live tree.
		return new StreamSource( toInputStream() );
	}
	
	public Document toDocument() {
		return this.document;
	}
	
	public boolean isRootElementExisting() {
		return getRootElement() != null;
	}
	
	public void validate( final Source inXsdSource, final ErrorHandler inErrorHandler ) throws SAXException, IOException {
		XmlUtils.validate( toSource(), inXsdSource, inErrorHandler );
	}
	
	public boolean isValid( final Source inXsdSource ) throws SAXException, IOException {
		final XmlUtils.XmlValidationErrorHandler theErrorHandler = new XmlUtils.XmlValidationErrorHandler();
		validate( inXsdSource, theErrorHandler );
		// False when the handler recorded at least one error.
		return !theErrorHandler.isErrors();
	}
	
	public byte[] toBytes() throws IOException {
		return XmlUtils.toBytes( document, null );
	}
	
	public String toFlatString() {
		try {
			return XmlUtils.toFlatString( document );
		} catch ( Exception e ) {
			// Checked failures are wrapped in RuntimeException.
			throw new RuntimeException( e );
		}
	}
	
	public IElement getRootElement() {
		
		synchronized ( this ) {
			
			if ( this.rootElement == null && document != null ) {
				
				final Element theRootElement = document == null ? null : document.getRootElement();
				
				// The root wrapper has no parent. A document without a root gives null, and the
				// check is repeated on the next call.
				this.rootElement = theRootElement == null ? null : new XmlElement( null, theRootElement );
			}
			
			return this.rootElement;
		}
	}
	
	public List<IElement> getElements() {
		
		final List<?> theNodes = select( null );
		
		// The cast is not checked per entry; it only relabels the list that select returns.
		return (List<IElement>) theNodes;
	}
	
	public INode selectSingle( final String inPath ) {
		final IElement theRoot = getRootElement();
		return theRoot == null ? null : theRoot.selectSingle( inPath );
	}
	
	public List<INode> select( final String inPath ) {
		final IElement theRoot = getRootElement();
		// A document without a root gives an empty list rather than null.
		return theRoot == null ? new ArrayList<INode>( 0 ) : theRoot.select( inPath );
	}
	
	public String selectText( final String inPath ) {
		final IElement theRoot = getRootElement();
		return theRoot == null ? null : theRoot.selectText( inPath );
	}
	
	public void setText( final String inPath, final String inText ) {
		setText( inPath, inText, false );
	}
	
	public void setCdata( final String inPath, final String inText ) {
		setText( inPath, inText, true );
	}
	
	public void setText( final String inPath, final String inText, final boolean inCdata ) {
		
		synchronized ( this ) {
			
			final Path thePath = new Path( inPath );
			// Only paths anchored at the root are accepted, since create mode builds from the root
			// downward.
			if ( !thePath.isStartingAtRoot() ) {
				throw new IllegalArgumentException( "Path must start at root" );
			}
			
			// On an empty document this passes a null start element, and PathFinder creates a
			// detached root that is attached below.
			final PathFinder thePathFinder = new PathFinder( document.getRootElement(), inPath );
			final List<Node> theNodes = thePathFinder.collect( true );
			if ( document.getRootElement() == null && !theNodes.isEmpty() ) {
				// The new root is taken from the first result node and becomes the document root.
				document.setRootElement( XmlUtils.getRootElement( theNodes.get( 0 ) ) );
			}
			
			for ( final Node node : theNodes ) {
				
				// CDATA replaces the existing text just as plain text does. With null text, the nodes
				// are still created but left unchanged.
				if ( node instanceof Element && inText != null && inCdata ) {
					XmlUtils.setText( node, inText, true );
					
				} else if ( node instanceof Element && inText != null && !inCdata ) {
					node.setText( inText );
					
				} else if ( node instanceof Attribute && inText != null ) {
					node.setText( inText );
				}
			}
			
			// The wrappers no longer match the changed document; the next call builds them anew.
			this.rootElement = null;
		}
	}
	
	public void handle( final AbstractElementHandler inAbstractElementHandler ) {
		
		final Element theRootElement = document == null ? null : document.getRootElement();
		
		// No callbacks run when the document has no root or the handler is null.
		if ( theRootElement != null && inAbstractElementHandler != null ) {
			
			handle( getRootElement(), inAbstractElementHandler );
		}
		
	}
	
	private void handle( final IElement inElement, final AbstractElementHandler inAbstractElementHandler ) {
		
		// Depth first in document order: start, then attribute for an AbstractHandler, then the
		// children, then end.
		inAbstractElementHandler.start( inElement );
		
		if ( inAbstractElementHandler instanceof AbstractHandler && inElement.getAttributeCount() > 0 ) {
			((AbstractHandler) inAbstractElementHandler).attribute( inElement );
		}
		
		for ( final IElement aChild : inElement.getChildren() ) {
			handle( aChild, inAbstractElementHandler );
		}
		
		inAbstractElementHandler.end( inElement );
	}
	
	@Override
	public String toString() {
		try {
			return document == null ? null : XmlUtils.toString( document );
		} catch ( IOException e ) {
			// An IO failure gives a text naming the error instead of an exception.
			return "null (" + e.toString() + ")";
		}
	}
	
}
