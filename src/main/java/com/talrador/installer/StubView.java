package com.talrador.installer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrador.downloader.Downloader;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GL view shown only to learn which GPU the device has: once its surface exists, the renderer
 * reads GL_RENDERER and GL_VENDOR and sends the handler a Downloader.GPU_TYPE_QUERY_FINISHED
 * message whose obj is a HashMap with the keys "RENDERER" and "VENDOR".
 */
public class StubView extends GLSurfaceView {
	
	private final StubRenderer renderer;
	
	public StubView(Context context, Handler handler) {
		super(context);
		
		renderer = new StubRenderer(handler);
		setRenderer(renderer);
	}
	
	/**
	 * The renderer, so that a GL10 can be handed to it where no GL surface is ever created.
	 */
	public StubRenderer getRenderer() {
		return renderer;
	}
	
	public static class StubRenderer implements GLSurfaceView.Renderer {
		
		private final Handler handler;
		private boolean gpuInfoSent = false;
		
		public StubRenderer(Handler handler) {
			this.handler = handler;
		}
		
		/**
		 * Reads the GPU strings on the first surface only; a recreated surface sends nothing more.
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			if (gpuInfoSent) {
				return;
			}
			gpuInfoSent = true;
			
			HashMap<String, String> info = new HashMap<String, String>();
			info.put("RENDERER", gl.glGetString(GL10.GL_RENDERER));
			info.put("VENDOR", gl.glGetString(GL10.GL_VENDOR));
			
			Log.d("Installer", "GPU info: " + info);
			
			Message msg = handler.obtainMessage(Downloader.GPU_TYPE_QUERY_FINISHED, info);
			handler.sendMessage(msg);
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) { }
		
		@Override
		public void onDrawFrame(GL10 gl) { }
	}
}
