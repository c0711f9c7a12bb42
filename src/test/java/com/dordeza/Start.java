/*
 * Drives the app under Robolectric from system properties and prints what results. start() sets
 * the screen, device model, network and video length, stores preset settings, copies obb files,
 * opens the launch activity and calls settle(). Each ';'-separated entry of start.calls is then
 * tried by play() as a player step, or else by call() as a method call, with a settle() after
 * each. settle() owns the activity stack and the service maps: it advances the main looper in 50
 * ms steps, runs started services, feeds surface events to views, and pushes or pops activities.
 * report() ends the run.
 */
package com.dordeza;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talrador.installer.GL10StandIn;
import com.talrador.installer.StubView;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches an activity under Robolectric as Android would, plays the device parts this machine
 * lacks (GL for StubView, a media decoder for the video player), runs started services, calls the game's static
 * DevilsTriangleIntegration methods (and the library's) as the Unity scripts would, plays the player's taps, keys
 * and typing, and prints what is on screen.
 * Not part of the test run (its name is outside surefire's includes); see README.md for the options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	/**
	 * Activities opened by this run, oldest first; the last entry is the one on screen. open()
	 * pauses the previous top, and settle() resumes it when the top above it finishes.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Set once the StubView renderer has had onSurfaceCreated, so the GPU step happens once per
	 * run although playDeviceParts runs on every 50 ms tick.
	 */
	private boolean gpuPlayed;
	/**
	 * One controller per service class: a second startService of the same class reuses the created
	 * service and only delivers onStartCommand again.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Start id of each class's latest start, compared with the id given to stopSelf, so a service
	 * that stops itself with an older id keeps running.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * One counter shared by all services, so start ids rise across the whole run; the first start
	 * gets 1.
	 */
	private int startId;

	@Test
	public void start() throws Exception
	{
		ShadowLog.setLoggable("", android.util.Log.DEBUG);
		// The default describes an 800x480 dp landscape screen at medium density; any qualifier
		// string Robolectric accepts can replace it.
		RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w800dp-h480dp-land-mdpi"));
		Application app = RuntimeEnvironment.getApplication();
		String model = System.getProperty("start.model", "");
		// An empty model keeps Robolectric's default Build.MODEL.
		if (!model.isEmpty()) ShadowBuild.setModel(model);
		// "wifi" installs a connected Wi-Fi NetworkInfo and "none" clears the active network;
		// "mobile", the default, and any other value leave Robolectric's default network
		// untouched.
		String network = System.getProperty("start.network", "mobile");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		if (network.equals("wifi"))
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		else if (network.equals("none"))
			shadowOf(cm).setActiveNetworkInfo(null);
		// Every media source reports this duration in ms (5000 by default) with a 10 ms
		// preparation delay, so any video the app prepares can finish while settle() waits.
		long videoLength = Long.parseLong(System.getProperty("start.videolength", "5000"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) videoLength, 10));

		// Runs before the launch so that the app finds these values when it first starts.
		presetSettings(app, System.getProperty("start.set", ""));
		// Where the store leaves obb files: the app's obb folder, as getObbDir gives it on a device (here it is null).
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
		// start.obb is a comma-separated list of local files; each is copied under its own name,
		// replacing an earlier copy. Blank entries, including the empty default, are skipped.
		for (String obb : System.getProperty("start.obb", "").split(","))
		{
			if (obb.trim().isEmpty()) continue;
			File from = new File(obb.trim()), to = new File(obbDir, from.getName());
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("start: obb file placed at " + to);
		}

		Intent launch;
		// Without start.activity the manifest's launcher activity starts. A name containing a dot
		// is taken as a full class name; otherwise findActivity looks it up in the manifest.
		String activity = System.getProperty("start.activity", "");
		if (activity.isEmpty())
			launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		else
			launch = new Intent().setClassName(app, activity.contains(".") ? activity : findActivity(app, activity));
		System.out.println("start: launching " + launch.getComponent().getClassName());
		open(launch);
		settle();

		// Each entry is trimmed. play() takes back, tap, click(...) and type(...), and everything
		// else goes to call(); the settle() after each step lets the app react before the next
		// one.
		for (String call : System.getProperty("start.calls", "").split(";"))
		{
			if (call.trim().isEmpty()) continue;
			if (!play(call.trim())) call(call.trim());
			settle();
		}
		report();
	}

	/**
	 * Settings given as key=value,key=value are stored before the start, as a previous run would have left them;
	 * purchase keys are refused.
	 */
	private void presetSettings(Application app, String presets)
	{
		// With no presets the library's settings are not touched at all.
		if (presets.isEmpty()) return;
		// The base context and settings store are set up only for this write and torn down again,
		// so the launched app initialises them itself.
		bfgManager.setBaseContext(app);
		bfgSettings.initialize();
		for (String pair : presets.split(","))
		{
			// Splits at the first '=' only, so a value may itself contain '='; each pair must
			// contain an '='.
			String[] kv = pair.split("=", 2);
			// Keys starting with PURCHASEKEY- are reported and skipped, while the other pairs are
			// still stored.
			if (kv[0].trim().startsWith("PURCHASEKEY-"))
			{
				refuse(pair);
				continue;
			}
			bfgSettings.set(kv[0].trim(), kv[1].trim());
		}
		// write runs before destroy and before the base context is cleared.
		bfgSettings.write();
		bfgSettings.destroy();
		bfgManager.setBaseContext(null);
	}

	private static void refuse(String text)
	{
		System.out.println("start: refused " + text + ": a purchase can come only from the billing service");
	}

	/**
	 * Returns the first manifest activity whose full name ends with '.' plus simpleName. For
	 * example "Main" matches "a.b.Main" but not "a.b.DomainMain"; with no match it throws.
	 */
	private static String findActivity(Application app, String simpleName) throws Exception
	{
		for (android.content.pm.ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_ACTIVITIES).activities)
		{
			if (info.name.endsWith("." + simpleName)) return info.name;
		}
		throw new IllegalArgumentException("no activity named " + simpleName + " in the manifest");
	}

	private void open(Intent intent) throws Exception
	{
		// The previous top is paused but not stopped. setup() then takes the new activity through
		// create, start, post-create, resume and visible, in that order.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!stack.isEmpty()) top().pause();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		controller.setup();
	}

	private ActivityController<? extends Activity> top()
	{
		return stack.get(stack.size() - 1);
	}

	/**
	 * Runs posted work and started services as time passes, follows started and finished activities, plays GL and
	 * video surfaces.
	 */
	private void settle() throws Exception
	{
		// Waits start.wait ms in 50 ms steps; with the default 1500 the loop runs 31 times, for 0
		// through 1500 inclusive.
		long wait = Long.parseLong(System.getProperty("start.wait", "1500"));
		for (long waited = 0; waited <= wait; waited += 50)
		{
			// The looper clock moves 50 ms and the thread also sleeps 50 ms, so work on other
			// threads gets wall-clock time alongside the looper's simulated time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			runServices();
			// Once every activity has finished there is nothing left to watch, so the rest of the
			// wait is skipped.
			if (stack.isEmpty()) return;
			Activity current = top().get();
			playDeviceParts(current);
			// Starts are looked for first on the top activity, then on the application, which
			// records starts made through a non-activity context.
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
			{
				ComponentName target = next.getComponent();
				// An implicit intent has no component. It is only reported, together with whether
				// the package manager resolves it, and it leaves the stack unchanged.
				if (target == null)
				{
					ResolveInfo info = current.getPackageManager().resolveActivity(next, 0);
					System.out.println("start: started outside the app: " + next + " data " + next.getDataString() + (info == null ? " (no app handles it)" : ""));
				}
				else
				{
					System.out.println("start: starting " + target.getClassName());
					open(next);
				}
				// Skips the finish check for this tick, so one tick handles at most one start or
				// one finish.
				continue;
			}
			// A finished top is popped and taken through pause, stop and destroy, and the activity
			// below it is resumed. When the last one finishes, settle returns on the next tick.
			if (current.isFinishing())
			{
				System.out.println("start: finished " + current.getClass().getName());
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				done.pause().stop().destroy();
				if (!stack.isEmpty()) top().resume();
			}
		}
	}

	/**
	 * Services started with startService run as Android runs them (create, then onStartCommand with the intent);
	 * one that stops itself with its last start id is destroyed.
	 */
	private void runServices() throws Exception
	{
		// Drains every queued startService intent. A service is created the first time its class
		// is seen, and each start gets a fresh id that is recorded as the latest for its class.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(cls, intent).create());
			System.out.println("start: service " + cls.getName() + " started");
			lastStartIds.put(cls, ++startId);
			services.get(cls).withIntent(intent).startCommand(0, startId);
		}
		// Iterates over a copy because matching services are removed from the map inside the loop.
		for (Class<?> cls : new ArrayList<>(services.keySet()))
		{
			Service service = services.get(cls).get();
			// A service is destroyed only when the stopSelf id equals its latest start id. For
			// example, after starts with ids 3 and 5, stopSelf(3) keeps it and stopSelf(5)
			// destroys it.
			if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(cls))
			{
				System.out.println("start: service " + cls.getName() + " stopped itself");
				services.remove(cls).destroy();
			}
		}
	}

	/** No GL surface and no media decoder exist here: hand StubView's renderer a GL10 stand-in, create video surfaces. */
	private void playDeviceParts(Activity current)
	{
		// The window's view tree is flattened and scanned again on every tick, so views added
		// later are found too.
		View root = current.getWindow().getDecorView();
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View view : views)
		{
			// Only the first StubView met across the run gets onSurfaceCreated, with a GL10StandIn
			// built from start.gpu, which gives the renderer and vendor separated by '|'.
			if (view instanceof StubView && !gpuPlayed)
			{
				gpuPlayed = true;
				String[] gpu = System.getProperty("start.gpu", "Adreno (TM) 320|Qualcomm").split("\\|");
				System.out.println("start: GPU step played with renderer " + gpu[0] + ", vendor " + gpu[1]);
				((StubView) view).getRenderer().onSurfaceCreated(GL10StandIn.create(gpu[0], gpu[1]), null);
			}
			else if (view instanceof SurfaceView && !(view instanceof StubView) && view.getTag() == null)
			{
				// The tag marks a view whose callbacks have already run, so each SurfaceView gets
				// surfaceCreated once; a view that already carries a tag of its own is passed
				// over.
				view.setTag("surface created");
				SurfaceHolder holder = ((SurfaceView) view).getHolder();
				// Iterating a copy lets a callback add or remove callbacks without disturbing the
				// loop.
				for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()))
					callback.surfaceCreated(holder);
			}
		}
	}

	/**
	 * Pre-order depth first: a parent comes before its children, and the children come in index
	 * order. "First" in play() means first in this order.
	 */
	private static void collect(View view, List<View> out)
	{
		out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * The player's steps: click(X) clicks the first shown view (dialogs first) whose id, text or class is X, type(X) fills
	 * the first shown EditText, back sends the back key and tap touches the window's centre. False for other calls.
	 */
	private boolean play(String step)
	{
		// arg is the text between the first '(' and a ')' that ends the step, so "click(OK)" gives
		// "OK". A step that does not end in ')' gets an empty arg.
		String arg = step.endsWith(")") ? step.substring(step.indexOf('(') + 1, step.length() - 1) : "";
		// Only these four forms are player steps; returning false makes start() hand the text to
		// call().
		if (!step.equals("back") && !step.equals("tap") && !step.startsWith("click(") && !step.startsWith("type(")) return false;
		if (stack.isEmpty())
		{
			System.out.println("start: no activity is open for " + step);
			return true;
		}
		Activity current = top().get();
		if (step.equals("back"))
		{
			// A down event followed by an up event makes one complete press.
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			System.out.println("start: pressed back on " + current.getClass().getName());
		}
		else if (step.equals("tap"))
		{
			View decor = current.getWindow().getDecorView();
			// The centre of the decor view in pixels, for example 400,240 for an 800x480 window.
			float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			current.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			// The up event is stamped 100 ms after the down event, a short tap.
			current.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
			System.out.println("start: tapped " + current.getClass().getName() + " at " + x + "," + y);
		}
		else
		{
			List<View> views = new ArrayList<>();
			// Showing dialogs are walked from the list's last entry back to its first and come
			// before the activity's views, so a dialog wins over the views beneath it.
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--)
				if (dialogs.get(i).isShowing()) collect(dialogs.get(i).getWindow().getDecorView(), views);
			collect(current.getWindow().getDecorView(), views);
			for (View view : views)
			{
				// Views that are not shown are skipped, whether hidden themselves, hidden by an
				// ancestor or not attached.
				if (!view.isShown()) continue;
				if (step.startsWith("type(") && view instanceof EditText)
				{
					((EditText) view).setText(arg);
					System.out.println("start: typed " + arg + " into " + label(view));
					return true;
				}
				// A view matches when any of four things equals arg: its numeric id, its idName,
				// its simple class name, or its exact TextView text. The first match in search
				// order is clicked.
				if (step.startsWith("click(") && (arg.equals(Integer.toString(view.getId())) || arg.equals(idName(view))
						|| arg.equals(view.getClass().getSimpleName())
						|| view instanceof TextView && arg.equals(((TextView) view).getText().toString())))
				{
					// performClick returns false when no listener handled the click, and the
					// output says so.
					System.out.println("start: clicked " + label(view) + (view.performClick() ? "" : " (no click listener)"));
					return true;
				}
			}
			// A miss is reported, yet true is still returned, so the step is not retried as a
			// method call.
			System.out.println("start: nothing on screen matches " + step);
		}
		return true;
	}

	/**
	 * Calls DevilsTriangleIntegration.name(args), Class.name(args) for another class of com.dordeza, or
	 * package.Class.name(args); a public method that is not static is called on Class.sharedInstance().
	 */
	private void call(String text) throws Exception
	{
		// Call text that contains PURCHASEKEY- anywhere is refused as a whole, whatever the
		// method.
		if (text.contains("PURCHASEKEY-"))
		{
			refuse(text);
			return;
		}
		// Without '(' the whole text is the name and there are no arguments. Otherwise the
		// arguments run to the last ')', so "B.m(1,[x|y])" gives name "B.m" and argText "1,[x|y]".
		int open = text.indexOf('(');
		String name = open < 0 ? text : text.substring(0, open);
		String argText = open < 0 ? "" : text.substring(open + 1, text.lastIndexOf(')'));
		Class<?> cls = DevilsTriangleIntegration.class;
		// A dotted name splits at its last dot into owner and method. The owner is tried first
		// under com.dordeza., so "Foo.m" means com.dordeza.Foo, and only then as a full class
		// name.
		if (name.contains("."))
		{
			String owner = name.substring(0, name.lastIndexOf('.'));
			try
			{
				cls = Class.forName("com.dordeza." + owner);
			}
			catch (ClassNotFoundException e)
			{
				cls = Class.forName(owner);
			}
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		List<String> args = splitArgs(argText);
		// Only methods declared in cls itself are searched. When overloads share a name and arity,
		// whichever getDeclaredMethods lists first is used.
		for (Method method : cls.getDeclaredMethods())
		{
			boolean shared = !Modifier.isStatic(method.getModifiers());
			// Static methods of any access qualify, since setAccessible opens private ones.
			// Instance methods must be public and run on the object returned by a public static
			// sharedInstance() of the same class.
			if (method.getName().equals(name) && (!shared || Modifier.isPublic(method.getModifiers()))
					&& method.getParameterCount() == args.size())
			{
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), method.getParameterTypes()[i]);
				method.setAccessible(true);
				Object result = method.invoke(shared ? cls.getMethod("sharedInstance").invoke(null) : null, values);
				// Void methods print only the call; any other method also prints the result's
				// string form.
				System.out.println("start: called " + text + (method.getReturnType() == void.class ? "" : " -> " + result));
				return;
			}
		}
		throw new IllegalArgumentException("no static or public method " + name + " with " + args.size() + " arguments in " + cls.getName());
	}

	/**
	 * Splits at commas outside square brackets and trims each piece, so "1,[a,b],x" gives "1",
	 * "[a,b]" and "x". Blank text gives no arguments.
	 */
	private static List<String> splitArgs(String text)
	{
		List<String> args = new ArrayList<>();
		int depth = 0, from = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '[') depth++;
			else if (c == ']') depth--;
			else if (c == ',' && depth == 0) { args.add(text.substring(from, i).trim()); from = i + 1; }
		}
		if (!text.trim().isEmpty()) args.add(text.substring(from).trim());
		return args;
	}

	/** Converts an argument to its parameter's type; a Context or Activity parameter receives the top activity. */
	private Object convert(String value, Class<?> type)
	{
		// Checked first, so a Context-typed parameter ignores whatever value was written for it.
		if (Context.class.isAssignableFrom(type)) return top().get();
		if (type.isArray())
		{
			// Arrays are written in brackets with '|' between elements, so "[1|2|3]" for an int[]
			// gives {1,2,3} and "[]" gives an empty array. Each element is converted by the
			// component type.
			String inner = value.substring(1, value.length() - 1);
			String[] parts = inner.isEmpty() ? new String[0] : inner.split("\\|");
			Object array = Array.newInstance(type.getComponentType(), parts.length);
			for (int i = 0; i < parts.length; i++) Array.set(array, i, convert(parts[i].trim(), type.getComponentType()));
			return array;
		}
		// decode accepts signs and hex or octal forms: "0x10" gives 16 and "010" gives 8.
		if (type == int.class) return Integer.decode(value);
		if (type == long.class) return Long.decode(value);
		if (type == double.class) return Double.parseDouble(value);
		// parseBoolean gives true only for "true", in any letter case; anything else gives false.
		if (type == boolean.class) return Boolean.parseBoolean(value);
		// Every other parameter type receives the written string as it is, except the literal
		// null.
		return value.equals("null") ? null : value;
	}

	private void report() throws Exception
	{
		// Prints every captured log entry as tag: message.
		System.out.println("start: log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println("  " + item.tag + ": " + item.msg);
		// The app's files go with Robolectric's temporary folder when the start ends: their sums tell them apart.
		Application app = RuntimeEnvironment.getApplication();
		// Both the internal and the external files folders are walked recursively, and each
		// regular file is read through a digest stream for its MD5.
		for (File dir : new File[] {app.getFilesDir(), app.getExternalFilesDir(null)})
			try (Stream<Path> files = Files.walk(dir.toPath()))
			{
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				{
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					try (InputStream in = new DigestInputStream(Files.newInputStream(file), md5))
					{
						in.transferTo(OutputStream.nullOutputStream());
					}
					// Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits, so a
					// digest that begins with zero bytes still prints at full length.
					System.out.printf("start: file %s, %d bytes, md5 %032x%n", file, Files.size(file), new BigInteger(1, md5.digest()));
				}
			}
		// With no activity left, only the log and the files are reported.
		if (stack.isEmpty())
		{
			System.out.println("start: no activity is open");
			return;
		}
		Activity current = top().get();
		System.out.println("start: on screen: " + current.getClass().getName());
		printTree(current.getWindow().getDecorView(), "  ");
		// Dialogs still showing are printed after the activity's tree.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			if (!dialog.isShowing()) continue;
			System.out.println("start: dialog");
			printTree(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("start: toast: " + ShadowToast.getTextOfLatestToast());
		View decor = current.getWindow().getDecorView();
		// Math.max(1, ...) keeps createBitmap from getting a zero size when the decor view has not
		// been laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		// Dialogs are drawn onto the same bitmap after the activity, so they appear on top, in the
		// order getShownDialogs lists them.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) dialog.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
		// The default path is relative to the working directory, and its folder must exist for
		// FileOutputStream to open the file.
		File png = new File(System.getProperty("start.png", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screenshot " + png.getAbsolutePath());
	}

	private static void printTree(View view, String indent)
	{
		// GONE views are left out together with their whole subtree. INVISIBLE views are printed
		// with a mark; every line shows the laid-out size in pixels and each level indents two
		// more spaces.
		if (view.getVisibility() == View.GONE) return;
		StringBuilder line = new StringBuilder(indent).append(label(view));
		if (view.getVisibility() == View.INVISIBLE) line.append(" (invisible)");
		line.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTree(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	/** The view's class, id (number, or resource name) and text. */
	private static String label(View view)
	{
		// For example, a Button with resource id "ok" and text "Play" prints as: Button #ok
		// "Play".
		String line = view.getClass().getSimpleName() + (idName(view) == null ? "" : " #" + idName(view));
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line += " \"" + ((TextView) view).getText() + '"';
		return line;
	}

	private static String idName(View view)
	{
		if (view.getId() == View.NO_ID) return null;
		// Ids with a zero top byte, such as 0x2000, have no resource entry and print as the number
		// ("8192"). Ids such as 0x7f0a0012 carry a package byte and are looked up by entry name.
		return (view.getId() >>> 24) == 0 ? Integer.toString(view.getId()) : view.getResources().getResourceEntryName(view.getId());
	}
}
