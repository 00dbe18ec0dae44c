/*
 * Owns the game's drawing surface and EGL state, and passes Android input, sensor and surface
 * lifecycle events to the native GameLib calls. The EGL display, config, contexts and surface, and
 * the holder, are static. So initGL, createGLSurface, swapBuffers and the set*GLContext methods
 * all act on one shared set of objects, and initGL must run first. The surface callbacks and
 * onPause/onResume share the surfaceCreated, initialized and focus flags: GameLib.init runs on the
 * first surfaceChanged, and later surfaces resume the game only if the view has focus. Touch, key,
 * joystick and rotation-vector events are turned into plain numbers before being passed on.
 */
package com.android.Game11Bits;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class GLMainView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener
{
	
	/**
	 * Static so that the static EGL methods can create the window surface from it; each new view
	 * overwrites it.
	 */
	private static SurfaceHolder holder;
	// EGL vars
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Attribute list for eglCreateContext asking for client version 2, ended by EGL_NONE as EGL
	 * requires.
	 */
	private static int[] contextAttribs =
	{
			EGL_CONTEXT_CLIENT_VERSION, 2,
			EGL10.EGL_NONE
	};
	/**
	 * Minimum requirements for eglChooseConfig: 8 bits per colour channel, 8-bit stencil, 16-bit
	 * depth and ES2 rendering. Alpha is not requested, so matching configs may or may not have it,
	 * and initGL filters the results further.
	 */
	private static int[] configAttribs =
	{
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_STENCIL_SIZE, 8,
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_NONE,
			EGL10.EGL_LEVEL, 0,
			EGL10.EGL_NONE
	};
	
	static EGLDisplay mEglDisplay;
	static EGLConfig mEglConfig;
	static EGLSurface mEglSurface;
	static EGLContext mEglContext;
	/**
	 * Second context, created by initGL to share objects with mEglContext;
	 * setResourceCreationGLContext binds it.
	 */
	static EGLContext mEglResourceCreationContext;
	static EGL10 mEgl;
	
	private String apkFilePath;
	/**
	 * Path of the app's internal files directory, passed to GameLib.init together with
	 * apkFilePath.
	 */
	private String storageFilePath;
    /**
     * Last size sent to GameLib; surfaceChanged compares each new surface size against it.
     */
    private static int resX;
    private static int resY;
    
    /**
     * Orientation when GameLib.init ran; size changes that arrive with the other orientation are
     * not forwarded.
     */
    private static boolean landscapeMode;

	private final SensorManager mSensorManager;	
	private final Sensor  mRotationSensor;
	/**
	 * Records whether the rotation listener should be registered, so onPause and onResume can drop
	 * and restore it in step with the lifecycle.
	 */
	private boolean enabledDeviceMotionInput;
	/**
	 * Reused buffer, filled in w, x, y, z order by getQuaternionFromVector.
	 */
	private static float rotationQuat[] = new float[4];
	
	/**
	 * True from the first surfaceChanged until surfaceDestroyed; gates resuming and back-press
	 * handling.
	 */
	private static boolean surfaceCreated = false;
	/**
	 * Set when GameLib.init is called and never cleared in this class, so a later surface resumes
	 * the game instead of initializing it again.
	 */
	private static boolean initialized = false;
	/**
	 * True from onResume until onPause or surfaceDestroyed; surfaceChanged on a returning surface
	 * resumes the game only when this is set.
	 */
	private static boolean focus = false;
	
	/**
	 * Receives the current Surface on every surfaceChanged and null on surfaceDestroyed.
	 */
	public native void nativeSetSurface(Surface s);
	
	public GLMainView(Context context, String sourcePath) 
	{
		super(context);

		// Registering this view as the callback makes the surface* methods below drive the game's
		// init, pause and resume.
		holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        holder.setFormat(PixelFormat.TRANSLUCENT);

        apkFilePath = sourcePath;
        // String concatenation turns the File into its path.
        storageFilePath = context.getFilesDir() + "";
                
        Log.w("GLMainView", String.format("External storage state: %s", Environment.getExternalStorageState()));
        Environment.getExternalStorageDirectory();
        
        Log.w("GLMainView", "initialized=false");
        
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        enabledDeviceMotionInput = false;
	}

	/**
	 * Sets up the display, picks a config, creates the main context and window surface, then
	 * creates a sharing context for resource loading; it must run before any other EGL method
	 * here.
	 */
	public static void initGL()
	{
		mEgl = (EGL10)EGLContext.getEGL();
    	mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    	
    	Log.w("initGL", "mEgl.eglInitialize");
        int[] version = new int[2];
        mEgl.eglInitialize(mEglDisplay, version);

        Log.w("initGL", "mEgl.eglChooseConfig");
		int[] num_config = new int[1];
        // The first call passes a null array only to learn how many configs match, so the array
        // below can be sized exactly.
        mEgl.eglChooseConfig(mEglDisplay, configAttribs, null, 0, num_config);
        Log.w("initGL", String.format("Config count: %d", num_config[0]));

        EGLConfig[] configs = new EGLConfig[num_config[0]];
        mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, num_config[0], num_config);
    	int[] value = new int[1];
    	
        // find best matching configuration based on bits per pixel and number of samples
		int bestBPP0 = 0;
		int bestBPP1 = 0;
        // Keeps the first non-multisampled config with 24 colour bits and no alpha, and the first
        // with 32 bits including alpha. For example, 8,8,8,0 qualifies as the 24-bit choice and
        // 8,8,8,8 as the 32-bit one.
        for (int i = 0; i < num_config[0]; ++i)
        {
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_RED_SIZE, value);
            int rb = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_GREEN_SIZE, value);
            int gb = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_BLUE_SIZE, value);
            int bb = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_ALPHA_SIZE, value);
            int ab = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_BUFFER_SIZE, value);
            int bpp = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_STENCIL_SIZE, value);
            int stencilSize = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_DEPTH_SIZE, value);
            int depthSize = value[0];
            mEgl.eglGetConfigAttrib(mEglDisplay, configs[i], EGL10.EGL_SAMPLES, value);
            int samples = value[0];

            Log.w("initGL", String.format("Config %02d - bpp: %d (%d,%d,%d,%d), depth: %d, stencil: %d, samples: %d", i, bpp, rb, gb, bb, ab, depthSize, stencilSize, samples));
            
            if (samples < 2)
            {
            	// reject multisampled configs
                if (rb+gb+bb == 24 && ab == 0 && bestBPP0 == 0)	
                {
                	bestBPP0 = i;
                }
                if (rb+gb+bb+ab == 32 && bestBPP1 == 0)
                {
                	bestBPP1 = i;
                }
            }
        }
    
        Log.w("initGL", String.format("Best config 24: %d, 32: %d", bestBPP0, bestBPP1));
    	// The 24-bit config is tried first; the 32-bit one is used only if making the context
    	// current on the surface fails.
    	mEglConfig = configs[bestBPP0];

        mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
        if (mEglContext != null)
        {
            if (!createGLSurface())
            {
                // 24 bit doesn't seem to work, try 32bit
                Log.w("initGL", "24 bit context doesn't seem to work. Trying 32 bit...");
                // The context is unbound before it is destroyed. createGLSurface has already
                // destroyed the failed surface, so the retry creates a new window surface with the
                // 32-bit config.
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
                mEglConfig = configs[bestBPP1];
                mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
                if (createGLSurface())
                {
                	Log.w("initGL", "Success!!!");
                }
                else
                {
                	Log.w("initGL", "Failure!!!");
                }
            }
        }
        Log.w("initGL", "Creating egl resource creation context");
        // Passing mEglContext as the share context lets objects created while this context is
        // current also be used from the main context.
        mEglResourceCreationContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, mEglContext, contextAttribs);
        if (mEglResourceCreationContext == EGL10.EGL_NO_CONTEXT)
        {
        	Log.w("initGL", "Failed to create resource creation context");
        }
    }

    /**
     * Destroys the sharing context before the main context it shares with, then terminates the
     * display.
     */
    public static void closeGL()
    {
    	if (mEglResourceCreationContext != null)
    	{
    		mEgl.eglDestroyContext(mEglDisplay, mEglResourceCreationContext);
    		mEglResourceCreationContext = null;
    	}

    	if (mEglContext != null) 
        {
    		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null) 
        {
            mEgl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
    }

    /**
     * Reuses an existing window surface and binds it with the main context. On failure the surface
     * is destroyed so that a later call creates a fresh one, which is what lets initGL retry with
     * another config.
     */
    public static Boolean createGLSurface()
    {
    	Log.w("initGL", "createGLSurface");
    	if (mEglSurface == null)
        {
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, holder, null);
        }
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
        {
        	destroyGLSurface();
        	return false;
        }
        
    	return true;
    }
    
    /**
     * Unbinds the current context before destroying the surface, and does nothing when there is no
     * surface.
     */
    public static void destroyGLSurface()
    {
    	Log.w("initGL", "destroyGLSurface");
    	if (mEglSurface != null)
    	{
    		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
    		mEglSurface = null;
    	}
    }
    
    public SurfaceHolder getSurfaceHolder ()
    {
    	return holder;
    }
        
    /**
     * Pauses the game only after GameLib.init has run, and clears focus so that a later
     * surfaceChanged does not resume it.
     */
    public void onPause()
    {
   		Log.w("test", String.format("!!!!!!!!!!!!!!!!!!!!!! onPause, initialized: %d", initialized ? 1 : 0));
   		if(initialized)
   		{
   			Log.w("test", "GameLib.pause(false)");
   			GameLib.pause(false);
	        focus = false;
   		}
    
	    // The sensor is released while paused; onResume registers it again if motion input is
	    // still enabled.
	    if (enabledDeviceMotionInput)
		{
	        mSensorManager.unregisterListener(this);
   		}
    }
    
    /**
     * Joystick presence is checked again on every resume. If no surface exists yet, resuming is
     * left to surfaceChanged, which sees the focus flag set here.
     */
    public void onResume()    
    {
    	GameLib.enableJoystick(GLHelper.IsJoystickPresent());
	    focus = true;
   	    if(surfaceCreated)
   	    {
   	    	Log.w("test", "GameLib.resume()");
   	    	GameLib.resume();
   	    }
   		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onResume");
        if (enabledDeviceMotionInput)
    	{
    		mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
	    }    
    }
    
    /**
     * Returns the game's decision only while a surface exists; false lets the activity apply its
     * own back handling.
     */
    public boolean onBackPressed()
    {
   		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! onBackPressed");
   	    if(surfaceCreated)
   	    {
   	    	return GameLib.onBackPressed();
   	    }
   	    return false;
    }
    
    /**
     * Scales an axis so that the dead zone maps to 0 and the range edge to ±1. With min -1, max 1
     * and flat 0.1, a value of 0.55 gives (0.55-0.1)/(1-0.1) = 0.5, and -0.55 gives 0.45/(-1+0.1)
     * = -0.5.
     */
    public float getAxisValue(MotionEvent event, int axis) 
    {
		final InputDevice.MotionRange range = event.getDevice().getMotionRange(axis, event.getSource());
		// A device without this axis reports no range, so the axis reads as zero.
		if (range == null)
        {
			return 0;
        }
		float value = event.getAxisValue(axis);
		float flat = range.getFlat();
		
		// ignore values in dead zone
        if (Math.abs(value) < flat)
        {
        	return 0;
        }
        if (value < 0)
        {
        	return (Math.abs(value) - flat) / (range.getMin() + flat);
        }
        return (Math.abs(value) - flat) / (range.getMax() - flat);	
	}

	/**
	 * Collects eight scaled axes in a fixed order (X, Y, Z, RZ, hat X, hat Y, then the two
	 * triggers) and passes them to GameLib in one call.
	 */
	public void onJoystickEvent(MotionEvent event)
	{
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
			return;

		float axisValues[] = new float[8];
		axisValues[0] = getAxisValue(event, MotionEvent.AXIS_X); 
		axisValues[1] = getAxisValue(event, MotionEvent.AXIS_Y); 
		axisValues[2] = getAxisValue(event, MotionEvent.AXIS_Z); 
		axisValues[3] = getAxisValue(event, MotionEvent.AXIS_RZ); 

		axisValues[4] = getAxisValue(event, MotionEvent.AXIS_HAT_X); 
		axisValues[5] = getAxisValue(event, MotionEvent.AXIS_HAT_Y); 
		// triggers are reported as different axes on different devices
		axisValues[6] = Math.max(getAxisValue(event, MotionEvent.AXIS_LTRIGGER), getAxisValue(event, MotionEvent.AXIS_BRAKE)); 
		axisValues[7] = Math.max(getAxisValue(event, MotionEvent.AXIS_RTRIGGER), getAxisValue(event, MotionEvent.AXIS_GAS)); 

		GameLib.joystickEvent(axisValues[0], axisValues[1], axisValues[2], axisValues[3], axisValues[4], axisValues[5], axisValues[6], axisValues[7]);
	}
    
	/**
	 * Forwards only the first press of a held key and every release; repeats and other actions
	 * return false, so the activity falls back to its own handling.
	 */
	public boolean onKeyEvent(KeyEvent key)
	{
		final int keyCode = key.getKeyCode();
    	switch(key.getAction())
    	{
			case KeyEvent.ACTION_DOWN:
				if (key.getRepeatCount() == 0)
				{
					return GameLib.keyEvent(keyCode, true);
				}
				break;				
											
			case KeyEvent.ACTION_UP:
				return GameLib.keyEvent(keyCode, false);
    	}
	    return false;
	}	
	
	@Override public boolean onTouchEvent(MotionEvent event) 
	{
		// Copies every pointer's position and id first, so that each case below can index them.
		int ptrCount = event.getPointerCount();
		float x[] = new float[ptrCount];
		float y[] = new float[ptrCount];
		int id[] = new int[ptrCount];
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		for (int i = 0; i < ptrCount; i++) 
		{ 
			x[i] = event.getX(i); 
			y[i] = event.getY(i); 
			id[i] = event.getPointerId(i);
		}
		switch(actionCode) 
		{ 
			case MotionEvent.ACTION_DOWN: 
				GameLib.touchDown(id[0], x[0], y[0]);
				break; 
			case MotionEvent.ACTION_POINTER_DOWN: 
				// The bits taken with ACTION_POINTER_ID_MASK are the index of the pointer that
				// changed; for example, action 0x0105 gives index 1, which selects the second
				// pointer.
				int i = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
				GameLib.touchDown(id[i], x[i], y[i]); 
				break; 
			case MotionEvent.ACTION_MOVE: 
				// A move event carries all active pointers, so each one is forwarded.
				for (int j = 0 ; j < x.length; j++) 
				{ 
					GameLib.touchMove(id[j], x[j], y[j]); 
				} 
				break; 
			case MotionEvent.ACTION_UP: 
				GameLib.touchUp(id[0], x[0], y[0]);
				break; 
			case MotionEvent.ACTION_POINTER_UP: 
				int k = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT; 
				GameLib.touchUp(id[k], x[k], y[k]); 
				break; 
		} 
		// Returning true keeps this view receiving the rest of each gesture.
		return true;
	}
	
	/**
	 * Registers or unregisters the rotation listener only when the setting changes, so repeated
	 * calls do not register it twice.
	 */
	public void EnableDeviceMotionInput(boolean enable)
	{
		if(enable != enabledDeviceMotionInput)
		{
			if(enable)
			{
		    	mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			else
			{
		        mSensorManager.unregisterListener(this);
			}
			enabledDeviceMotionInput = enable;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// getQuaternionFromVector fills w, x, y, z; the native call receives x, y, z, w.
		SensorManager.getQuaternionFromVector(rotationQuat, event.values);
		GameLib.injectDeviceRotation(rotationQuat[1], rotationQuat[2], rotationQuat[3], rotationQuat[0]);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
   		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceCreated");
	}
	   
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.w("test", String.format("!!!!!!!!!!!!!!!!!!!!!! surfaceChanged: %dx%d, initialized: %d, focus: %d", width, height, initialized ? 1 : 0, focus ? 1 : 0));
		// The native side gets the surface on every change, before any init or resume below.
		nativeSetSurface(holder.getSurface());
	    // On the first change after a create, the game is initialized once, or resumed if it was
	    // already initialized.
	    if (!surfaceCreated)
	    {
			surfaceCreated = true;
			if (!initialized)
			{
				resX = width;
				resY = height;
			    landscapeMode = ((resX > resY) ? true : false);
		   		Log.w("test", "GameLib.init()");
				initialized = true;
		        Log.w("GLMainView", "initialized=true");
				
				GameLib.init(apkFilePath, storageFilePath, "", width, height, android.os.Build.VERSION.SDK_INT);
			}
			else
			{
				boolean newLandscapeMode = ((width > height) ? true : false);
				// Only a size change within the same orientation is forwarded. For example,
				// 1920x1080 to 1920x1008 calls changeScreenResolution, while 1080x1920 is ignored
				// and resX/resY keep the landscape values.
				if(((resX != width)||(resY != height)) && (landscapeMode == newLandscapeMode))
				{
			        Log.w("GLMainView", "Readjusting screen size");
			        resX = width;
			        resY = height;
			    	GameLib.changeScreenResolution(width, height);
				}
		   	    Log.w("test", "GameLib.resume()");
			    if(focus)
				{
					GameLib.resume();
				}
			}
	    }	
		else
		{
			// Later changes to an existing surface follow the same rule.
			boolean newLandscapeMode = ((width > height) ? true : false);
			if(((resX != width)||(resY != height)) && (landscapeMode == newLandscapeMode))
			{
		        Log.w("GLMainView", "Readjusting screen size");
		        resX = width;
		        resY = height;
		    	GameLib.changeScreenResolution(width, height);
			}
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.w("test", "!!!!!!!!!!!!!!!!!!!!!! surfaceDestroyed");
		// Pauses with true here, unlike the false passed from onPause, and only if onPause has not
		// already paused and cleared focus.
		if (surfaceCreated)
		{
			if(focus)
			{
				focus = false;
				GameLib.pause(true);
			}
			surfaceCreated = false;
		}
		// Clears the native surface even when no surface was recorded as created.
		nativeSetSurface(null);
	}
	
	/**
	 * Presents the frame drawn into the static window surface; needs initGL and a live surface.
	 */
	public static void swapBuffers()
	{
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

	/**
	 * Binds the main context; a failure is logged with the EGL error code rather than thrown.
	 */
	public static void setGLContext()
	{
	    if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
	    {
	    	Log.w("GLMainView", String.format("setGLContext error:%d", mEgl.eglGetError()));
	    }
	}
	
	/**
	 * Binds the sharing context created in initGL to the window surface, for loading resources.
	 */
	public static void setResourceCreationGLContext()
	{
	    if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglResourceCreationContext))
	    {
	    	Log.w("GLMainView", String.format("setResourceCreationGLContext error:%d", mEgl.eglGetError()));
	    }
	}
	
	/**
	 * Unbinds any context and surface from the calling thread; in EGL a context can be current on
	 * only one thread at a time.
	 */
	public static void setNullGLContext()
	{
	    if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
	    {
	    	Log.w("GLMainView", String.format("setNullGLContext error:%d", mEgl.eglGetError()));
	    }
	}
	
}
