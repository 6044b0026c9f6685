package de.belvono.etit.sse.ginko.util;

/**
 * A class that represents a bounding rectangle
 *
 */
public class Bounds {
	/**
	 * Fields are declared Y first, but the constructor takes minX, maxX, minY, maxY in that order.
	 */
	private double minY, maxY, minX, maxX;

	
	/**
	 * Constructs bounds with the given values
	 * @param minX
	 * @param maxX
	 * @param minY
	 * @param maxY
	 */
	public Bounds(double minX, double maxX, double minY, double maxY) {
		this.minY = minY;
		this.maxY = maxY;
		this.minX = minX;
		this.maxX = maxX;
	}
	
	/**
	 * 
	 * @return Minimum latitude
	 */
	public double getMinY() {
		return minY;
	}

	/**
	 * Expands this to include b
	 * @param b The object to expand to include
	 */
	public void expandToInclude(Bounds b){
		// Each edge is widened independently, so this becomes the union rectangle. Bounds already
		// inside leave it unchanged. Only this instance is modified; b is only read.
		minX = b.getMinX() < this.minX ? b.getMinX() : this.minX;
		maxX = b.getMaxX() > this.maxX ? b.getMaxX() : this.maxX;
		
		minY = b.getMinY() < this.minY ? b.getMinY() : this.minY;
		maxY = b.getMaxY() > this.maxY ? b.getMaxY() : this.maxY;
	}
	
	/**
	 * 
	 * @return Maximum latitude
	 */
	public double getMaxY() {
		return maxY;
	}

	/**
	 * 
	 * @return Minimum longitude
	 */
	public double getMinX() {
		return minX;
	}

	/**
	 * 
	 * @return Maximum longitude
	 */
	public double getMaxX() {
		return maxX;
	}

	/**
	 * Fields are compared by bit pattern, not ==, so NaN equals NaN and 0.0 differs from -0.0.
	 * This matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Bounds other = (Bounds) obj;
		if (Double.doubleToLongBits(maxY) != Double.doubleToLongBits(other.maxY))
			return false;
		if (Double.doubleToLongBits(minY) != Double.doubleToLongBits(other.minY))
			return false;
		if (Double.doubleToLongBits(maxX) != Double.doubleToLongBits(other.maxX))
			return false;
		if (Double.doubleToLongBits(minX) != Double.doubleToLongBits(other.minX))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields in the same bit form as equals, so equal bounds get equal
		// hashes.
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(maxY);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minY);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(maxX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minX);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
}
