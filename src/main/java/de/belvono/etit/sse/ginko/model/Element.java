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
		// The first child's Bounds is adopted, not copied, so it is shared; extent stays null
		// until then.
		if( extent == null ){
			extent = e.getExtent();
		} else {
			extent.expandToInclude( e.getExtent() );
		}
	}
	
	public Bounds
	getExtent()
	{
		return extent;
	}
	
}
