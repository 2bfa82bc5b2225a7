/*
 * Lets JavaScript run by an embedded Rhino interpreter drive the engine: scripts query and change
 * scene nodes, materials, cameras, lights, 2D overlays, sounds and variables, draw rectangles and
 * start HTTP requests. On first setup it creates one global scope and publishes this object in it
 * as _ccbObj. It then evaluates generated script that defines one global function per listed Java
 * method, each forwarding its arguments to _ccbObj, plus script-side helpers for property results,
 * vector3d values, frame callbacks and HTTP callbacks. Scripts address nodes by integer ids,
 * resolved against the scene set by setActiveScene, with -1 standing for no node. Frame callbacks
 * registered in script raise a counter that needsRedraw and runDrawCallbacks read, and finished
 * HTTP tasks call back into the same scope through ccbDoHTTPRequestFinishImpl.
 */
package com.zenrotec.coppercubeplayer;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// Java-Interface to scripting functions.

public class ScriptingInterface
{
	// Use scripting interface as class-wide singleton
	private static ScriptingInterface TheScriptingInterface = null;

	// And the pointers we need to other parts of copper cube system
	private SoundManager TheSoundManager;
	private TextureManager TheTextureManager;
	private DisplayEngine TheDisplayEngine;
	/**
	 * Scene whose manager and root node serve all id lookups and scene-wide properties; while it
	 * is null, most lookups return -1, 0 or null.
	 */
	private FlaceScene CurrentlyActiveScene;

	/**
	 * Set on the first initIfNotYetDone call even if engine setup fails, so setup is attempted at
	 * most once per instance.
	 */
	private boolean IsInitialized = false;

	/**
	 * Global scope used by every evaluation and function lookup; stays null if initRhinoEngine
	 * fails before creating it.
	 */
	private Scriptable JsScope;

	/**
	 * Names collected by addFunction for the binding script; set to null once the bindings are
	 * generated.
	 */
	private ArrayList<String> RegisteredFunctionNames;

	private Renderer TheRenderer; // non-null during draw callbacks
	/**
	 * True for the whole of runDrawCallbacks, even when no frame functions are registered; draw
	 * calls made from scripts at any other time do nothing.
	 */
	private boolean IsInDrawCallback;

	/**
	 * Starts at -1 so the first getUniqueCounterID call returns 0.
	 */
	private int nUniqueCounterID = -1;

	/**
	 * Mirrors the length of the script array of frame functions, reported through
	 * ccbInternalSetRegisteredFunctionCount after each register or unregister.
	 */
	private int FrameEventFunctionsRegistered; // has functions registered to draw callback
	
	/**
	 * The index of a handler in this list is the action id that ccbInvokeAction receives.
	 */
	private ArrayList<ActionHandler> StoredExtensionScriptActionHandlers;

	/**
	 * Node behaviour that ccbRegisterBehaviorEventReceiver configures; set from outside through
	 * setCurrentlyRunningExtensionScriptAnimator.
	 */
	private AnimatorExtensionScript CurrentlyRunningExtensionScriptAnimator; 

	/**
	 * A directly constructed instance gets its own scope; only getScriptingInterface stores an
	 * instance in the shared field.
	 */
	public ScriptingInterface()
	{
		initIfNotYetDone();
	}

	/**
	 * Creates the shared instance on first call, so the first caller triggers the whole script
	 * setup.
	 */
	public static ScriptingInterface getScriptingInterface()
	{
		if (TheScriptingInterface == null)
			TheScriptingInterface = new ScriptingInterface();

		return TheScriptingInterface;
	}

	// do not create scripting interface if it did not yet exist
	public static ScriptingInterface getScriptingInterfaceReadOnly()
	{
		// May return null when getScriptingInterface has not been called yet.
		return TheScriptingInterface;
	}  

	public void setTextureManager(TextureManager texMgr ) { TheTextureManager = texMgr; }
	public void setSoundManager(SoundManager sndMgr ) { TheSoundManager = sndMgr; }
	public void setDisplayEngine(DisplayEngine engine) { TheDisplayEngine = engine; }

	public boolean needsRedraw()
	{
		// only redraw when functions want to be redrawn
		return FrameEventFunctionsRegistered != 0;
	}

	/**
	 * initRhinoEngine must run first because the registration steps evaluate script in JsScope,
	 * which it creates. Returns whether a scope exists; later calls only repeat that answer.
	 */
	private boolean initIfNotYetDone()
	{
		if (IsInitialized)
			return JsScope != null;

		// Flagged before the work, so a failure inside does not cause a retry on the next call.
		IsInitialized=true;
		RegisteredFunctionNames = new ArrayList<String>();
		StoredExtensionScriptActionHandlers = new ArrayList<ActionHandler>();

		IsInDrawCallback = false;
		FrameEventFunctionsRegistered = 0;

		initRhinoEngine();
		registerScriptingFunctions();
		registerVectorClass();

		return JsScope != null;
	}

	/**
	 * Applied on every entry into a context, because primitive wrapping and the class filter are
	 * settings of the context, not of the scope.
	 */
	private void setContextClassShutter(Context cx)
	{
		// Strings, numbers and booleans from Java reach scripts as script values, not Java objects
		cx.getWrapFactory().setJavaPrimitiveWrap(false);

		// Set class shutter to prevent any usage of real java code. A context entered again from
		// inside a script already has it.
		Context.ClassShutterSetter setter = cx.getClassShutterSetter();
		if (setter != null)
			setter.setClassShutter(new ClassShutter()
		{
			@Override
			public boolean visibleToScripts(String fullClassName)
			{
				// Allow java strings, numbers and booleans and the return value classes used to
				// communicate with scripts. The rest of java.lang (runtime, threads, reflection) stays
				// hidden.
				if (fullClassName.equals("java.lang.String") || fullClassName.equals("java.lang.Boolean") ||
						fullClassName.equals("java.lang.Number") || fullClassName.equals("java.lang.Integer") ||
						fullClassName.equals("java.lang.Long") || fullClassName.equals("java.lang.Float") ||
						fullClassName.equals("java.lang.Double"))
					return true;

				// Matched by suffix, so any class whose name ends in these two words is visible,
				// whatever its package.
				if (fullClassName.endsWith("jsretvector3d") ||
						fullClassName.endsWith("jsretobj"))
					return true;

				// all other classes are inaccessible to the application
				return false;
			}
		});
	}

	/**
	 * Creates the global scope once and publishes this object as _ccbObj, which every generated
	 * forwarding function calls. Setup errors are printed, and a second call returns at once.
	 */
	public void initRhinoEngine() {
		if (JsScope != null)
			return; // do not init twice

		Context cx = Context.enter();
		cx.setOptimizationLevel(-1); // interpreted mode, no compilation
		try
		{
			// The standard built-ins such as Math and Array come from here; the vector3d and
			// callback scripts rely on them.
			JsScope = cx.initStandardObjects();

			// register this java object into javascript
			ScriptableObject.putProperty(JsScope, "_ccbObj", Context.javaToJS(this, JsScope)); 

			setContextClassShutter(cx);
		} 
		catch (Exception e)
		{
			System.out.println("Error preparing javaScript:" + e);
		}
		finally
		{
			// Paired with Context.enter above; exit runs even when setup threw.
			Context.exit();
		}
	}

