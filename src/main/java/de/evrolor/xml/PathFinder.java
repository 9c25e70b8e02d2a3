/*
 * Resolves a parsed Path against a dom4j tree and, in create mode, builds the missing elements and
 * attributes along the way. The public collect starts at path index 0 from the start element. The
 * private collect turns the current node into a list of candidate next nodes, then recurses on
 * each candidate with the next index, so the search fans out depth first. Nodes that match the
 * last part go into one result list shared by the whole recursion. Namespace prefixes are resolved
 * through a map built once in the constructor.
 */
package de.evrolor.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class PathFinder {
	
	/**
	 * Global switch shared by all instances; when true, each step of the walk is printed to
	 * standard output.
	 */
	public static boolean debugOutput = false;
	
	private final Map<String, Namespace> namespaces;
	private final Path path;
	private final Element element;
	
	public PathFinder( final Document inDocument, final String inPath ) {
		this( inDocument == null ? null : inDocument.getRootElement(), new Path( inPath ) );
	}
	
	public PathFinder( final Element inElement, final String inPath ) {
		this( inElement, new Path( inPath ) );
	}
	
	public PathFinder( final Element inElement, final Path inPath ) {
		super();
		// The prefix map comes from the root reachable from the start element, not from the start
		// element itself.
		this.namespaces = XmlUtils.getNamespacesMap( XmlUtils.getRootElement( inElement ) );
		this.path = inPath;
		this.element = inElement;
	}
	
	private void debug( final Object inText ) {
		if ( debugOutput == true ) {
			System.out.println( inText );
		}
	}
	
	/**
	 * Turns a part's prefix into a qualified name. A prefix with no entry in the map fails with
	 * IllegalArgumentException rather than giving a name in no namespace.
	 */
	private QName getQName( final IPathPart inPathPart ) {
		
		final Namespace theNamespace = namespaces.get( inPathPart.getNamespace() );
		
		if ( theNamespace == null ) {
			throw new IllegalArgumentException( "Undeclared namespace: " + inPathPart.getNamespace() );
		}
		
		return DocumentHelper.createQName( inPathPart.getName(), theNamespace );
	}
	
	/**
	 * With inCreate true, missing nodes on the way are added to the tree, so this call changes the
	 * document. An empty list means nothing matched.
	 */
	public List<Node> collect( final boolean inCreate ) {
		
		debug( ">-COLLECT-> " + path.toXpath() + ", start: " + (element == null ? null : element.getUniquePath()) + "; create=" + inCreate );
		
		final List<IPathPart> pps = path.getPathParts();
		final List<Node> theResultNodes = new ArrayList<Node>();
		collect( pps, 0, theResultNodes, element, inCreate );
		
		return theResultNodes;
	}
	
	/**
	 * Handles one path part against one node. inResultNodes is shared by the whole recursion;
	 * theNextNodes is local and holds the nodes handed to the part at inIndex + 1.
	 */
	private void collect( final List<IPathPart> pps, final int inIndex, final List<Node> inResultNodes, final Node inCurrentNode, final boolean inCreate ) {
		
		final IPathPart thePp = pps.get( inIndex );
		// The last part has no successor, so a null theNextPp marks the end of the path.
		final IPathPart theNextPp = path.isLastPathPart( thePp ) ? null : pps.get( inIndex + 1 );
		final boolean isLastPp = theNextPp == null;
		// When the next part is UP, a matching element hands on its parent instead of its
		// children.
		final boolean isNextUp = isLastPp ? false : IPathPart.EType.UP == theNextPp.getType();
		
		boolean isMatch = false;
		final List<Node> theNextNodes = new LinkedList<Node>();
		debug( "\nCOLLECT " + inIndex + ", " + thePp + "; create: " + inCreate + ", cn: "+(inCurrentNode==null?null:inCurrentNode.getUniquePath()) );
		switch ( thePp.getType() ) {
		
		case ROOT:
			debug( "	> root" );
			
			Element theRoot = XmlUtils.getRootElement( inCurrentNode );
			// On an empty tree in create mode, the root element is built from the name and text of
			// the following part, so a root part must be followed by an element part.
			if ( theRoot == null && inCreate ) {
				theRoot = XmlUtils.createElement( null, getQName( theNextPp ), theNextPp.getText() );
				debug( "	created root: " + theRoot.getUniquePath() );
			}
			
			if ( theRoot != null ) {
				theNextNodes.add( theRoot );
			}
			break;
		case ANYS:
			
			debug( "	> anys" );
			
			// Walks the whole tree breadth first, starting from the tree's root rather than the
			// current node. Each element is listed, then its attributes, and its child elements
			// are queued.
			final List<Element> q = new LinkedList<Element>();
			
			if ( XmlUtils.getRootElement( inCurrentNode ) != null ) {
				q.add( XmlUtils.getRootElement( inCurrentNode ) );
			}
			
			while ( !q.isEmpty() ) {
				
				Element e = q.remove( 0 );
				theNextNodes.add( e );
				theNextNodes.addAll( e.attributes() );
				q.addAll( e.elements() );
			}
			
			debug( "	> move on: "+theNextNodes.size()+"; "+theNextNodes );
			
			break;
		case RELATIVE:
			
			debug( "	> relative" );
			
			// Matches unconditionally and hands on the attributes and child elements of the
			// current element. With no current node in create mode, it starts a detached element
			// named by the next part.
			if ( inCurrentNode instanceof Element ) {
				theNextNodes.addAll( ((Element) inCurrentNode).attributes() );
				theNextNodes.addAll( ((Element) inCurrentNode).elements() );
			} else if ( inCreate && inCurrentNode == null ) {
				
				theNextNodes.add( XmlUtils.createElement( null, getQName( theNextPp ) ) );
			}
			
			isMatch = true;
			break;
		
		case ELEMENT:
			
			debug( "	> element" );
			
			isMatch = (inCurrentNode instanceof Element) && thePp.isMatchingNode( inCurrentNode );
			
			debug( "	match: "+isMatch );
			
			// At the last part a match becomes a result. Otherwise the candidates are the node's
			// attributes and children, or its parent when the next part goes up.
			if ( isMatch && isLastPp ) {
				
				inResultNodes.add( inCurrentNode );
				debug( "	> result: "+inCurrentNode.getUniquePath() );
				
			} else if ( isMatch && !isNextUp ) {
				
				theNextNodes.addAll( collectChildNodes( inCurrentNode ) );
				
			} else if ( isMatch && isNextUp && inCurrentNode.getParent() == null ) {
				
				// Going up from a node that has no parent is an error rather than an empty result.
				throw new IllegalArgumentException( "Path hits a parent of root: " + path.toXpath() );
			
			} else if ( isMatch && isNextUp ) {
				
				theNextNodes.add( inCurrentNode.getParent() );
			}
			
			break;
		
		case ATTRIBUTE:
			debug( "	> attribute" );
			isMatch = (inCurrentNode instanceof Attribute) && thePp.isMatchingNode( inCurrentNode );
			debug( "	match: "+isMatch );
			
			if ( isMatch && isLastPp ) {
				
				debug( "	> tresult: "+inCurrentNode.getUniquePath() );
				inResultNodes.add( inCurrentNode );
				
			} else if ( isMatch ) {
				
				// attributes have no children, so nothing is added here
				inResultNodes.addAll( collectChildNodes( inCurrentNode ) );
			}
			
			break;
		
		default:
			
			throw new UnsupportedOperationException( "Unhandled case - unprogrammed?" );
		}
		
		debug( "	collected nodes: "+theNextNodes.size()+"; "+theNextNodes );
		
		/*
		 * in create mode add the missing next node
		 */
		if ( isMatch && inCreate && theNextPp != null && inCurrentNode instanceof Element ) {
			
			final Element theCurrentElement = ((Element) inCurrentNode);
			
			switch ( theNextPp.getType() ) {
			case ELEMENT:
				
				final QName theTargetQName = getQName( theNextPp );
				// An unindexed part means the first child with that name.
				final int theTargetIndex = !theNextPp.isIndexed() ? 1 :theNextPp.getIndex().intValue() ;
				
				Element theChildElement = XmlUtils.getChildByIndex( theCurrentElement, theTargetQName, theTargetIndex );
				
				if ( theChildElement == null ) {
					
					// create the missing elements up to the target index
					final int theAmountExistingChildren = XmlUtils.getChildCount( theCurrentElement, theTargetQName );
					// Example: target index 3 with one existing child of that name creates 2
					// children, and the last created one sits at index 3.
					final int theAmountToCreate = theTargetIndex - theAmountExistingChildren;
					final List<Element> theCreatedChildren = XmlUtils.createElements( theCurrentElement, theTargetQName, theNextPp.getText(),  theAmountToCreate );
					
					theChildElement = theCreatedChildren.get( theCreatedChildren.size()-1 );
					debug( "	> created ELM ("+theAmountToCreate+" -> "+theCreatedChildren.size()+") "+theChildElement.getUniquePath() );
					
					theNextNodes.add( theChildElement );
					
				} else if ( !theNextNodes.contains( theChildElement ) ) {
					theNextNodes.add( theChildElement );
					
				}
				
				break;
			case ATTRIBUTE:
				
				Attribute theAttribute = XmlUtils.getAttribute( theCurrentElement, getQName( theNextPp ) );
				
				// An existing attribute is not added here; the ordinary pass already lists it
				// among the element's attributes.
				if ( theAttribute == null ) {
					
					theAttribute = XmlUtils.createAttribute( theCurrentElement, getQName( theNextPp ), theNextPp.getText() );
					
					debug( "	> created ATT: "+theAttribute.getUniquePath() );
					
					theNextNodes.add( theAttribute );
				}
				
				break;
			default:
				break;
			}
			
		}
		
		// An empty candidate list ends this branch of the walk without a result.
		if ( theNextNodes.isEmpty() ) {
			
			debug( "	> skip" );
			
		} else {
			
			debug( "	> move on: "+theNextNodes.size() );
			for (Node node : theNextNodes) {
				debug( "		"+node.getUniquePath());
			}
			
			
			// Each candidate is tried against the next part; candidates that do not fit it yield
			// nothing.
			for ( final Node node : theNextNodes ) {
				collect(pps, inIndex +1 , inResultNodes , node , inCreate );
			}
		}
		
	}
	
	/**
	 * Lists an element's attributes before its child elements; any other node type gives an empty
	 * list.
	 */
	private Collection<Node> collectChildNodes( final Node inCurrentNode ) {
		
		final List<Node> theResultNodes = new LinkedList<Node>();
		if ( inCurrentNode instanceof Element ) {
			theResultNodes.addAll( ((Element) inCurrentNode).attributes() );
			theResultNodes.addAll( ((Element) inCurrentNode).elements() );
		}
		
		return theResultNodes;
	}
	
}
