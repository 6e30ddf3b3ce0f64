/*
 * Wraps one native source record behind a long handle and exposes its fields as Java getters and
 * setters, each of which forwards straight to a matching native call. An instance either creates
 * its own native object or adopts an existing handle, and the _myHandle flag decides whether
 * finalize destroys it. When adopting a handle, the constructor also asks the native side for the
 * handles of child packages and videos. It wraps each of those in its own entity object and keeps
 * the wrappers in Java-side vectors. JSON export and import, clearing and the id-based key also go
 * through the native handle.
 */
package com.im360.ws.entities;

import java.util.Vector;

/**
 * Every accessor passes _handle unchanged, so the object is usable only while that native object
 * is alive.
 */
public class SourceEntity implements IEntity {
	/**
	 * Creates a fresh native object and marks it as owned, so finalize will destroy it; jniInit
	 * runs before any accessor can be called.
	 */
	public SourceEntity() {
		_handle = jniCreate();
		_myHandle = true;
		jniInit(_handle);
	}

	/**
	 * Adopts a native object created elsewhere; takeOwnership false leaves destruction to whoever
	 * created it.
	 */
	public SourceEntity(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;
		if (_handle != 0)
			jniInit(_handle);

		// Child handles come back as an array; with an empty array _packages stays null rather
		// than an empty vector, so getPackages can return null.
		long[] pkgHandles = jniGetPackages(_handle);
		if (pkgHandles.length > 0) {
			_packages = new Vector<PackageEntity>();
			for (int i = 0; i < pkgHandles.length; i++) {
				// Each child wrapper is built with ownership set, so the child native object's
				// lifetime follows its Java wrapper rather than this source.
				PackageEntity pe = new PackageEntity(pkgHandles[i], true);
				pe.takeOwnership();
				_packages.add(pe);
			}
		}

		// Videos follow the same rule: no handles leaves _videos null.
		long[] vidHandles = jniGetVideos(_handle);
		if (vidHandles.length > 0) {
			_videos = new Vector<VideoEntity>();
			for (int i = 0; i < vidHandles.length; i++) {
				VideoEntity ve = new VideoEntity(vidHandles[i], true);
				ve.takeOwnership();
				_videos.add(ve);
			}
		}
	}

	/**
	 * Called after adopting a borrowed handle to make this wrapper responsible for destroying it
	 * at finalization.
	 */
	public void takeOwnership() {
		_myHandle = true;
	}

	@Override
	protected void finalize() throws Throwable {
		// Only a non-zero handle that this wrapper owns is destroyed. A zero handle, or one
		// borrowed through the constructor with takeOwnership false, is left to its owner.
		if (_handle != 0 && _myHandle)
			jniDestroy(_handle);

		super.finalize();
	}

