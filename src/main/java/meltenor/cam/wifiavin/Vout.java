/*
 * Runs on the GL thread, driven by its callbacks. onSurfaceCreated sets fixed GL state and flags
 * the texture for rebuilding. onSurfaceChanged records the surface size, sets a projection in
 * surface pixels and refits the quad. onDrawFrame then rebuilds the texture and the quad when
 * flagged, uploads the current frame and draws it. The public fields are shared with the code that
 * delivers frames and handles gestures: image, the frame size, dispmode, the zoom and pan values
 * and chgdispmode are written there and read here on the next frame.
 */
package meltenor.cam.wifiavin;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of one video view: draws the latest little-endian RGB565 frame as a texture (OpenGL ES 1).
 * dispmode 0 fits the frame to the surface keeping its aspect (bestRatio), 1 stretches it over the
 * whole surface, 2 shows it at its own size; 3 is the pinch zoom at zoomedscale * zoomscale.
 * Once IsPan, the frame is moved by the pan offsets, in surface pixels.
 */
public class Vout implements GLSurfaceView.Renderer {
	/**
	 * Two bytes per pixel, rows from the top. onDrawFrame reads the reference once per frame, so
	 * swapping in a new array mid-draw only takes effect on the next frame.
	 */
	public byte[] image;
	public volatile int frameWidth;
	public volatile int frameHeight;
	/**
	 * Set when the GL context is new, so the next drawn frame builds a texture in it.
	 */
	public boolean mustInit = false;
	public boolean hasReceivedFrame = false;
	public boolean hasSnapshot = false;
	/**
	 * A request for the next drawn frame to recompute the quad; onDrawFrame clears it after
	 * acting, and sets it itself after each texture rebuild.
	 */
	public boolean chgdispmode = false;
	public int dispmode = 0;
	public int surfaceWidth;
	public int surfaceHeight;
	/**
	 * Recomputed by every setGeometry that has sizes; e.g. a 1000x400 surface and a 640x240 frame
	 * give min(1.5625, 1.667) = 1.5625.
	 */
	public float bestRatio = 1.0f;
	public float zoomscale = 1.0f;
	public float zoomedscale = 1.0f;
	public boolean IsPan = false;
	public float lastxoff;
	public float lastyoff;
	public float mxoffset;
	public float myoffset;

	/**
	 * Name 0 means no texture exists yet; onDrawFrame rebuilds when it sees it.
	 */
	private int[] mTexture = new int[1];
	/**
	 * Power-of-two size of the allocated texture; the frame fills only its lower-left corner in
	 * texture space.
	 */
	private int mTexWidth;
	private int mTexHeight;
	private FloatBuffer mVertices = newFloatBuffer();
	private FloatBuffer mTexCoords = newFloatBuffer();

	public Vout(Context context) {
	}

	private static FloatBuffer newFloatBuffer() {
		// Room for four 2D vertices, 8 floats of 4 bytes, in a direct buffer of native order as GL
		// reads it.
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Smallest power of two not below n, e.g. 640 -> 1024 and 240 -> 256; n of 1 or less gives 1.
	 */
	private static int powerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Texture names of an earlier context do not live on in a new one, so the name is dropped
		// rather than deleted.
		mTexture[0] = 0;
		mustInit = true;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Origin at the lower-left corner, y growing upward, one unit per surface pixel.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// Does nothing until a frame size is known; the first drawn frame refits through
		// chgdispmode.
		setGeometry();
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		byte[] frame = image;
		// Until a usable frame exists, the surface is only cleared to black.
		if (!hasReceivedFrame || frame == null || frameWidth <= 0 || frameHeight <= 0) {
			return;
		}
		// The texture size follows the frame size at the time it is built, so a rebuild also
		// forces a new quad.
		if (mustInit || mTexture[0] == 0) {
			mustInit = false;
			initTexture(gl);
			chgdispmode = true;
		}
		if (chgdispmode) {
			chgdispmode = false;
			setGeometry();
		}
		// Caps the upload to what both the array and the declared size hold; the row count is size
		// / (frameWidth * 2), so only whole rows go up. E.g. 640x240 with a full array: 307200
		// bytes, 240 rows; an array of 153600 bytes would upload 120 rows.
		int size = Math.min(frame.length, frameWidth * frameHeight * 2);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, size / (frameWidth * 2), GL10.GL_RGB,
				GL10.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frame, 0, size));
		// Reset each frame so the pan translation does not build up from frame to frame.
		gl.glLoadIdentity();
		if (IsPan) {
			// Offsets are negated: with lastxoff -60 and lastyoff 30 the quad moves 60 right and
			// 30 down in this y-up space.
			gl.glTranslatef(-(lastxoff + mxoffset), -(lastyoff + myoffset), 0);
		}
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
		// Lower-left, lower-right, upper-left, upper-right, in the order of both mVertices and
		// mTexCoords.
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Replaces any old texture with an empty one of power-of-two size and points the texture
	 * coordinates at the frame's part of it. E.g. 640x240 in 1024x256 gives s = 0.625 and t =
	 * 0.9375.
	 */
	private void initTexture(GL10 gl) {
		if (mTexture[0] != 0) {
			gl.glDeleteTextures(1, mTexture, 0);
		}
		gl.glGenTextures(1, mTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		mTexWidth = powerOfTwo(frameWidth);
		mTexHeight = powerOfTwo(frameHeight);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTexWidth, mTexHeight, 0, GL10.GL_RGB,
				GL10.GL_UNSIGNED_SHORT_5_6_5, null);
		float s = (float) frameWidth / mTexWidth;
		float t = (float) frameHeight / mTexHeight;
		// the frame's first row is its top
		mTexCoords.put(new float[] { 0, t, s, t, 0, 0, s, 0 }).position(0);
	}

	// the quad of the frame for the current dispmode, centred on the surface
	private void setGeometry() {
		// Called before a frame or a surface size is known as well; the quad is then left
		// unchanged.
		if (frameWidth <= 0 || frameHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
			return;
		}
		bestRatio = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
		float w;
		float h;
		switch (dispmode) {
		case 1:
			w = surfaceWidth;
			h = surfaceHeight;
			break;
		case 2:
			w = frameWidth;
			h = frameHeight;
			break;
		case 3:
			// The pinch's live factor times the factor kept from earlier pinches, e.g. 1.5 * 1.0
			// on a 640x240 frame gives 960x360.
			w = frameWidth * zoomedscale * zoomscale;
			h = frameHeight * zoomedscale * zoomscale;
			break;
		default:
			w = frameWidth * bestRatio;
			h = frameHeight * bestRatio;
		}
		// Centres the quad; x0 and y0 go negative when the quad is larger than the surface, so its
		// edges are cut off evenly.
		float x0 = (surfaceWidth - w) / 2;
		float y0 = (surfaceHeight - h) / 2;
		mVertices.put(new float[] { x0, y0, x0 + w, y0, x0, y0 + h, x0 + w, y0 + h }).position(0);
	}
}
