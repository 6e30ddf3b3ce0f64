/*
 * Gives Java access to one native catalog, made on the first call to instance() and reached
 * through its handle for every count, lookup, install and delete. Entities cross into native code
 * as handles: ChannelEntity, PackageEntity and VideoEntity arguments pass their getNativeHandle(),
 * and the channels and packages read back are wrapped in new entities that own the returned
 * handle. Listeners are registered by their native handle, so removeEventListener must be given
 * the same EventListener that was added. Install results come back as ints and are turned into a
 * ResultCode by ordinal.
 */
package com.im360.catalog;

import com.im360.event.EventListener;
import com.im360.ws.entities.ChannelEntity;
import com.im360.ws.entities.PackageEntity;
import com.im360.ws.entities.VideoEntity;

/**
 * The catalog of installed channels, packages and videos, kept on the native side. It tells its
 * listeners of installs with CatalogEvents.
 */
public class Catalog {
	/**
	 * The native install results are matched to these constants by ordinal, with SUCCESS as 0, so
	 * reordering or inserting a constant changes what every install result means.
	 */
	public enum ResultCode {
		SUCCESS, ERROR_FAILED, ERROR_PACKAGE_NOT_FOUND, ERROR_INVALID_PACKAGE, ERROR_INVALID_ENTITY, ERROR_SOURCE_NOT_FOUND
	}

	private static Catalog _instance;
	private long _handle;

	private Catalog() {
		// The native catalog is created only here, so every later call works on this one handle.
		_handle = jniCreate();
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two native catalogs.
	 */
	public synchronized static Catalog instance() {
		if (_instance == null) {
			_instance = new Catalog();
		}
		return _instance;
	}

	public void addEventListener(EventListener listener) {
		jniAddEventListener(_handle, listener.getNativeHandle());
	}

	public void removeEventListener(EventListener listener) {
		jniRemoveEventListener(_handle, listener.getNativeHandle());
	}

	public long getInstalledPackageCount() {
		return jniGetInstalledPackageCount(_handle);
	}

	public long getInstalledVideoCount() {
		return jniGetInstalledVideoCount(_handle);
	}

	/**
	 * The kept channel (0: the root of what is installed) with its child channels and its installed
	 * packages and videos; null when it was not kept.
	 */
	public ChannelEntity getChannel(long channelId, int withChannels, int withPackages, int withVideos) {
		// A handle of 0 means no channel came back. Any other handle is owned by the new entity,
		// because takeOwnership is true.
		long h = jniGetChannel(_handle, channelId, withChannels, withPackages, withVideos);
		return h == 0 ? null : new ChannelEntity(h, true);
	}

	public PackageEntity getPackage(long packageId) {
		long h = jniGetPackage(_handle, packageId);
		return h == 0 ? null : new PackageEntity(h, true);
	}

	public boolean isVideoInstalled(long videoId) {
		return jniIsVideoInstalled(_handle, videoId);
	}

	public void installChannel(ChannelEntity channel) {
		jniInstallChannel(_handle, channel.getNativeHandle());
	}

	public ResultCode installPackage(String file, PackageEntity entity) {
		// The native int is used as an index into values(): 0 gives SUCCESS and 2 gives
		// ERROR_PACKAGE_NOT_FOUND. An int outside 0..5 throws ArrayIndexOutOfBoundsException
		// instead of returning a code.
		return ResultCode.values()[jniInstallPackage(_handle, file, entity.getNativeHandle())];
	}

	public ResultCode installVideo(String file, VideoEntity entity) {
		return ResultCode.values()[jniInstallVideo(_handle, file, entity.getNativeHandle())];
	}

	public void deletePackage(long packageId) {
		jniDeletePackage(_handle, packageId);
	}

	public void deleteVideo(long videoId) {
		jniDeleteVideo(_handle, videoId);
	}

	public void deletePackagesInChannel(ChannelEntity channel) {
		jniDeletePackagesInChannel(_handle, channel.getNativeHandle());
	}

	public void deleteVideosInChannel(ChannelEntity channel) {
		jniDeleteVideosInChannel(_handle, channel.getNativeHandle());
	}

	private native long jniCreate();

	private native void jniAddEventListener(long handle, long listenerHandle);
	private native void jniRemoveEventListener(long handle, long listenerHandle);

	private native long jniGetInstalledPackageCount(long handle);

	private native long jniGetInstalledVideoCount(long handle);

	private native long jniGetChannel(long handle, long channelId, int withChannels, int withPackages, int withVideos);

	private native long jniGetPackage(long handle, long packageId);

	private native boolean jniIsVideoInstalled(long handle, long videoId);

	private native void jniInstallChannel(long handle, long channelHandle);

	private native int jniInstallPackage(long handle, String file, long packageHandle);

	private native int jniInstallVideo(long handle, String file, long videoHandle);

	private native void jniDeletePackage(long handle, long packageId);

	private native void jniDeleteVideo(long handle, long videoId);

	private native void jniDeletePackagesInChannel(long handle, long channelHandle);

	private native void jniDeleteVideosInChannel(long handle, long channelHandle);
}
