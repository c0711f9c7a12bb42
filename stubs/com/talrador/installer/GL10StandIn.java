/*
 * Stand-in for the device's OpenGL ES driver, for the start and the tests on a machine with no GL:
 * a plain stand-in that makes a GL10 (a java.lang.reflect.Proxy) whose glGetString answers the
 * renderer and vendor given to create(renderer, vendor). Hand it to StubView.getRenderer().onSurfaceCreated.
 * Every other GL call does nothing (and returns 0 where it returns a number).
 */
package com.talrador.installer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GL10StandIn implements InvocationHandler {
	
	private final String renderer;
	private final String vendor;
	
	private GL10StandIn(String renderer, String vendor) {
		this.renderer = renderer;
		this.vendor = vendor;
	}
	
	/**
	 * A GL10 whose glGetString answers renderer for GL_RENDERER and vendor for GL_VENDOR.
	 */
	public static GL10 create(String renderer, String vendor) {
		return (GL10) Proxy.newProxyInstance(GL10StandIn.class.getClassLoader(), new Class<?>[] { GL10.class },
				new GL10StandIn(renderer, vendor));
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		
		if (name.equals("glGetString")) {
			int which = (Integer) args[0];
			if (which == GL10.GL_RENDERER) {
				return renderer;
			}
			if (which == GL10.GL_VENDOR) {
				return vendor;
			}
			return null;
		}
		if (name.equals("toString")) {
			return "GL10StandIn(" + renderer + ", " + vendor + ")";
		}
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (method.getReturnType() == int.class) {
			return 0;
		}
		return null;
	}
}
