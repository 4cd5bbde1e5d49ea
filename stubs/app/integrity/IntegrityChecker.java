// Stand-in for the outside integrity library that Hub.LogWithStack calls.
package app.integrity;

import java.util.ArrayList;
import java.util.List;

public class IntegrityChecker {
	/** Drops the reflection frames from a stack trace. */
	public static void filterStackTrace(Throwable t) {
		List<StackTraceElement> kept = new ArrayList<StackTraceElement>();
		for (StackTraceElement e : t.getStackTrace()) {
			String c = e.getClassName();
			if (!c.startsWith("java.lang.reflect.") && !c.startsWith("jdk.internal.reflect.") && !c.startsWith("sun.reflect.")) kept.add(e);
		}
		t.setStackTrace(kept.toArray(new StackTraceElement[0]));
	}
}