	/**
	 * Calls a global script function by name with an int and a string; it is used to deliver HTTP
	 * results. A name that is not a function, or an error thrown inside it, ends the call with no
	 * output.
	 */
	public void exeucteFunctionWithIntAndStringParam(String functionName, int param1, String param2)
	{
		try
		{
			Context cx = Context.enter();
			cx.setOptimizationLevel(-1); // interpreted mode, no compilation
			setContextClassShutter(cx);

			// Rhino reports a missing property as a marker object rather than null, so for a
			// missing name the cast below fails and the catch block ends the call.
			Object fobj = JsScope.get(functionName, JsScope);
			if (fobj == null)
				return;

			Function f = (Function)fobj;
			if (f != null)
			{
				// The function runs with the global scope as both its scope and its this.
				f.call(cx, JsScope, JsScope, new Object[] { param1, param2 } );
			}
		}
		catch (Exception ex)
		{

		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Evaluates script text in the global scope under a name that appears in error messages.
	 * Script errors, which Rhino raises as RuntimeException subclasses, are printed with that name
	 * instead of reaching the caller.
	 */
	public void executeCode(String scriptText, String scriptName)
	{
		try
		{
			Context cx = Context.enter();
			cx.setOptimizationLevel(-1);
			setContextClassShutter(cx);

			// Script line numbering starts at 1 for error messages.
			cx.evaluateString(JsScope, scriptText, scriptName, 1, null);
		}
		catch (RuntimeException ex)
		{
			Debug.print("Error in script " + scriptName + ": " + ex.getMessage());
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Returns 0, 1, 2 and so on, one value per call, per instance.
	 */
	public int getUniqueCounterID()
	{
		++nUniqueCounterID;
		return nUniqueCounterID;	
	}

	/**
	 * Returns a stable id for a handler: the same object, compared by identity, gets the index it
	 * got first. Example: registering A, B, then A again returns 0, 1, 0.
	 */
	public int registerExtensionScriptActionHandler(ActionHandler hdl)
	{
		for (int i=0; i<StoredExtensionScriptActionHandlers.size(); ++i)
		{
			ActionHandler a = StoredExtensionScriptActionHandlers.get(i);
			if (a == hdl)
				return i;
		}

		// add
		StoredExtensionScriptActionHandlers.add(hdl);
		return StoredExtensionScriptActionHandlers.size() - 1;
	}

	/**
	 * Defines the script class vector3d that the property and collision wrappers return. Passing
	 * null as _x gives (0, 0, 0). add and substract return new vectors, while normalize scales in
	 * place and leaves a zero-length vector unchanged. Example: normalize on (3, 0, 4) finds
	 * length 5 and yields (0.6, 0, 0.8).
	 */
	private void registerVectorClass()
	{
		String s;

		// register vector3d class
		s = " vector3d = function(_x, _y, _z)\t\t\t\n" +
				"{\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\tif(!(_x === null))\t\t\t\t\t\n" +
				"\t\t{\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\tthis.x = _x;\t\t\t\t\t\n" +
				"\t\t\tthis.y = _y;\t\t\t\t\t\n" +
				"\t\t\tthis.z = _z;\t\t\t\t\t\n" +
				"\t\t}\t\t\t\t\t\t\t\t\t\n" +
				"\t\telse\t\t\t\t\t\t\t\t\n" +
				"\t\t{\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\tthis.x = 0;\t\t\t\t\t\t\n" +
				"\t\t\tthis.y = 0;\t\t\t\t\t\t\n" +
				"\t\t\tthis.z = 0;\t\t\t\t\t\t\n" +
				"\t\t}\t\t\t\t\t\t\t\t\t\n" +
				" }\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\n" +
				" vector3d.prototype.add = function(other)\t\n" +
				" {\t\t\t\t\t\t\t\t\t\t\t\n" +
				"   return new vector3d( this.x+other.x, this.y+other.y, this.z+other.z);\t\n" +
				" }\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				" vector3d.prototype.substract = function(other)\t\n" +
				" {\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"   return new vector3d( this.x-other.x, this.y-other.y, this.z-other.z);\t\n" +
				" }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				" vector3d.prototype.getLength = function()\t\t\t\t\t\n" +
				" {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"   return Math.sqrt( this.x*this.x + this.y*this.y + this.z*this.z );\t\t\t\t\t\n" +
				" }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				" vector3d.prototype.normalize = function()\t\t\t\t\t\n" +
				" {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"   var l = this.getLength();\t\t\t\t\t\t\t\t\n" +
				"\tif ( l != 0)\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t{\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\tl = 1 / l;\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\tthis.x *= l;\t\t\t\t\t\t\t\t\t\n" +
				"\t\tthis.y *= l;\t\t\t\t\t\t\t\t\t\n" +
				"\t\tthis.z *= l;\t\t\t\t\t\t\t\t\t\n" +
				"\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				" }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\tvector3d.prototype.toString = function()\t\t\t\n" +
				"\t{\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
				"\t\treturn \"(\" + this.x + \", \" + this.y + \", \" + this.z + \")\";\t\n" +
				"\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
		try
		{
			executeCode(s, "vector3d");
		}
		catch (Exception e)
		{
			Debug.print("Error registering vector class:" + e);
		}

	}

	/**
	 * Builds the script-side API in four evaluations: forwarders for every listed name,
	 * result-unpacking wrappers, frame-callback storage and HTTP callback routing. A Java
	 * exception while building is printed and skips the remaining steps.
	 */
	private void registerScriptingFunctions()
	{

		try
		{
			// functions callable from scripts
			addFunction("ccbCloneSceneNode");
			addFunction("ccbGetActiveCamera");
			addFunction("ccbGetChildSceneNode");
			addFunction("ccbGetRootSceneNode");
			addFunction("ccbGetSceneNodeChildCount");
			addFunction("ccbGetSceneNodePropertyImpl");
			addFunction("ccbGetSceneNodeFromName");
			addFunction("ccbGetSceneNodeFromId");
			addFunction("ccbGetSceneNodeMaterialCount");
			addFunction("ccbGetSceneNodeMaterialProperty");
			addFunction("ccbRemoveSceneNode");
			addFunction("ccbSetSceneNodeParent");
			addFunction("ccbSetActiveCamera");
			addFunction("ccbSetSceneNodeMaterialProperty");
			addFunction("ccbSetSceneNodeProperty");
			addFunction("ccbSetSceneNodePositionWithoutCollision");
			addFunction("ccbRegisterOnFrameEvent");
			addFunction("ccbDrawColoredRectangle");
			addFunction("ccbDrawTextureRectangle");
			addFunction("ccbDrawTextureRectangleWithAlpha");
			addFunction("ccbGet3DPosFrom2DPosImpl");
			addFunction("ccbGet2DPosFrom3DPos");
			addFunction("ccbGetCollisionPointOfWorldWithLineImpl");
			addFunction("ccbDoesLineCollideWithBoundingBoxOfSceneNode");
			addFunction("ccbEndProgram");
			addFunction("ccbLoadTexture");
			addFunction("ccbGetMousePosX");
			addFunction("ccbGetMousePosY");
			addFunction("ccbGetScreenWidth");
			addFunction("ccbGetScreenHeight");
			addFunction("ccbSetCloseOnEscapePressed");
			addFunction("ccbSetCursorVisible");
			addFunction("ccbSwitchToScene");
			addFunction("ccbPlaySound");
			addFunction("ccbStopSound");
			addFunction("ccbGetCopperCubeVariable");
			addFunction("ccbSetCopperCubeVariable");
			addFunction("ccbReadFileContent");
			addFunction("ccbWriteFileContent");
			addFunction("ccbGetPlatform");
			addFunction("ccbInvokeAction");
			addFunction("ccbCleanMemory");
			addFunction("ccbDoHTTPRequestImpl");
			addFunction("ccbCancelHTTPRequest");
			
			addFunction("ccbSetPhysicsVelocity");
			addFunction("ccbUpdatePhysicsGeometry");
			
			addFunction("ccbSetShaderConstant");
			addFunction("ccbCreateMaterial");			
			addFunction("ccbAICommand");

			addFunction("ccbGetCurrentNode");

			// print and system are bound under their plain names, so scripts call them without a
			// prefix.
			addFunction("print");
			addFunction("system");

			addFunction("ccbRegisterBehaviorEventReceiver");
			addFunction("ccbInternalSetRegisteredFunctionCount");

			// create functions which redirect to the java implementation

			String s = "";
			// Reflection supplies each name's parameter count and whether it returns a value.
			Method[] methods = ScriptingInterface.class.getDeclaredMethods();
			// One try around all assignments keeps a thrown error from escaping this evaluation.
			s += "try { ";

			// Example output: ccbPlaySound, a one-parameter void method, gives ccbPlaySound =
			// function(arg0) { _ccbObj.ccbPlaySound(arg0); }; and ccbGetScreenWidth gives
			// ccbGetScreenWidth = function() { return _ccbObj.ccbGetScreenWidth(); };
			for (int i=0; i<RegisteredFunctionNames.size(); ++i)
			{
				String fnname = RegisteredFunctionNames.get(i);

				String params = "";
				boolean hasReturn = false;

				s += fnname;
				s += " = function(";

				int paramCount = 0;
				// The first declared method with a matching name decides the signature; a name
				// with no match keeps zero parameters and no return.
				for (int j=0; j<methods.length; ++j)
					if (methods[j].getName().equals(fnname))
					{
						hasReturn = !methods[j].getReturnType().equals(Void.TYPE);
						paramCount = methods[j].getParameterTypes().length;
						break;
					}

				// Parameters are named arg0, arg1 and so on, joined with commas and no trailing
				// comma.
				for (int j=0; j<paramCount; ++j)
				{
					params += "arg" + j;
					if (j<paramCount-1)
						params+=", ";
				}

				s += params;

				if (hasReturn)
					s += ") { return _ccbObj.";
				else
					s += ") { _ccbObj.";

				s += fnname + "(" +  params + "); };\n";		
			}

			s += " } catch(e) { }";
			executeCode(s, "bindfunctions");

			// addFunction must not run after this point, since the list is gone.
			RegisteredFunctionNames = null;

			// register wrapper for ccbGetSceneNodeProperty
			s =  "";
			// Java hands back one jsretobj, so this wrapper turns it into a plain script value by
			// retType: 0 gives retObj, 1 retFloat, 2 a new vector3d from retVect, 3 retString, and
			// any other type or a null result gives null.
			s += "try { ccbGetSceneNodeProperty = function(node, propname) \n" +
					"{\t\t\t\t\t\t\t\t\t\t\t\n" +
					"\tvar ret = ccbGetSceneNodePropertyImpl(node, propname); \n" +
					"\tif (ret != null)  \n" +
					"\t{  \n" +
					"      if (ret.retType == 0) return ret.retObj; \n" +
					"      if (ret.retType == 1) return ret.retFloat; \n" +
					"      if (ret.retType == 2) return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n" +
					"      if (ret.retType == 3) return ret.retString; \n" +
					"\t}  \n" +
					"   return null;  \n" +
					"}; } catch(e) { print('Error in wrapper' + e); } \n";

			// Both wrappers below turn the returned jsretobj into a vector3d, or return null when
			// the Java side found no point.
			s +=  "try { ccbGetCollisionPointOfWorldWithLine = function(a, b, c, d, e, f) \n" +
					"{\t\t\t\t\t\t\t\t\t\t\t\n" +
					"\tvar ret = ccbGetCollisionPointOfWorldWithLineImpl(a, b, c, d, e, f); \n" +
					"\tif (ret != null)  \n" +
					"\t{  return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n" +
					"\t}  \n" +
					"   return null;  \n" +
					"}; } catch(e) { print('Error in wrapper' + e); } \n";

			s +=  "try { ccbGet3DPosFrom2DPos = function(a, b) \n" +
					"{\t\t\t\t\t\t\t\t\t\t\t\n" +
					"\tvar ret = ccbGet3DPosFrom2DPosImpl(a, b); \n" +
					"\tif (ret != null)  \n" +
					"\t{  return new vector3d(ret.retVect.x, ret.retVect.y, ret.retVect.z); \n" +
					"\t}  \n" +
					"   return null;  \n" +
					"}; } catch(e) { print('Error in wrapper' + e); } \n";			

			executeCode(s, "wrappercode");

			// register function storage for registered onframe-Events
			s = "";
			// Frame functions live in a script array, and after each change its length is reported
			// to Java, which needsRedraw and runDrawCallbacks test. Registering the same function
			// twice adds it twice; unregistering removes one occurrence.
			s += "var ccbRegisteredFunctionArray = new Array(); \n";
			s += "function ccbRegisterOnFrameEvent(fobj) {\tccbRegisteredFunctionArray.push(fobj); ccbInternalSetRegisteredFunctionCount(ccbRegisteredFunctionArray.length); }  \n";
			s += "function ccbUnregisterOnFrameEvent(fobj) {\tvar pos = ccbRegisteredFunctionArray.indexOf(fobj); if (pos == -1) return; ccbRegisteredFunctionArray.splice(pos, 1); ccbInternalSetRegisteredFunctionCount(ccbRegisteredFunctionArray.length); }  \n";
			// Called by runDrawCallbacks once per frame; functions run in registration order.
			s += "function ccbInternalCallFrameEventFunctions() {\tfor (var i=0; i<ccbRegisteredFunctionArray.length; ++i) ccbRegisteredFunctionArray[i](); } \n";
			executeCode(s, "wrappercode2");

			// register code for ccbDoHTTPRequest
			s = "";
			// HTTP callbacks are keyed by request id. ccbDoHTTPRequest returns the id even without
			// a callback, and ccbDoHTTPRequestFinishImpl calls the first entry with a matching id
			// and then removes it, so each callback runs at most once.
			s += "var ccbRegisteredHTTPCallbackArray = new Array(); \n";
			s += "function ccbDoHTTPRequest(url, fobj) { var id = ccbDoHTTPRequestImpl(url); if (fobj != null) { var f=new Object(); f.id=id; f.func = fobj; ccbRegisteredHTTPCallbackArray.push(f); } return id; } \n";
			s += "function ccbDoHTTPRequestFinishImpl(id, data) { for (var i=0; i<ccbRegisteredHTTPCallbackArray.length; ++i) if (ccbRegisteredHTTPCallbackArray[i].id == id) { ccbRegisteredHTTPCallbackArray[i].func(data); ccbRegisteredHTTPCallbackArray.splice(i, 1); break; } } \n";
			executeCode(s, "wrappercode3");

		}
		catch (Exception e)
		{
			Debug.print("Error registering functions:" + e);
		}
	}

	/**
	 * Only valid during registerScriptingFunctions, while the name list exists.
	 */
	private void addFunction(String name)
	{
		RegisteredFunctionNames.add(name);		
	}

	/**
	 * Runs every registered frame function with the renderer available to the draw functions.
	 * IsInDrawCallback and TheRenderer are reset afterwards even when a frame function fails,
	 * because executeCode catches script errors.
	 */
	public void runDrawCallbacks(Renderer renderer)
	{
		IsInDrawCallback = true;
		if (FrameEventFunctionsRegistered != 0)
		{
			TheRenderer = renderer;
			this.executeCode("ccbInternalCallFrameEventFunctions();", "drawCallback");
			TheRenderer = null;
		}

		IsInDrawCallback = false;
	}

	/**
	 * Script ids are node Id values looked up in the active scene's manager; with no active scene
	 * every id resolves to null.
	 */
	private SceneNode getSceneNodeFromJSRef(int id)
	{
		if (CurrentlyActiveScene == null)
			return null;

		return CurrentlyActiveScene.TheSceneManager.getSceneNodeFromId(id);
	}

	/**
	 * -1 stands for no node in every id-returning script function.
	 */
	private int getJSRefFromSceneNode(SceneNode node)
	{
		if (node == null)
			return -1;

		return node.Id;
	}

	/**
	 * Returns the id back when the node exists in the active scene, or -1 otherwise, so scripts
	 * can test whether an id is still valid.
	 */
	public int ccbGetSceneNodeFromId(int jsref)
	{
		SceneNode node = getSceneNodeFromJSRef(jsref);
		return getJSRefFromSceneNode(node);
	} 

	/**
	 * Clones a node under its parent with a fresh id from the scene manager and returns the
	 * clone's id, or -1 when there is no scene, no node or no clone. A cloned collision selector
	 * is also added to the collision world, so world collision queries include the clone.
	 */
	public int ccbCloneSceneNode(int jsref)
	{
		if (CurrentlyActiveScene == null) return -1;

		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n==null) return -1;

		int cloneId = n.Id;
		int newCloneId = CurrentlyActiveScene.TheSceneManager.getUnusedSceneNodeId();
		SceneNode clonedNode = n.createClone(n.Parent, cloneId, newCloneId);

		if (clonedNode != null)
		{
			clonedNode.Id = newCloneId;

			CurrentlyActiveScene.TheSceneManager.replaceAllReferencedNodes(n, clonedNode);

			n.Parent.addChild(clonedNode); // add cloned node to parent

			if (n.Selector != null)
			{
				// Add collision detection selectors
				TriangleSelector newSelector = 	n.Selector.createClone(clonedNode);
				if (newSelector != null)
				{
					clonedNode.Selector = newSelector;

					if (CurrentlyActiveScene.TheSceneManager.CollisionWorld != null)
					{
						CurrentlyActiveScene.TheSceneManager.CollisionWorld.addSelector(newSelector);
					}
				}
			}

		} // end if cloning worked

		return getJSRefFromSceneNode(clonedNode);
	}

	public int ccbGetActiveCamera()
	{
		if (CurrentlyActiveScene == null)
			return -1;
		return getJSRefFromSceneNode(CurrentlyActiveScene.TheSceneManager.getActiveCamera());
	}

	/**
	 * An id of a node that is not a camera is ignored, leaving the active camera unchanged.
	 */
	public void ccbSetActiveCamera(int jsref)
	{
		if (CurrentlyActiveScene == null) return ;

		SceneNode n = getSceneNodeFromJSRef(jsref);
		CameraSceneNode cam = null;
		if (n instanceof CameraSceneNode) cam = (CameraSceneNode)n;
		if (cam != null)
			CurrentlyActiveScene.TheSceneManager.setActiveCamera(cam);
	}

	/**
	 * The index is zero-based, and values outside 0 to count-1 give -1. Example: for a node with 3
	 * children, idx 3 returns -1.
	 */
	public int ccbGetChildSceneNode(int jsref, int idx)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return -1;

		if (idx < 0 || idx>=n.Children.size())
			return -1;
		else
			return getJSRefFromSceneNode(n.Children.get(idx));
	}

	public int ccbGetRootSceneNode()
	{
		if (CurrentlyActiveScene == null)
			return -1;
		return getJSRefFromSceneNode(CurrentlyActiveScene.RootNode);
	}

	/**
	 * Returns 0 both for an unknown id and for a node without children.
	 */
	public int ccbGetSceneNodeChildCount(int jsref)
	{
		SceneNode node = getSceneNodeFromJSRef(jsref);
		if (node == null) return 0;
		return node.Children.size();
	}

	public int ccbGetSceneNodeFromName(String name)
	{
		if (CurrentlyActiveScene == null)
			return -1;

		SceneNode n = CurrentlyActiveScene.TheSceneManager.getSceneNodeFromName(name);
		return getJSRefFromSceneNode(n);
	}

	/**
	 * Removal is queued with the scene manager rather than done here.
	 */
	public void ccbRemoveSceneNode(int jsref)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return;
		if (CurrentlyActiveScene == null) return;

		CurrentlyActiveScene.TheSceneManager.addToDeletionQueue(n, 0);
	}