	@Override
	public void clear() {
		// Clearing acts on the native fields only; the Java-side package and video vectors are not
		// touched.
		jniClear(_handle);
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	@Override
	public long getKey() {
		// The key is whatever id the native object currently holds, so calling setSourceId changes
		// the key.
		return getSourceId();
	}
	
	/**
	 * Each getter and setter pair below reads or writes one native field through the handle;
	 * nothing is cached on the Java side.
	 */
	public long getSourceId() {
		return jniGetSourceId(_handle);
	}
	public void setSourceId(long id) {
		jniSetSourceId(_handle, id);
	}
	public String getSourceName() {
		return jniGetSourceName(_handle);
	}
	public void setSourceName(String value) {
		jniSetSourceName(_handle, value);
	}
	public String getSourceDescription() {
		return jniGetSourceDescription(_handle);
	}
	public void setSourceDescription(String value) {
		jniSetSourceDescription(_handle, value);
	}
	public String getSourceKeywords() {
		return jniGetSourceKeywords(_handle);
	}
	public void setSourceKeywords(String value) {
		jniSetSourceKeywords(_handle, value);
	}
	public String getSourceAddress() {
		return jniGetSourceAddress(_handle);
	}
	public void setSourceAddress(String value) {
		jniSetSourceAddress(_handle, value);
	}
	public String getSourceCity() {
		return jniGetSourceCity(_handle);
	}
	public void setSourceCity(String value) {
		jniSetSourceCity(_handle, value);
	}
	public String getSourceState() {
		return jniGetSourceState(_handle);
	}
	public void setSourceState(String value) {
		jniSetSourceState(_handle, value);
	}
	public String getSourceZip() {
		return jniGetSourceZip(_handle);
	}
	public void setSourceZip(String value) {
		jniSetSourceZip(_handle, value);
	}
	public String getSourceCountry() {
		return jniGetSourceCountry(_handle);
	}
	public void setSourceCountry(String value) {
		jniSetSourceCountry(_handle, value);
	}
	public double getSourceLatitude() {
		return jniGetSourceLatitude(_handle);
	}
	public void setSourceLatitude(double value) {
		jniSetSourceLatitude(_handle, value);
	}
	public double getSourceLongitude() {
		return jniGetSourceLongitude(_handle);
	}
	public void setSourceLongitude(double value) {
		jniSetSourceLongitude(_handle, value);
	}
	public float getSourceFramesFps() {
		return jniGetSourceFramesFps(_handle);
	}
	public void setSourceFramesFps(float value) {
		jniSetSourceFramesFps(_handle, value);
	}
	public float getSourceCameraOffsetHeading() {
		return jniGetSourceCameraOffsetHeading(_handle);
	}
	public void setSourceCameraOffsetHeading(float value) {
		jniSetSourceCameraOffsetHeading(_handle, value);
	}
	public String getSourceDateAdded() {
		return jniGetSourceDateAdded(_handle);
	}
	public void setSourceDateAdded(String value) {
		jniSetSourceDateAdded(_handle, value);
	}
	public String getSourceDateUpdated() {
		return jniGetSourceDateUpdated(_handle);
	}
	public void setSourceDateUpdated(String value) {
		jniSetSourceDateUpdated(_handle, value);
	}
	public Vector<PackageEntity> getPackages() {
		return _packages;
	}
	/**
	 * Only the Java-side vector is replaced; no native call is made, so the native object's own
	 * children are not changed here.
	 */
	public void setPackages(Vector<PackageEntity> packages) {
		_packages = packages;
	}
	public Vector<VideoEntity> getVideos() {
		return _videos;
	}
	public void setVideos(Vector<VideoEntity> videos) {
		_videos = videos;
	}

	@Override
	public String getJson() {
		// The JSON text is produced entirely by the native side from its current fields.
		return jniGetJson(_handle);
	}
	
	@Override
	public void parseJson(String json) {
		jniParseJson(_handle, json);
	}
	
	/**
	 * Zero means no native object; finalize then skips destruction.
	 */
	private long _handle;
	/**
	 * True when this wrapper must destroy the native object in finalize.
	 */
	private boolean _myHandle;
	/**
	 * Null until the constructor finds at least one package handle or setPackages supplies a
	 * vector.
	 */
	private Vector<PackageEntity> _packages;
	private Vector<VideoEntity> _videos;
		
	private native long jniCreate();
	private native long jniDestroy(long handle);
	private native void jniInit(long handle);
	private native void jniClear(long handle);
	
	private native long jniGetSourceId(long handle);
	private native void jniSetSourceId(long handle, long id);
	private native String jniGetSourceName(long handle);
	private native void jniSetSourceName(long handle, String value);
	private native String jniGetSourceDescription(long handle);
	private native void jniSetSourceDescription(long handle, String value);
	private native String jniGetSourceKeywords(long handle);
	private native void jniSetSourceKeywords(long handle, String value);
	private native String jniGetSourceAddress(long handle);
	private native void jniSetSourceAddress(long handle, String value);
	private native String jniGetSourceCity(long handle);
	private native void jniSetSourceCity(long handle, String value);
	private native String jniGetSourceState(long handle);
	private native void jniSetSourceState(long handle, String value);
	private native String jniGetSourceZip(long handle);
	private native void jniSetSourceZip(long handle, String value);
	private native String jniGetSourceCountry(long handle);
	private native void jniSetSourceCountry(long handle, String value);
	private native double jniGetSourceLatitude(long handle);
	private native void jniSetSourceLatitude(long handle, double value);
	private native double jniGetSourceLongitude(long handle);
	private native void jniSetSourceLongitude(long handle, double value);
	private native float jniGetSourceFramesFps(long handle);
	private native void jniSetSourceFramesFps(long handle, float value);
	private native float jniGetSourceCameraOffsetHeading(long handle);
	private native void jniSetSourceCameraOffsetHeading(long handle,
			float value);
	private native String jniGetSourceDateAdded(long handle);
	private native void jniSetSourceDateAdded(long handle, String value);
	private native String jniGetSourceDateUpdated(long handle);
	private native void jniSetSourceDateUpdated(long handle, String value);

	private native long[] jniGetPackages(long handle);
	private native long[] jniGetVideos(long handle);
	
	private native String jniGetJson(long handle);
	private native void jniParseJson(long handle, String json);
}
