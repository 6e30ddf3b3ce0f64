/*
 * Gives read access to one native package entity, either created empty on the native side and
 * owned by this wrapper, or wrapped from an existing handle with the ownership the caller chooses.
 * Every getter asks the native side on each call and caches nothing in Java.
 */
package com.im360.ws.entities;

/** A native package entity of the im360 web service. */
public class PackageEntity extends BaseEntity {
	/** A new, empty native entity that this wrapper owns. */
	public PackageEntity() {
		// jniCreate runs before the base constructor, so jniInit receives the new handle. A zero
		// handle skips jniInit and is never destroyed.
		this(jniCreate(), true);
	}

	public PackageEntity(long handle, boolean takeOwnership) {
		super(handle, takeOwnership);
	}

	@Override
	public long getKey() {
		return getPackageId();
	}

	public long getPackageId() {
		return jniGetPackageId(_handle);
	}

	public String getPackageName() {
		return jniGetPackageName(_handle);
	}

	public String getPackageDateUpdated() {
		return jniGetPackageDateUpdated(_handle);
	}

	public String getPackageUrl() {
		return jniGetPackageUrl(_handle);
	}

	public String getPackageFile() {
		return jniGetPackageFile(_handle);
	}

	public String getPackageThumbUrl() {
		return jniGetPackageThumbUrl(_handle);
	}

	private static native long jniCreate();

	private native long jniGetPackageId(long handle);

	private native String jniGetPackageName(long handle);

	private native String jniGetPackageDateUpdated(long handle);

	private native String jniGetPackageUrl(long handle);

	private native String jniGetPackageFile(long handle);

	private native String jniGetPackageThumbUrl(long handle);
}
