/*
 * Wraps a native node handle as a Transform. init stores the handle and ownership flag and runs
 * native init for a non-zero handle. finalize destroys the handle only if it is owned;
 * takeOwnership makes a wrapped handle owned.
 */
package com.im360.scene;

import com.im360.IObject;
import com.im360.math.Transform;

public class Node extends Transform
  implements IObject
{
  private long _handle;
  private boolean _myHandle;

  public Node()
  {
    init(jniCreate(), true);
  }

  Node(long handle, boolean myHandle)
  {
    init(handle, myHandle);
  }

  /**
   * A zero handle is stored but not passed to jniInit.
   */
  protected void init(long handle, boolean myHandle)
  {
    this._handle = handle;
    this._myHandle = myHandle;
    if (this._handle != 0L)
      jniInit(this._handle);
  }

  public long getNativeHandle()
  {
    return this._handle;
  }

  public void takeOwnership()
  {
    this._myHandle = true;
  }

  protected void finalize() throws Throwable
  {
    // Only non-zero, owned handles are destroyed. A zero handle was never created.
    if ((this._handle != 0L) && (this._myHandle)) {
      jniDestroy(this._handle);
    }
    super.finalize();
  }

  private native long jniCreate();

  private native long jniDestroy(long handle);

  private native void jniInit(long handle);

  private native long jniGetTransform(long handle);
}
