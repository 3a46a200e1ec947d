/*
 * Reads the GL maximum texture size when a surface is created and hands it to ViewUtilities. The
 * other callbacks only log or do nothing.
 */
package com.welletro.pocketcloudfree.helper;

import android.opengl.GLSurfaceView;

import com.welletro.pocketcloudfree.SplashActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SplashRenderer implements GLSurfaceView.Renderer {
	public SplashRenderer(SplashActivity mActivity) {
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		LogWrapper.i("SplashRenderer onSurfaceChanged w=" + w + " h=" + h);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		LogWrapper.i("SplashRenderer onSurfaceCreated ");
		// A one-element array, because glGetIntegerv writes its result into an array at the given
		// offset.
		int[] maxSize = new int[1];
	    gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE,  maxSize, 0);
	    LogWrapper.i("Max texture size = " + maxSize[0]);
		ViewUtilities.setMaxTextureSize(maxSize[0]);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