	/**
	 * Moves a node under another one, removing it from its old parent first so it is never the
	 * child of two nodes. Both ids must resolve, or nothing changes.
	 */
	public void ccbSetSceneNodeParent(int jsref, int jssuperparent)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return;

		SceneNode superparent = getSceneNodeFromJSRef(jssuperparent);
		if (superparent == null) return;

		if (CurrentlyActiveScene == null) return;

		if (n.Parent != null)
			n.Parent.removeChild(n);

		superparent.addChild(n);
	}

	public int ccbGetSceneNodeMaterialCount(int jsref)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return 0;
		return n.getMaterialCount();
	}

	/**
	 * Returns a string, boolean or texture name for the named material property, or null for an
	 * unknown id, index, name or material type. A texture slot without an image reads as an empty
	 * string.
	 */
	public Object ccbGetSceneNodeMaterialProperty(int nJSRef, int nMaterialIndex, String name)
	{
		SceneNode n = getSceneNodeFromJSRef(nJSRef);
		if (n == null) return null;

		if (nMaterialIndex < 0 || nMaterialIndex >= n.getMaterialCount())
			return null;

		Material m = n.getMaterial(nMaterialIndex);
		if (m == null) return null;

		if (name.equals("Type"))
		{
			if (m.Type == Material.EMT_SOLID) return "solid";
			else if (m.Type == Material.EMT_TRANSPARENT_ALPHA_CHANNEL) return "trans_alphach";
			else if (m.Type == Material.EMT_TRANSPARENT_ADD_COLOR) return "trans_add";
			else if (m.Type == Material.EMT_REFLECTION_2_LAYER) return "reflection_2layer";
			else if (m.Type == Material.EMT_LIGHTMAP) return "lightmap";
			else if (m.Type == Material.EMT_LIGHTMAP_ADD) return "lightmap_add";
			else if (m.Type == Material.EMT_LIGHTMAP_M2) return "lightmap_m2";
			else if (m.Type == Material.EMT_LIGHTMAP_M4) return "lightmap_m4";
			else if (m.Type == Material.EMT_TRANSPARENT_REFLECTION_2_LAYER) return "trans_reflection_2layer";
			else return null;
		}
		else if (name.equals("Texture1"))
		{
			return m.Tex1 != null ? m.Tex1.Name : "";
		}
		else if (name.equals("Texture2"))
		{
			return m.Tex2 != null ? m.Tex2.Name : "";
		}
		else if (name.equals("Lighting"))
		{
			return m.Lighting;
		}
		else if (name.equals("Backfaceculling"))
		{
			return m.Backfaceculling;
		}
		else
			return null;
	}

	/**
	 * Converts the argument once, then applies it by property name. Integers pass through, other
	 * numbers are truncated toward zero (2.7 gives 2, -1.5 gives -1), booleans become 1 or 0, and
	 * strings are kept for Type and textures. Lighting and Backfaceculling become true for any
	 * nonzero value, so a string argument sets them false.
	 */
	public void ccbSetSceneNodeMaterialProperty(int nJSRef, int nMaterialIndex, String name, Object vArg)
	{
		SceneNode n = getSceneNodeFromJSRef(nJSRef);
		if (n == null) return;

		if (nMaterialIndex < 0 || nMaterialIndex >= n.getMaterialCount())
			return;

		Material m = n.getMaterial(nMaterialIndex);
		if (m == null) return;

		if (vArg == null) return;

		int val = 0;
		String sval="";

		if (vArg instanceof Integer)
			val = (Integer)vArg;
		else
			if (vArg instanceof Number) // double, converting to int
				val = (int)((Number)vArg).doubleValue();
			else
				if (vArg instanceof String)
					sval = (String)vArg;
				else
					if (vArg instanceof Boolean)
						val = ((Boolean)vArg).booleanValue() ? 1 : 0;

		if (name.equals("Type"))
		{
			// All four lightmap names map to EMT_LIGHTMAP, so setting lightmap_add reads back as
			// lightmap; an unknown name leaves the type unchanged.
			if (sval.equals("solid")) m.Type = Material.EMT_SOLID;
			else if (sval.equals("trans_alphach")) m.Type = Material.EMT_TRANSPARENT_ALPHA_CHANNEL;
			else if (sval.equals("trans_add")) m.Type = Material.EMT_TRANSPARENT_ADD_COLOR;
			else if (sval.equals("reflection_2layer")) m.Type = Material.EMT_REFLECTION_2_LAYER;
			else if (sval.equals("lightmap") || sval.equals("lightmap_add") ||
					sval.equals("lightmap_m2") || sval.equals("lightmap_m4")) m.Type = Material.EMT_LIGHTMAP;
			else if (sval.equals("trans_reflection_2layer")) m.Type = Material.EMT_TRANSPARENT_REFLECTION_2_LAYER;			
		}
		else if (name.equals("Texture1"))
		{
			// A name the texture manager does not know leaves the current texture in place.
			if (sval != null && TheTextureManager != null)
			{
				FlaceTexture t = TheTextureManager.getTextureFromName(sval);
				if (t != null)
					m.Tex1 = t;
			}
		}
		else if (name.equals("Texture2"))
		{
			if (sval != null && TheTextureManager != null)
			{
				FlaceTexture t = TheTextureManager.getTextureFromName(sval);
				if (t != null)
					m.Tex2 = t;
			}

		}
		else if (name.equals("Lighting"))
		{
			m.Lighting = (val != 0);
		}
		else if (name.equals("Backfaceculling"))
		{
			m.Backfaceculling = (val != 0);
		}
	}

	// extract a vector3d object from a scripting reference
	private Vect3dF getVectorFromJSObject(Object vArg0)
	{
		// Only script objects with an x property count. y and z are read when present, and a
		// non-numeric component keeps the value a new Vect3dF starts with.
		NativeObject no = vArg0 instanceof NativeObject ? (NativeObject)vArg0 : null;
		if (no == null)
			return null;

		if (!no.containsKey("x"))
			return null;

		Vect3dF v = new Vect3dF();
		Object o = no.get("x");
		if (o != null && o instanceof Number) v.X = (float)((Number)o).doubleValue();
		if (no.containsKey("y")) { o = no.get("y"); if (o != null && o instanceof Number) v.Y = (float)((Number)o).doubleValue(); }
		if (no.containsKey("z")) { o = no.get("z"); if (o != null && o instanceof Number) v.Z = (float)((Number)o).doubleValue(); }
		return v;
	}

	/**
	 * Takes either one vector3d object or three numbers. With three numbers they also form an
	 * opaque color for Color and the other color properties. Example: (255, 128.9, 0) gives
	 * getClr(255, 255, 128, 0). A single number is used as the packed color directly.
	 */
	public void ccbSetSceneNodeProperty(int jsref, String name, Object vArg0, Object vArg1, Object vArg2)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return;

		if (vArg0 == null) return;

		// arg0 to arg2 stay 0 unless a vector3d or three numbers were passed, so Position given a
		// single number sets (0, 0, 0).
		double arg0=0, arg1=0, arg2=0;

		// try to extract vector3d object from it
		Vect3dF v = getVectorFromJSObject(vArg0);

		// parse int from it; script numbers arrive as Double, packed colours above 0x7fffffff too
		int iarg0=0;
		// Example: 0xff00ff00 arrives as the number 4278255360; longValue keeps it whole and the
		// int cast keeps its low 32 bits, giving the same bit pattern as the int -16711936.
		if (vArg0 != null && vArg0 instanceof Number)
			iarg0 = (int)((Number)vArg0).longValue();

		if (v!= null)
		{
			arg0 = v.X;
			arg1 = v.Y;
			arg2 = v.Z;
		}
		else
			// a missing argument arrives as the string "undefined"
			if (vArg0 != null && vArg1 instanceof Number && vArg2 instanceof Number)
			{
				arg0 = (vArg0 != null && vArg0 instanceof Number) ? ((Number)vArg0).doubleValue() : 0;
				arg1 = (vArg1 != null && vArg1 instanceof Number) ? ((Number)vArg1).doubleValue() : 0;
				arg2 = (vArg2 != null && vArg2 instanceof Number) ? ((Number)vArg2).doubleValue() : 0;

				iarg0 = ColorTool.getClr(255, (int)Math.floor(arg0), (int)Math.floor(arg1), (int)Math.floor(arg2));
			}

		// Each typed view is null unless the node has that type, and each branch below tests the
		// view it needs.
		CameraSceneNode cam = null;
		if (n instanceof CameraSceneNode) cam = (CameraSceneNode)n;	

		FlaceAnimatedMeshSceneNode m = null;
		if (n instanceof FlaceAnimatedMeshSceneNode) m = (FlaceAnimatedMeshSceneNode)n;
	
		FlaceLightSceneNode l = null;
		if (n instanceof FlaceLightSceneNode) l = (FlaceLightSceneNode)n;

		Flace2DOverlaySceneNode overlay = null;
		if (n instanceof Flace2DOverlaySceneNode) overlay = (Flace2DOverlaySceneNode)n;

		// Branch order matters: Visible, Position, Rotation and Scale work on any node, and for 2D
		// overlays every other name goes to setSceneNodePropertyFromOverlay, so overlays never
		// reach the camera, mesh or light branches.
		if (name.equals("Visible"))
		{
			if (vArg0 instanceof Boolean)
				n.Visible = (Boolean)vArg0;
			else if (vArg0 instanceof Number)
				n.Visible = ((Number)vArg0).intValue() != 0;
		}
		else if (name.equals("Position"))
		{
			n.Pos.X = (float)arg0;
			n.Pos.Y = (float)arg1;
			n.Pos.Z = (float)arg2;
		}
		else if (name.equals("Rotation"))
		{
			n.Rot.X = (float)arg0;
			n.Rot.Y = (float)arg1;
			n.Rot.Z = (float)arg2;
		}
		else if (name.equals("Scale"))
		{
			n.Scale.X = (float)arg0;
			n.Scale.Y = (float)arg1;
			n.Scale.Z = (float)arg2;
		}
		else if (overlay != null)
		{
			setSceneNodePropertyFromOverlay(overlay, name, vArg0, iarg0);
		}
		else if (name.equals("Target"))
		{
			if (cam != null)
				cam.setTarget(new Vect3dF((float)arg0, (float)arg1, (float)arg2));
		}
		else if (name.equals("UpVector"))
		{
			if (cam != null)
				cam.UpVector = new Vect3dF((float)arg0, (float)arg1, (float)arg2);
		}
		else if (name.equals("FieldOfView_Degrees"))
		{
			// Degrees from scripts are converted to radians for the camera.
			if (cam != null && vArg0 instanceof Number)
				cam.setFov(Core.degToRad(((Number)vArg0).floatValue()));
		}
		else if (name.equals("AspectRatio"))
		{
			if (cam != null && vArg0 instanceof Number)
				cam.setAspectRatio(((Number)vArg0).floatValue());
		}
		else if (name.equals("Animation"))
		{
			if (m != null && vArg0 instanceof String)
			{
				setSceneNodeAnimation(m, (String)vArg0);
			}
		}
		else if (name.equals("Looping"))
		{
			if (m != null && vArg0 instanceof Boolean)
				m.setLoopMode((Boolean)vArg0);
			else if (m != null && vArg0 instanceof Number)
				m.setLoopMode(((Number)vArg0).intValue() != 0);

		}
		else if (name.equals("FramesPerSecond"))
		{
			// Scripts give frames per second and the mesh takes frames per millisecond, so 30
			// becomes 0.03; the getter multiplies by 1000 again.
			if (m != null && vArg0 instanceof Number)
				m.setAnimationSpeed(((Number)vArg0).floatValue()*0.001f);
		}
		else if (name.equals("AnimationBlending"))
		{
			// This branch casts without a type check, so the script must pass a boolean here,
			// while Looping also accepts numbers.
			if (m != null)
				m.AnimationBlendingEnabled = (Boolean)vArg0;
		}
		else if (name.equals("BlendTimeMs"))
		{
			if (m != null)
				m.BlendTimeMs = ((Number)vArg0).intValue();
		}
		else if (name.equals("Radius"))
		{
			if (l != null && vArg0 instanceof Number)
				l.LightData.radius = ((Number)vArg0).floatValue();
		}
		else if (name.equals("Color"))
		{
			// Uses the packed color in iarg0, which comes from either a single number or three
			// channel values.
			if (l != null)
				l.LightData.color = ColorTool.getColorF(iarg0);
		}
		else if (name.equals("Direction"))
		{
			if (l != null)
			{
				l.LightData.Direction = new Vect3dF((float)arg0, (float)arg1, (float)arg2);
				l.LightData.Direction.normalize();
			}
		}
		else if (name.equals("BackgroundColor"))
		{
			// Only the root node carries the scene background color; other ids are ignored.
			if (n == CurrentlyActiveScene.RootNode)
				CurrentlyActiveScene.BackgroundColor = iarg0;
		}
		else if (name.equals("AmbientLight"))
		{
			// Applies to the active scene whatever node id is given.
			CurrentlyActiveScene.RootNode.TheSceneManager.setAmbientLight(ColorTool.getColorF(iarg0));
		}
		else if (name.equals("Name"))
		{
			if (vArg0 instanceof String)
				n.Name = (String)vArg0;
		}
	}

	/**
	 * Reads one argument three ways: as a number (0.0 when not a number), as a string (empty when
	 * not a string) and as a flag (the boolean itself, or whether the number is nonzero). Because
	 * a0 starts as 0.0, a numeric property given a non-number is set to 0.
	 */
	private void setSceneNodePropertyFromOverlay(Flace2DOverlaySceneNode overlay, String prop, Object vArg0, int iarg0)
	{
		Number a0 = 0.0;
		if (vArg0 instanceof Number)
			a0 = (Number)vArg0;		

		String saddArg0="";
		if (vArg0 instanceof String)
			saddArg0 = (String)vArg0;

		boolean baddArg0 = false;

		if (vArg0 instanceof Boolean)
			baddArg0 = (Boolean)vArg0;
		else
			baddArg0 = a0 != null && a0.intValue() != 0;


		// The names in this chain and the next one are distinct, so at most one branch runs per
		// call. Percent values are stored as fractions, so 50 becomes 0.5.
		if (prop.equals("Position Mode"))
			overlay.SizeModeIsAbsolute = saddArg0 != null && saddArg0.equals("absolute (pixels)");
		else
			if (prop.equals("Pos X (percent)") && a0 != null)
				overlay.PosRelativeX = a0.floatValue() / 100.0f;

		if (prop.equals("Pos Y (percent)") && a0 != null)
			overlay.PosRelativeY = a0.floatValue() / 100.0f;
		else if (prop.equals("Width (pixels)") && a0 != null)
			overlay.SizeAbsoluteWidth = a0.intValue();
		else if (prop.equals("Height (pixels)") && a0 != null)
			overlay.SizeAbsoluteHeight = a0.intValue();
		else if (prop.equals("Pos X (pixels)") && a0 != null)
			overlay.PosAbsoluteX = a0.intValue();
		else if (prop.equals("Pos Y (pixels)") && a0 != null)
			overlay.PosAbsoluteY = a0.intValue();
		else if (prop.equals("Width (percent)") && a0 != null)
			overlay.SizeRelativeWidth = a0.floatValue() / 100.0f;
		else if (prop.equals("Height (percent)") && a0 != null)
			overlay.SizeRelativeHeight = a0.floatValue() / 100.0f;
		else if (prop.equals("Alpha") && a0 != null)
		{
			// Only the low 8 bits are kept, so 300 becomes 44. The RGB part of the background
			// color stays, so alpha 128 on 0xff336699 gives 0x80336699.
			int alpha = a0.intValue() & 0xff;

			overlay.BackGroundColor = (overlay.BackGroundColor & 0x00ffffff) | (alpha << 24);
		}
		else if (prop.equals("Image"))
		{
			overlay.Tex = TheTextureManager.getTextureFromName(saddArg0);
		}
		else if (prop.equals("Background Color") && a0 != null)
		{
			overlay.BackGroundColor = iarg0;
		}
		else if (prop.equals("Draw Text") && a0 != null)
			overlay.DrawText = baddArg0;
		else if (prop.equals("TextColor") && a0 != null)
			overlay.TextColor = iarg0;
		else if (prop.equals("Text") && saddArg0 != null)
		{
			overlay.Text = saddArg0;
		}

	}

	/**
	 * Mirrors setSceneNodePropertyFromOverlay for reading: percent fields are scaled back by 100,
	 * so 0.5 reads as 50, and pixel sizes, colors and alpha come back through setRetFloat. An
	 * unknown name leaves ret unset.
	 */
	private void getSceneNodePropertyFromOverlay(Flace2DOverlaySceneNode overlay, String prop, jsretobj ret)
	{
		if (prop.equals("Position Mode"))
			ret.setRetBool(overlay.SizeModeIsAbsolute);
		else
			if (prop.equals("Pos X (percent)"))
				ret.setRetFloat(overlay.PosRelativeX * 100.0f);

		if (prop.equals("Pos Y (percent)"))
			ret.setRetFloat(overlay.PosRelativeY * 100.0f);
		else if (prop.equals("Width (pixels)"))
			ret.setRetFloat(overlay.SizeAbsoluteWidth);
		else if (prop.equals("Height (pixels)"))
			ret.setRetFloat(overlay.SizeAbsoluteHeight);
		else if (prop.equals("Pos X (pixels)"))
			ret.setRetFloat(overlay.PosAbsoluteX);
		else if (prop.equals("Pos Y (pixels)"))
			ret.setRetFloat(overlay.PosAbsoluteY);
		else if (prop.equals("Width (percent)"))
			ret.setRetFloat(overlay.SizeRelativeWidth * 100.0f);
		else if (prop.equals("Height (percent)"))
			ret.setRetFloat(overlay.SizeRelativeHeight * 100.0f);
		else if (prop.equals("Alpha"))
			ret.setRetFloat(ColorTool.getAlpha(overlay.BackGroundColor));
		else if (prop.equals("Image"))
		{
			ret.setRetString(overlay.Tex != null ? overlay.Tex.Name : null);
		}
		else if (prop.equals("Background Color"))
			ret.setRetFloat(overlay.BackGroundColor);
		else if (prop.equals("Draw Text"))
			ret.setRetBool(overlay.DrawText);
		else if (prop.equals("TextColor"))
			ret.setRetFloat(overlay.TextColor);
		else if (prop.equals("Text"))
			ret.setRetString(overlay.Text);
	}

	/**
	 * Packs the named property into a jsretobj for the ccbGetSceneNodeProperty wrapper. An unknown
	 * id or name gives null, while a known name on a node of the wrong type, such as Target on a
	 * mesh, returns ret with nothing set. For overlays, every name other than Visible, Position,
	 * PositionAbs, Rotation and Scale goes to the overlay reader, so even unknown names return
	 * ret.
	 */
	public Object ccbGetSceneNodePropertyImpl(int jsref, String name)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n == null) return null;

		jsretobj ret = new jsretobj();

		CameraSceneNode cam = null;
		if (n instanceof CameraSceneNode) cam = (CameraSceneNode)n;		

		FlaceAnimatedMeshSceneNode m = null;
		if (n instanceof FlaceAnimatedMeshSceneNode) m = (FlaceAnimatedMeshSceneNode)n;

		FlaceLightSceneNode l = null;
		if (n instanceof FlaceLightSceneNode) l = (FlaceLightSceneNode)n;		

		Flace2DOverlaySceneNode overlay = null;
		if (n instanceof Flace2DOverlaySceneNode) overlay = (Flace2DOverlaySceneNode)n;

		if (name.equals("Visible"))
		{
			ret.setRetBool(n.Visible);
		}
		else if (name.equals("Position"))
		{
			jsretvector3d v = new jsretvector3d((double)n.Pos.X, (double)n.Pos.Y, (double)n.Pos.Z);
			ret.setRetVect(v);
		}
		else if (name.equals("PositionAbs"))
		{
			// PositionAbs can only be read; the setter has no branch for it.
			Vect3dF abspos = n.getAbsolutePosition();
			jsretvector3d v = new jsretvector3d((double)abspos.X, (double)abspos.Y, (double)abspos.Z);
			ret.setRetVect(v);
		}
		else if (name.equals("Rotation"))
		{
			jsretvector3d v = new jsretvector3d((double)n.Rot.X, (double)n.Rot.Y, (double)n.Rot.Z);
			ret.setRetVect(v);
		}
		else if (name.equals("Scale"))
		{
			jsretvector3d v = new jsretvector3d((double)n.Scale.X, (double)n.Scale.Y, (double)n.Scale.Z);
			ret.setRetVect(v);
		}
		else if (overlay != null)
		{
			getSceneNodePropertyFromOverlay(overlay, name, ret);
		}
		else if (name.equals("Target"))
		{
			if (cam != null)
			{
				jsretvector3d v = new jsretvector3d((double)cam.Target.X, (double)cam.Target.Y, (double)cam.Target.Z);
				ret.setRetVect(v);
			}
		}
		else if (name.equals("UpVector"))
		{
			if (cam != null)
			{
				jsretvector3d v = new jsretvector3d((double)cam.UpVector.X, (double)cam.UpVector.Y, (double)cam.UpVector.Z);
				ret.setRetVect(v);
			}
		}
		else if (name.equals("FieldOfView_Degrees"))
		{
			if (cam != null)
			{
				double ang = cam.Fovy;
				ang = Core.radToDeg((float)ang);
				ret.setRetFloat((float)ang);
			}
		}
		else if (name.equals("AspectRatio"))
		{
			if (cam != null)
			{
				double asp = cam.Aspect;
				ret.setRetFloat((float)asp);
			}
		}
		else if (name.equals("Animation"))
		{
			// Always an empty string; the current animation name is not read back.
			ret.setRetString("");
		}
		else if (name.equals("Looping"))
		{
			if (m != null)
			{
				boolean loop = m.Looping;
				ret.setRetBool(loop);
			}
		}
		else if (name.equals("FramesPerSecond"))
		{
			if (m != null)
			{
				double fps = m.FramesPerSecond * 1000.0f;
				ret.setRetFloat((float)fps);
			}
		}
		else if (name.equals("AnimationBlending"))
		{
			if (m != null)
				ret.setRetBool(m.AnimationBlendingEnabled);
		}
		else if (name.equals("BlendTimeMs"))
		{
			if (m != null)
				ret.setRetFloat(m.BlendTimeMs);
		}
		else if (name.equals("Radius"))
		{
			if (l != null)
				ret.setRetFloat(l.LightData.radius);
		}
		else if (name.equals("Name"))
		{
			ret.setRetString(n.Name);
		}
		else if (name.equals("Type"))
		{
			String type = n.getTypeAsString();
			ret.setRetString(type);
		}
		else return null;

		return ret;
	}

	public void ccbSetSceneNodePositionWithoutCollision(int nJSRef, float x, float y, float z)
	{
		SceneNode n = getSceneNodeFromJSRef(nJSRef);
		if (n == null) return;

		n.Pos.X = x;
		n.Pos.Y = y;
		n.Pos.Z = z;

		// find collision animator and reset it, as it has seen the last position

		AnimatorCollisionResponse res = (AnimatorCollisionResponse)n.findAnimator((AnimatorCollisionResponse.class));

		if (res != null)
			res.reset();
	}

	/**
	 * Coordinates are corners and the renderer takes origin and size, so (10, 20) to (110, 70)
	 * draws 100 by 50 pixels.
	 */
	public void ccbDrawColoredRectangle(long color, int x1, int y1, int x2, int y2) 
	{
		// long: an opaque colour such as 0xff00ff00 is above the int range in a script
		if (IsInDrawCallback && TheRenderer != null)
			TheRenderer.draw2DRectangle(x1, y1, x2-x1, y2-y1, (int)color, true);
	}

	public void ccbDrawTextureRectangle(int color, int x1, int y1, int x2, int y2)
	{
		if (IsInDrawCallback && TheRenderer != null)
			TheRenderer.draw2DRectangle(x1, y1, x2-x1, y2-y1, 0xff000000, true);
	}

	public void ccbDrawTextureRectangleWithAlpha(int color, int x1, int y1, int x2, int y2)
	{
		if (IsInDrawCallback && TheRenderer != null)
			TheRenderer.draw2DRectangle(x1, y1, x2-x1, y2-y1, 0xff000000, true);
	}

	/**
	 * Returns a jsretobj that the ccbGet3DPosFrom2DPos wrapper turns into a vector3d, or null when
	 * no position is found.
	 */
	public Object ccbGet3DPosFrom2DPosImpl(double x, double y)
	{
		Vect3dF pos = SceneCollisionManager.get3DPositionFrom2DPosition(TheDisplayEngine.getRenderer(), x, y);
		if (pos == null) return null;

		jsretobj ret = new jsretobj();
		ret.setRetVect(new jsretvector3d(pos.X, pos.Y, pos.Z));

		return ret;
	}

	/**
	 * Returned to scripts directly rather than through a wrapper; x and y hold the screen position
	 * and z is always 0.
	 */
	public jsretvector3d ccbGet2DPosFrom3DPos(float x, float y, float z)
	{
		Vect2dF pos = TheDisplayEngine.getRenderer().get2DPosFrom3DPos(new Vect3dF(x, y, z));
		if (pos == null) return null;

		return new jsretvector3d(pos.X, pos.Y, 0.0);
	}

	/**
	 * Needs an active scene with a collision world. Without one, or when the line hits nothing,
	 * null reaches the wrapper, which then returns null.
	 */
	public Object ccbGetCollisionPointOfWorldWithLineImpl(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		if (CurrentlyActiveScene == null)
			return null;

		MetaTriangleSelector world = CurrentlyActiveScene.TheSceneManager.CollisionWorld;
		if (world == null)
			return null;

		Vect3dF from =  new Vect3dF((float)x1, (float)y1, (float)z1);
		Vect3dF to =  new Vect3dF((float)x2, (float)y2, (float)z2);

		Vect3dF pos = SceneCollisionManager.getCollisionPointOfWorldWithLine(	world, from, to, true, true);
		if (pos != null)
		{
			jsretobj ret = new jsretobj();
			ret.setRetVect(new jsretvector3d(pos.X, pos.Y, pos.Z));
			return ret;
		}

		return null;
	}

	/**
	 * Tests the line against the node's bounding box in world space; false for unknown ids and for
	 * nodes whose absolute transformation is not yet set.
	 */
	public boolean ccbDoesLineCollideWithBoundingBoxOfSceneNode(int jsref, double x1, double y1, double z1, double x2, double y2, double z2)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n==null) return false;

		if (n.AbsoluteTransformation == null) return false;

		Vect3dF from =  new Vect3dF((float)x1, (float)y1, (float)z1);
		Vect3dF to =  new Vect3dF((float)x2, (float)y2, (float)z2);

		// test against the transformed bounding box
		return n.getTransformedBoundingBox().intersectsWithLine( from, to);
	}

	/**
	 * The input and screen queries return 0 when no display engine has been set.
	 */
	public int ccbGetMousePosX()
	{
		return TheDisplayEngine != null ? TheDisplayEngine.getMouseX() : 0;
	}

	public int ccbGetMousePosY()
	{
		return TheDisplayEngine != null ? TheDisplayEngine.getMouseY() : 0;
	}

	public int ccbGetScreenWidth()
	{
		return TheDisplayEngine != null ? TheDisplayEngine.getFrameRectWidth() : 0;
	}

	public int ccbGetScreenHeight()
	{
		return TheDisplayEngine != null ? TheDisplayEngine.getFrameRectHeight() : 0;
	}

	/**
	 * Returns whether the display engine accepted the scene change.
	 */
	public boolean ccbSwitchToScene(String filename)
	{
		if (TheDisplayEngine.gotoScene(filename, false))
			return true;

		return false;
	}	


	// Sound

	public void ccbPlaySound(String name)
	{
		// Sounds are looked up by name; unknown names and a missing sound manager are ignored.
		if (TheSoundManager == null)
			return;

		SoundRef src = TheSoundManager.getSoundFromName(name);
		if (src != null)
			TheSoundManager.play2D(src, false);
	}

	public void ccbStopSound(String name)
	{
		if (TheSoundManager == null)
			return;

		SoundRef src = TheSoundManager.getSoundFromName(name);
		if (src != null)
			TheSoundManager.stopSound(src);
	}

	public void ccbCleanMemory()
	{
		Renderer r = TheDisplayEngine.getRenderer();
		if (r != null)
		{
			r.cleanMemory();
		}
	}

	/**
	 * Runs a stored action handler by the id that registerExtensionScriptActionHandler returned.
	 * The parent is the node whose id is given as a number, or the root node when none is given or
	 * the id is unknown. Ids outside the list are ignored.
	 */
	public void ccbInvokeAction(int nActionID, Object vParent)
	{
		if (CurrentlyActiveScene == null)
			return;

		SceneNode parent = null;

		if (vParent != null && vParent instanceof Number)
		{
			int nParent = ((Number)vParent).intValue();
			parent = getSceneNodeFromJSRef(nParent);
		}

		if (parent== null)
			parent = CurrentlyActiveScene.RootNode;

		if (nActionID < 0 || nActionID >= StoredExtensionScriptActionHandlers.size())
			return;

		ActionHandler handl = StoredExtensionScriptActionHandlers.get(nActionID);
		if (handl != null)
			handl.execute(parent);	
	}

	public void ccbSetCursorVisible()
	{
		// not supported on android
	}

	public void ccbSetCloseOnEscapePressed()
	{

	}

	/**
	 * Returns the name unchanged; material textures are looked up by name when a property is set.
	 */
	public String ccbLoadTexture(String name)
	{
		return name;
	}

	public void ccbEndProgram()
	{
		// not supported on android.
	}

	/**
	 * Always -1, so scripts get no material id here.
	 */
	public int ccbCreateMaterial(String vshader, String pshader, int matType, Object userData)
	{
		return -1;
	}

	public void ccbSetShaderConstant(int jsref, String name, double x, double y, double z, double w)
	{
		// not supported on android.
	}	

	public void ccbUpdatePhysicsGeometry()
	{
		// not supported on android.
	}

	public void ccbSetPhysicsVelocity(int jsref, double a, double b, double c)
	{
		// not supported on android.
	}

	/**
	 * Returns the value as a string, int or float according to the variable's type, or null when
	 * getVariable returns null or the type is none of these.
	 */
	public Object ccbGetCopperCubeVariable(String name)
	{
		FlaceVariable v = FlaceVariable.getVariable(name, false, CurrentlyActiveScene != null ? CurrentlyActiveScene.TheSceneManager : null);
		if (v==null)
			return null;

		if (v.isString())
			return v.getValueAsString();
		else if (v.isInt())
			return v.getValueAsInt();
		else if (v.isFloat())
			return v.getValueAsFloat();
		else
			return null;
	}

	/**
	 * Doubles, the form script numbers arrive in, are stored as floats; any other non-null value
	 * is stored as its string form, so Boolean true becomes "true". A null value leaves the
	 * variable unchanged, but it is still saved back.
	 */
	public void ccbSetCopperCubeVariable(String name, Object vArg1)
	{
		SceneManager mgr = CurrentlyActiveScene != null ? CurrentlyActiveScene.TheSceneManager : null;

		FlaceVariable v = FlaceVariable.getVariable(name, true, mgr);
		if (v==null)
			return;

		if (vArg1 instanceof Double)
			v.setValueAsFloat((float)((Double)vArg1).doubleValue());
		else if (vArg1 != null) // String
		{
			String arg1 = vArg1.toString();
			v.setValueAsString(arg1);
		}

		FlaceVariable.saveContentOfPotentialTemporaryVariableIntoSource(v, mgr);
	}

	public void ccbWriteFileContent(String name, Object vArg1)
	{
		// not supported on android.
	}

	public Object ccbReadFileContent(String name)
	{	
		// not supported on android.
		return null;
	}

	public String ccbGetPlatform()
	{
		return "android";
	}

	public void system(String name)
	{
		// not supported on android.
	}

	public void print(String s)
	{
		System.out.println(s);
	}

	/**
	 * Called by the script-side register and unregister functions with the array length.
	 */
	public void ccbInternalSetRegisteredFunctionCount(int cnt)
	{
		FrameEventFunctionsRegistered = cnt;
	}

	/**
	 * Forwards the two flags to the animator whose script is running; with no such animator the
	 * call does nothing.
	 */
	public void ccbRegisterBehaviorEventReceiver(boolean onodeenter, boolean onodemove)
	{
		if (CurrentlyRunningExtensionScriptAnimator != null)
		{
			CurrentlyRunningExtensionScriptAnimator.setAcceptsEvents(onodeenter, onodemove);
		}
	}	
	
	public void setCurrentlyRunningExtensionScriptAnimator(AnimatorExtensionScript a)
	{
		CurrentlyRunningExtensionScriptAnimator = a;
	}
	
	public void setActiveScene(FlaceScene sceneproxy)
	{
		CurrentlyActiveScene = sceneproxy;
	}
	
	// Sets an animation to a node like in CopperCube (with 3 different behaviours depending on animation set name: ALL, NONE or from available list)

	private void setSceneNodeAnimation(FlaceAnimatedMeshSceneNode node, String animationName)
	{
		// A named range loops Begin to End and sets its own speed when its FPS is nonzero.
		// Otherwise all, in any case, loops every frame, none sets a 0 to 0 loop, and any other
		// name changes nothing.
		SkinnedMesh m = (SkinnedMesh)node.Mesh;
		if (m == null)
			return;

		NamedAnimationRange animation = m.getNamedAnimationRangeByName(animationName);
		if (animation != null)
		{
			node.setFrameLoop((int)animation.Begin, (int)animation.End);
			if (animation.FPS != 0)
				node.setAnimationSpeed(animation.FPS);
		}
		else
			if (animationName != null)
			{
				// Set all frames looped or none looped if animation name just says "all" or "none"
				String s = animationName.toLowerCase();
				if (s.equals("all"))
					node.setFrameLoop(0, m.getFrameCount());
				else 
					if (s.equals("none"))
						node.setFrameLoop(0, 0);
			}
	}

	// doing HTTP requests

	private int LastHTTPRequestID = 0;
	/**
	 * Requests that have started and have not yet delivered a result or been cancelled.
	 */
	private ArrayList<HTTPRequestConnectionThread> RunningRequests = new ArrayList<HTTPRequestConnectionThread>();

	/**
	 * Ids start at 1 and grow by one per request. The task is listed before it starts so
	 * ccbCancelHTTPRequest can find it; the result arrives later through
	 * doCallbacksAfterRequestFinished.
	 */
	public int ccbDoHTTPRequestImpl(String url)
	{
		++LastHTTPRequestID;

		HTTPRequestConnectionThread thread = new HTTPRequestConnectionThread(LastHTTPRequestID, this); 

		RunningRequests.add(thread);

		thread.execute(url);

		return LastHTTPRequestID;
	}

	/**
	 * Commands go to the node's game AI animator: cancel, moveto with a vector3d target, or attack
	 * with a target node id given as an int or a whole double (3.0 gives 3). Unknown commands and
	 * unresolved targets are ignored.
	 */
	public void ccbAICommand(int jsref, String command, Object param1)
	{
		SceneNode n = getSceneNodeFromJSRef(jsref);
		if (n==null) return;
		
		AnimatorGameAI ai = (AnimatorGameAI)n.findAnimator(AnimatorGameAI.class);
		if (ai == null)
			return;
		
		if (command.equals("cancel"))
			ai.aiCommandCancel(n);
		else
			if (command.equals("moveto"))
			{
				Vect3dF v = getVectorFromJSObject(param1);
				if (v != null)
					ai.moveToTarget(n, v, n.getAbsolutePosition(), FlaceTimer.getTime());			
			}
			else
				if (command.equals("attack"))
				{
					int i = -1;
					if (param1 instanceof Integer)
						i = (Integer)param1;
					else if (param1 instanceof Double)
						i = ((Double)param1).intValue();
					
					if (i != -1)
					{
						SceneNode targetnode = getSceneNodeFromJSRef(i);
						if (targetnode != null)
						{								
							ai.attackTarget(n, targetnode, targetnode.getAbsolutePosition(), n.getAbsolutePosition(), FlaceTimer.getTime());
						}
					}				
				}
	}


	/**
	 * Node reported by ccbGetCurrentNode; it is set from outside, and -1 is reported while it is
	 * null.
	 */
	public SceneNode currentNode = null;

	public int ccbGetCurrentNode()
	{
		return getJSRefFromSceneNode(currentNode);
	}

	/**
	 * Cancels the task if it is still listed, then runs the script finish routine with empty data,
	 * so a registered callback runs once with that data and is removed. A cancelled AsyncTask does
	 * not call onPostExecute, so the callback does not run a second time; if the request already
	 * finished, the finish call finds no entry.
	 */
	public void ccbCancelHTTPRequest(int id)
	{
		// finish the request with empty data so the registered callback is called and removed
		String code = "ccbDoHTTPRequestFinishImpl(" + id + ", \"\");";

		for (int i=0; i<RunningRequests.size(); ++i)
		{
			HTTPRequestConnectionThread t = RunningRequests.get(i);
			if (t.ID==id)
			{
				try 
				{
					t.cancel(true);
				}
				catch(Exception ex)
				{

				}
				RunningRequests.remove(i);
				break;
			}
		}

		executeCode(code, "cancelHTTPRequest");
	}

	private void removeRunningRequestWithId(int id)
	{
		for (int i=0; i<RunningRequests.size(); ++i)
		{
			HTTPRequestConnectionThread t = RunningRequests.get(i);
			if (t.ID==id)
			{
				RunningRequests.remove(i);
				break;
			}
		}
	}

	/**
	 * Removes the finished request from the running list, then passes its id and content to the
	 * script finish routine.
	 */
	public void doCallbacksAfterRequestFinished(int id, String content)
	{
		removeRunningRequestWithId(id);
		exeucteFunctionWithIntAndStringParam("ccbDoHTTPRequestFinishImpl", id, content);
	}

	// HTTP Request running in another thread.

	private class HTTPRequestConnectionThread extends AsyncTask<String, Void, String>
	{	
		public int ID;
		/**
		 * Collects the body as it is read; it is delivered even when reading stopped early.
		 */
		public StringBuffer strResponse;

		/**
		 * Instance that receives the finished result.
		 */
		ScriptingInterface TheScriptingInterface;


		public HTTPRequestConnectionThread(int id, ScriptingInterface sc)
		{
			ID = id;
			TheScriptingInterface = sc;
			strResponse = new StringBuffer();
		}

		/**
		 * Runs off the main thread; only the first parameter is used, as the URL.
		 */
		@Override
		protected String doInBackground(String... params) 
		{
			String url = params[0];
			request(url);

			return "";
		}

		/**
		 * Reads the whole body line by line into strResponse, joining lines with a newline and
		 * adding none at the end, so a body of "a", line break, "b", line break becomes "a\nb".
		 * Errors while opening or reading are swallowed, leaving whatever was read, possibly
		 * nothing. Returns false only when the connection cannot be opened.
		 */
		public boolean request(String url) 
		{
			HttpURLConnection conn;
			try { conn = (HttpURLConnection)(new URL(url)).openConnection();
			} catch (Exception x) { return false; }

			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = r.readLine()) != null) {
					// Stops reading once cancellation has been requested.
					if (this.isCancelled()) break;
					if (strResponse.length() != 0) strResponse.append("\n");
					strResponse.append(line);
				}
			} catch (Exception x) { }
			finally {
				if (conn != null) 
					try 
					{conn.disconnect();} 
				catch (Exception e2) {}
				
			}	

			return true;
		} // end request	

		/**
		 * AsyncTask runs this on the main thread after doInBackground, so script callbacks are
		 * evaluated there.
		 */
		@Override
		protected void onPostExecute(String result) 
		{
			// fire event that url is complete and execute callback
			TheScriptingInterface.doCallbacksAfterRequestFinished(ID, strResponse.toString());
		}
	}
}
