/*
 * Base for scenes backed by a native handle, stored by init together with a Camera built from the
 * native scene's camera handle. Each native call first checks the handle and does nothing or
 * returns false when it is zero. release destroys an owned handle and zeroes it, so later calls
 * become no-ops. Subclasses supply update and call init from their constructors.
 */
package com.im360.scene;

import com.im360.IObject;

import javax.microedition.khronos.opengles.GL10;

public class Scene
  implements IObject
{
  private long _handle = 0L;
  private Camera _camera;
  private boolean _myHandle;

  protected Scene()
  {
  }

  public Scene(long handle, boolean myHandle)
  {
    init(handle, myHandle);
  }

  protected void init(long handle, boolean myHandle)
  {
    this._handle = handle;
    this._myHandle = myHandle;
    if (this._handle != 0L)
      this._camera = new Camera(jniGetCamera(this._handle), true);
  }

  public long getNativeHandle()
  {
    return this._handle;
  }

  public void takeOwnership()
  {
    this._myHandle = true;
  }

  protected void finalize() throws Throwable {
    release();

    super.finalize();
  }

  public void release() {
    if ((this._handle != 0L) && (this._myHandle)) {
      jniDestroy(this._handle);
    }
    // Zeroed whether owned or not, so a second release or finalize never destroys it again.
    this._handle = 0L;
  }

  public Camera getCamera() {
    return this._camera; }

  public void setCamera(Camera camera) {
    // The camera is kept on the Java side even when there is no native scene to receive it.
    this._camera = camera;
    if (this._handle != 0L)
      jniSetCamera(this._handle, camera.getNativeHandle());
  }

  public Node getRoot()
  {
    return null;
  }

  public void setIsActive(boolean active) {
    if (this._handle != 0L)
      jniSetIsActive(this._handle, active);
  }

  public boolean getIsActive() {
    return this._handle == 0L ? false : jniGetIsActive(this._handle);
  }

  public void update(GL10 gl10)
  {
  }

  public boolean fromFile(String filePath)
  {
    return this._handle == 0L ? false : jniFromFile(this._handle, filePath);
  }

  private native void jniDestroy(long handle);

  private native long jniGetCamera(long handle);

  private native void jniSetCamera(long handle, long cameraHandle);

  private native void jniSetIsActive(long handle, boolean active);

  private native boolean jniGetIsActive(long handle);

  private native boolean jniFromFile(long handle, String filePath);
}
