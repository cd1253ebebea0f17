package nz.co.sydedex.mymeter.beans;

/**
 * Holds a named location with coordinates and an address. Equality and hash code depend on the
 * name alone, so two entries with the same name but different coordinates compare equal.
 */
public final class NZPost {

	private String name;
	private float lat;
	private float lng;
	private String address;

	public final String getName() {
		return this.name;
	}

	public final float getLat() {
		return this.lat;
	}

	public final float getLng() {
		return this.lng;
	}

	public final String getAddress() {
		return this.address;
	}

	@Override
	public final boolean equals(final Object o) {
		boolean retVal;
		if (this == o) retVal = true;
		else if (o == null || getClass() != o.getClass()) retVal = false;
		else {
			final NZPost nzPost = (NZPost) o;
			retVal = name != null ? name.equals(nzPost.name) : nzPost.name == null;
		}
		return retVal;
	}

	@Override
	public final int hashCode() {
		// Matches equals: a null name hashes to 0, the same as any other null-named entry.
		return name != null ? name.hashCode() : 0;
	}
}
