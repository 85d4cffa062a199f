/*
 * Builds an AndroidActivityListener that forwards Activity lifecycle and key events to public
 * static methods of a class loaded by name. For each event, the parameter types are read from the
 * matching AndroidActivityListener method. A static method is then looked up first with those full
 * types, then without the first parameter, and otherwise the event gets a no-op. The chosen
 * proxies are fixed at construction. At call time failures are logged and swallowed, and the key
 * handlers report false when the target returns nothing.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidActivityListeners {

    /**
     * Tries to load a class with the specified name, and inject
     * {@link android.app.Activity} lifecycle events into its static methods.
     *
     * <p>
     *     The callbacks are optional, which means it doesn't fail if
     *     the class does not implement required callbacks.
     * </p>
     * <p>
     *     However, you can receive callback even if the class does
     *     not implement a static method. In this case the function
     *     does nothing, but at least will not fall.
     * </p>
     *
     * @param className name of the class to load
     * @return instance of {@link AndroidActivityListener}
     * @throws ClassNotFoundException if the specified class was not found
     */
	public static AndroidActivityListener createStaticListener(String className) throws ClassNotFoundException {
		// Class.forName initializes the class, so its static initializers run here; a missing
		// class propagates as ClassNotFoundException.
		Class<?> cls = Class.forName(className);
		return new AndroidActivityListenerImpl(cls);
	}

    private static FunctionProxy createFunction(Class<?> cls, String functionName, Class<?>... parameterTypes) {
        try {
            // getMethod matches public methods by name and exact parameter types, so int must be
            // declared as int and not Integer.
            Method method = cls.getMethod(functionName, parameterTypes);
            return new StaticMethodProxy(method);
        } catch (NoSuchMethodException ex) {
            try {
                // The fallback drops the first parameter, e.g. onKeyDown(Activity, int, KeyEvent)
                // is retried as onKeyDown(int, KeyEvent). A method with no parameters goes
                // straight to the no-op.
                if (parameterTypes.length > 0) {
                    Class<?>[] shiftedParameterTypes = new Class<?>[parameterTypes.length - 1];
                    System.arraycopy(parameterTypes, 1, shiftedParameterTypes, 0, shiftedParameterTypes.length);
                    Method method = cls.getMethod(functionName, shiftedParameterTypes);
                    return new StaticMethodOptionalFirstArgumentProxy(method);
                }
            } catch (NoSuchMethodException ue) {
                // passthrough
            }
            return new EmptyFunction();
        }
    }

    private static FunctionProxy createFunction(Class<?> cls, Class<?> interfaceCls, String methodName) {
        // If the interface lacks the name, IllegalArgumentException is thrown during construction.
        // With overloads, the first match in getMethods order is used, and that order is
        // unspecified.
        return createFunction(cls, methodName, getMethodParameterTypes(interfaceCls, methodName));
    }

    private static Object callFunctionOrLog(Logger logger, FunctionProxy function, Object... args) {
        try {
            // Exceptions thrown by the target arrive wrapped in InvocationTargetException and are
            // logged here. Errors are not caught.
            return function.call(args);
        } catch (Exception ex) {
            logger.error("Failed to call method", ex);
            return null;
        }
    }

    private static Class<?>[] getMethodParameterTypes(Class<?> interfaceCls, String methodName) {
        for (Method method : interfaceCls.getMethods()) {
            if (methodName.equals(method.getName())) {
                return method.getParameterTypes();
            }
        }
        throw new IllegalArgumentException(String.format(Locale.ENGLISH, "No method %s in class %s", methodName, interfaceCls.getName()));
    }

	/**
	 * Holds one proxy per supported event, resolved once against the loaded class.
	 */
	private static class AndroidActivityListenerImpl extends AndroidActivityListener {

		private final Logger _log = LoggerFactory.getLogger(getClass());

		private final FunctionProxy onActivityResult;
		private final FunctionProxy onKeyDown;
		private final FunctionProxy onKeyUp;
		private final FunctionProxy onPause;
		private final FunctionProxy onRestart;
		private final FunctionProxy onResume;
		private final FunctionProxy onSaveInstanceState;
		private final FunctionProxy onStart;
		private final FunctionProxy onStop;

		public AndroidActivityListenerImpl(Class<?> cls) {
            onKeyDown = createFunction(cls, AndroidActivityListener.class, "onKeyDown");
            onKeyUp = createFunction(cls, AndroidActivityListener.class, "onKeyUp");
            onRestart = createFunction(cls, AndroidActivityListener.class, "onRestart");
            onStart = createFunction(cls, AndroidActivityListener.class, "onStart");
            onStop = createFunction(cls, AndroidActivityListener.class, "onStop");
            onPause = createFunction(cls, AndroidActivityListener.class, "onPause");
            onResume = createFunction(cls, AndroidActivityListener.class, "onResume");
            onSaveInstanceState = createFunction(cls, AndroidActivityListener.class, "onSaveInstanceState");
            onActivityResult = createFunction(cls, AndroidActivityListener.class, "onActivityResult");
		}

		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            Object result = callFunctionOrLog(_log, onKeyDown, activity, keyCode, event);
            // Null comes from the no-op, from a void target or from a logged failure, and all of
            // these count as not handled. A non-Boolean return raises ClassCastException here,
            // outside the catch.
            return result != null ? (Boolean) result : false;
		}

		public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
            Object result = callFunctionOrLog(_log, onKeyUp, activity, keyCode, event);
            return result != null ? (Boolean) result : false;
		}

		public void onResume(Activity activity) {
            callFunctionOrLog(_log, onResume, activity);
		}

		public void onPause(Activity activity) {
            callFunctionOrLog(_log, onPause, activity);
		}

		public void onSaveInstanceState(Activity activity, Bundle bundle) {
            callFunctionOrLog(_log, onSaveInstanceState, activity, bundle);
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            callFunctionOrLog(_log, onActivityResult, activity, requestCode, resultCode, data);
		}

		@Override
		public void onRestart(Activity activity) {
            callFunctionOrLog(_log, onRestart, activity);
		}

		@Override
		public void onStart(Activity activity) {
            callFunctionOrLog(_log, onStart, activity);
		}

		@Override
		public void onStop(Activity activity) {
            callFunctionOrLog(_log, onStop, activity);
		}
	}

    private interface FunctionProxy {
        /**
         * Receives the event arguments in the interface's order, with the Activity first.
         */
        Object call(Object... args) throws Exception;
    }

    private static class StaticMethodProxy implements FunctionProxy {

        private final Method method;

        public StaticMethodProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // A null receiver makes this a static call, and reflection unboxes the arguments to
            // primitive parameters.
            return method.invoke(null, args);
        }
    }

    private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy {

        private final Method method;

        public StaticMethodOptionalFirstArgumentProxy(Method method) {
            this.method = method;
        }

        @Override
        public Object call(Object ... allArgs) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // Each caller passes the Activity first, so allArgs is never empty; that first
            // argument is dropped, e.g. (activity, 4, event) becomes (4, event).
            Object[] args = new Object[allArgs.length - 1];
            System.arraycopy(allArgs, 1, args, 0, args.length);
            return method.invoke(null, args);
        }
    }

    /**
     * Stands in for events the loaded class does not implement, so every event can still be
     * forwarded.
     */
    private static class EmptyFunction implements FunctionProxy {
        @Override
        public Object call(Object... args) {
            return null;
        }
    }
}
