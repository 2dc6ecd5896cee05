package com.prirotra.gloo.tvchannels;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.tv.TvInputService;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.prirotra.gloo.debug.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * MediaPlayer facade for a photo channel: a slideshow of PhotoList's photos drawn with EGL/GLES on
 * the TV input's Surface, the next one every "displayTime" milliseconds. The base MediaPlayer is
 * never given a source. The static egl helpers draw any one bitmap on a Surface; the TV input uses
 * them for its "empty channel" pictures too. All drawing happens on the main thread.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PhotoPlayer extends MediaPlayer {

    private static String TAG = "PhotoPlayer";
    /** Used when the photo time was never set in the live channels screen. */
    private static final long DEFAULT_DISPLAY_TIME = 10000;

    private final Channel chan;
    private final long displayTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TvInputService.Session session = null;
    private volatile Surface surface = null;
    private File currentPhoto = null;
    private volatile boolean playing = false;
    private boolean videoAnnounced = false;
    float displayHeight = -1;
    float displayWidth = -1;

    /** Shows the next photo and schedules the one after it. */
    private final Runnable nextPhoto = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            handler.postDelayed(this, displayTime);
            File next = PhotoList.getNextValidFile(chan);
            // A list that has emptied meanwhile keeps the last photo on screen.
            if (next != null) {
                currentPhoto = next;
            }
            showPhoto();
        }
    };

    public PhotoPlayer(Context context, Channel channel) {
        super();
        chan = channel;
        SharedPreferences prefs = context.getSharedPreferences("com.prirotra.gloo_preferences", Context.MODE_PRIVATE);
        // Written by ManageLiveChannelsFragment, in milliseconds.
        displayTime = prefs.getLong("displayTime", DEFAULT_DISPLAY_TIME);
        // Display size from preferences, or -1 when it has not been stored; onSurfaceChanged
        // gives the real one.
        displayHeight = prefs.getInt("displayHeight", -1);
        displayWidth = prefs.getInt("displayWidth", -1);
        Log.d(TAG, "photo player for channel " + channel.getName() + ", " + displayTime + " ms per photo");
    }

    /** The TV session told when the first photo is on screen. */
    public void setTVSessionCallback(TvInputService.Session session) {
        this.session = session;
    }

    public void onSurfaceChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
        if (playing) {
            showPhoto();
        }
    }

    @Override
    public void setSurface(Surface s) {
        surface = s;
        if (playing) {
            showPhoto();
        }
    }

    /**
     * Picks the first photo.
     *
     * @throws IOException when the channel has no readable photo
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        currentPhoto = PhotoList.getNextValidFile(chan);
        if (currentPhoto == null) {
            throw new IOException("No valid photo files were found.");
        }
    }

    /** Shows the current photo at once and the next one after displayTime. */
    @Override
    public void start() throws IllegalStateException {
        if (playing) {
            return;
        }
        playing = true;
        handler.postDelayed(nextPhoto, displayTime);
        showPhoto();
    }

    @Override
    public void pause() throws IllegalStateException {
        playing = false;
        handler.removeCallbacks(nextPhoto);
    }

    @Override
    public void stop() throws IllegalStateException {
        pause();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** Photos have no sound. */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public void release() {
        pause();
        session = null;
        super.release();
    }

    /**
     * Draws the current photo if there is a surface to draw on, then tells the session (once) that
     * video is available.
     */
    private void showPhoto() {
        Surface s = surface;
        if (s != null && currentPhoto != null) {
            Bitmap b = decodePhoto(currentPhoto);
            eglSetup(s);
            eglDrawImage(b, displayWidth, displayHeight);
            eglTearDown();
            if (b != null) {
                b.recycle();
            }
        }
        if (!videoAnnounced && session != null) {
            session.notifyVideoAvailable();
            videoAnnounced = true;
        }
    }

    /**
     * Decodes a photo no larger than needed for the display (1920x1080 while its size is unknown),
     * turned upright as its EXIF orientation says. Null if the file cannot be decoded.
     */
    private Bitmap decodePhoto(File f) {
        int targetW = displayWidth > 0 ? (int) displayWidth : 1920;
        int targetH = displayHeight > 0 ? (int) displayHeight : 1080;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= targetW || options.outHeight / (sample * 2) >= targetH) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeFile(f.getPath(), options);
        if (b == null) {
            Log.d(TAG, "cannot decode " + f);
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        } catch (IOException e) {
            // no EXIF data: shown as stored
        }
        if (degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (rotated != b) {
                b.recycle();
            }
            b = rotated;
        }
        return b;
    }

    // ---- EGL: one context and window surface at a time, made current on the calling thread ----

    private static EGLDisplay sEglDisplay = null;
    private static EGLContext sEglContext = null;
    private static EGLSurface sEglSurface = null;
    private static int sProgram = 0;

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Makes an EGL (GLES 2) context current on this thread, drawing into the given Surface.
     *
     * @return false, with nothing set up, if there is no surface or EGL refuses
     */
    public static boolean eglSetup(Surface surface) {
        if (surface == null) {
            Log.d(TAG, "egl setup: no surface");
            return false;
        }
        sEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (sEglDisplay == null || sEglDisplay == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(sEglDisplay, version, 0, version, 1)) {
            Log.d(TAG, "egl setup: no display, error " + EGL14.eglGetError());
            sEglDisplay = null;
            return false;
        }
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(sEglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            Log.d(TAG, "egl setup: no config, error " + EGL14.eglGetError());
            eglTearDown();
            return false;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        sEglContext = EGL14.eglCreateContext(sEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        sEglSurface = EGL14.eglCreateWindowSurface(sEglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (sEglContext == null || sEglContext == EGL14.EGL_NO_CONTEXT
                || sEglSurface == null || sEglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(sEglDisplay, sEglSurface, sEglSurface, sEglContext)) {
            Log.d(TAG, "egl setup: no context or window surface, error " + EGL14.eglGetError());
            eglTearDown();
            return false;
        }
        sProgram = buildProgram();
        return true;
    }

    /**
     * Clears the surface set up by eglSetup to black and draws the bitmap on it as large as fits,
     * centred, keeping its proportions. The area is width x height, or the surface's own size when
     * either is not positive.
     *
     * @return false if nothing is set up, there is no bitmap, or the frame could not be shown
     */
    public static boolean eglDrawImage(Bitmap bitmap, float width, float height) {
        if (sEglSurface == null || bitmap == null) {
            return false;
        }
        if (width <= 0 || height <= 0) {
            int[] size = new int[2];
            EGL14.eglQuerySurface(sEglDisplay, sEglSurface, EGL14.EGL_WIDTH, size, 0);
            EGL14.eglQuerySurface(sEglDisplay, sEglSurface, EGL14.EGL_HEIGHT, size, 1);
            width = size[0];
            height = size[1];
        }
        GLES20.glViewport(0, 0, (int) width, (int) height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Half extents of the picture in clip space: the side that limits the fit spans the view.
        float sx = 1f, sy = 1f;
        if (width > 0 && height > 0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            float viewAspect = width / height;
            float imageAspect = (float) bitmap.getWidth() / bitmap.getHeight();
            if (imageAspect > viewAspect) {
                sy = viewAspect / imageAspect;
            } else {
                sx = imageAspect / viewAspect;
            }
        }
        // x, y, s, t; the bitmap's first row is at t = 0, drawn at the top.
        float[] quad = {
                -sx, -sy, 0f, 1f,
                sx, -sy, 1f, 1f,
                -sx, sy, 0f, 0f,
                sx, sy, 1f, 0f,
        };
        FloatBuffer vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(quad).position(0);

        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        GLES20.glUseProgram(sProgram);
        int aPosition = GLES20.glGetAttribLocation(sProgram, "aPosition");
        int aTexCoord = GLES20.glGetAttribLocation(sProgram, "aTexCoord");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(sProgram, "uTexture"), 0);
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        vertices.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        GLES20.glDeleteTextures(1, tex, 0);

        boolean shown = EGL14.eglSwapBuffers(sEglDisplay, sEglSurface);
        if (!shown) {
            Log.d(TAG, "egl draw: swap failed, error " + EGL14.eglGetError());
        }
        return shown;
    }

    /** Releases whatever eglSetup made, leaving the Surface free for other producers. */
    public static void eglTearDown() {
        if (sEglDisplay != null) {
            if (sProgram != 0) {
                GLES20.glDeleteProgram(sProgram);
            }
            EGL14.eglMakeCurrent(sEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (sEglSurface != null) {
                EGL14.eglDestroySurface(sEglDisplay, sEglSurface);
            }
            if (sEglContext != null) {
                EGL14.eglDestroyContext(sEglDisplay, sEglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(sEglDisplay);
        }
        sProgram = 0;
        sEglSurface = null;
        sEglContext = null;
        sEglDisplay = null;
    }

    private static int buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.d(TAG, "gl program not linked: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.d(TAG, "gl shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
