package de.belvono.etit.sse.ginko.model;

import java.util.HashMap;

import de.belvono.etit.sse.ginko.util.Bounds;

public abstract class Element
{
	public final long id;
	protected HashMap attributes;
	protected Bounds extent;
	
	public
	Element(long key, HashMap attr)
	{
		id = key;
		attributes = attr;
	}

	protected void
	expandExtent( Element e )
	{
		// The first child's Bounds is adopted; it is copied before it is widened, so no child's
		// extent changes. extent stays null until the first child.
		if( extent == null ){
			extent = e.getExtent();
		} else {
			extent = new Bounds( extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY() );
			extent.expandToInclude( e.getExtent() );
		}
	}
	
	public Bounds
	getExtent()
	{
		return extent;
	}
	
}
