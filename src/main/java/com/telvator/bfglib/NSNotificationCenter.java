package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Delivers notifications by name. An observer registers the name of a public method taking one
 * NSNotification; that method is called by reflection for every matching notification.
 */
public class NSNotificationCenter
{
	private static final String TAG = "NSNotificationCenter";

	private static NSNotificationCenter z_defaultCenter = null;

	/**
	 * One registration: who is called, which method, for which name, and from which sender (null:
	 * any sender).
	 */
	private static class Registration
	{
		Object observer;
		Method method;
		String name;
		Object sender;
	}

	private final Vector<Registration> registrations = new Vector<Registration>();
	/**
	 * Delayed posts run on the main thread; destroy removes the ones still pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized void initialize()
	{
		if (z_defaultCenter == null)
		{
			z_defaultCenter = new NSNotificationCenter();
		}
	}

	public static synchronized void destroy()
	{
		if (z_defaultCenter != null)
		{
			z_defaultCenter.handler.removeCallbacksAndMessages(null);
			z_defaultCenter.registrations.clear();
			z_defaultCenter = null;
		}
	}

	/**
	 * Null before initialize and after destroy.
	 */
	public static synchronized NSNotificationCenter defaultCenter()
	{
		return z_defaultCenter;
	}

	/**
	 * Registers observer.methodName(NSNotification) for notifications called name. With a non-null
	 * sender only notifications whose object is that sender are delivered. A method the observer
	 * lacks is logged and the registration skipped. Registering twice means being called twice.
	 */
	public void addObserver(Object observer, String methodName, String name, Object sender)
	{
		Method method;
		try
		{
			method = observer.getClass().getMethod(methodName, NSNotification.class);
			// Lets the call reach public methods of nested or non-public classes.
			method.setAccessible(true);
		}
		catch (NoSuchMethodException e)
		{
			Log.d(TAG, "addObserver: " + observer.getClass().getName() + " has no public method " + methodName + "(NSNotification); skipped");
			return;
		}

		Registration registration = new Registration();
		registration.observer = observer;
		registration.method = method;
		registration.name = name;
		registration.sender = sender;
		registrations.add(registration);
	}

	/**
	 * Drops every registration of observer.
	 */
	public void removeObserver(Object observer)
	{
		synchronized (registrations)
		{
			for (int i = registrations.size() - 1; i >= 0; --i)
			{
				if (registrations.get(i).observer == observer)
				{
					registrations.remove(i);
				}
			}
		}
	}

	/**
	 * Delivers the notification on the main thread after delayMillis (0: on the next turn of the
	 * main looper).
	 */
	public void postNotification(final NSNotification notification, long delayMillis)
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				deliver(notification);
			}
		}, delayMillis);
	}

	/**
	 * Delivers the notification at once, on the calling thread, through the default center.
	 * Nothing happens when there is no default center.
	 */
	public static void dispatchNotification(NSNotification notification)
	{
		NSNotificationCenter center = defaultCenter();
		if (center != null)
		{
			center.deliver(notification);
		}
	}

	private void deliver(NSNotification notification)
	{
		Log.d(TAG, "deliver " + notification.getName());

		// A copy, since observers may add or remove registrations while being called.
		ArrayList<Registration> copy = new ArrayList<Registration>(registrations);
		for (Registration registration : copy)
		{
			if (registration.name.equals(notification.getName()) &&
				(registration.sender == null || registration.sender == notification.getObject()))
			{
				try
				{
					registration.method.invoke(registration.observer, notification);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
	}
}
