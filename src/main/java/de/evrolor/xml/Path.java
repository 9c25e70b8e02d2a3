/*
 * Parses a slash-separated path string into IPathPart steps and renders them back as XPath. The
 * first slot always holds a ROOT, ANYS or RELATIVE marker, so the array is never empty.
 */
package de.evrolor.xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * represents a whole implicit path
 */
public class Path {

	static final IPathPart[] EMPTY_IPATHPARTS = new IPathPart[0];

	final String path;
	final IPathPart[] pps;

	public Path(String inPath) {

		if (inPath == null || inPath.trim().isEmpty()) {
			// A blank path is rejected, so every Path holds at least one real part besides the
			// marker.
			throw new IllegalArgumentException("Path must not be blank");
		}

		this.path = inPath;

		// String.split drops trailing empty strings, so "a/b/" yields the same parts as "a/b".
		final String[] theParts = inPath.trim().split("/");

		final List<IPathPart> thePathParts = new ArrayList<>(theParts.length);

		for (int i = 0; i < theParts.length; i++) {
			final IPathPart thePathPart = PathPart.createPathPart(theParts[i]);
			thePathParts.add(thePathPart);
		}

		// Two leading HERE parts become one ANYS marker, a single leading HERE becomes ROOT, and
		// anything else gets a RELATIVE marker in front.
		if (thePathParts.size() >= 2 && thePathParts.get(0).isHere() && thePathParts.get(1).isHere()) {
			thePathParts.remove(0);
			thePathParts.remove(0);
			thePathParts.add(0, IPathPart.ANYS);

		} else if (thePathParts.size() >= 1 && thePathParts.get(0).isHere()) {
			thePathParts.remove(0);
			thePathParts.add(0, IPathPart.ROOT);

		} else {
			thePathParts.add(0, IPathPart.RELATIVE);
		}

		pps = thePathParts.toArray(EMPTY_IPATHPARTS);
	}
	
	public boolean isStartingAtRoot() {
		// True for both ROOT and ANYS starts, since both set isRootNode.
		return pps.length > 0 && pps[0].getType().isRootNode;
	}
	
	public boolean isStartingWithAnys() {
		return pps.length > 0 && pps[0].isAnys();
	}
	
	public boolean isStartingAtAny() {
		return pps.length > 0 && pps[0].isAny();
	}
	
	public int getPathPartsCount() {
		return pps.length;
	}
	
	public IPathPart getPathPart(int inIndex) {
		// Out-of-range indexes give null instead of throwing.
		return inIndex >= 0 && inIndex < pps.length ? pps[ inIndex ] : null;
	}

	public List<IPathPart> getPathParts(){
		return Collections.unmodifiableList( Arrays.asList( pps ) );
	}
	
	public boolean isLastPathPart( IPathPart inPathPart ) {
		// Identity comparison against the last stored part.
		return pps.length > 0 && pps[pps.length-1] == inPathPart;
	}

	public IPathPart.EType getStartType() {
		return pps.length < 1 ? null : pps[0].getType();
	}

	public String toXpath() {

		final StringBuilder sb = new StringBuilder();

		switch ( pps[ 0 ].getType() ) {
			case ROOT:
				sb.append( "/" );
				break;
			case ANYS:
				sb.append( "//" );
				break;
			case RELATIVE:
				sb.append( "" );
				break;
			default:
				sb.append( "X" );
		}
		
		// root or anys are handled above
		for (int i = 1; i < pps.length; i++) {
			// A separator goes before each part from index 2 onward, so [ROOT, a, b] renders as
			// "/" + "a" + "/" + "b" = "/a/b" when those parts render as a and b.
			sb.append( i > 1 && i < pps.length ? "/" : "" ).append( pps[i].toXpath() );
		}

		return sb.toString();
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < pps.length; i++) {
			sb.append( pps[i] ).append( ( i + 1 ) < pps.length ? "/" : "" );
		}

		return sb.toString();
	}

}
