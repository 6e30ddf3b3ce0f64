/*
 * A native texture object that also exposes its OpenGL texture id.
 */
package com.im360.texture;

import com.im360.IObject;

public interface ITexture extends IObject {
	enum TextureFormat {
		TF_RGBA, TF_RGB, TF_EXT_EOS
	}

	int getGlHandle();
}
