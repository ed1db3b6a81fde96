package util;

import android.content.Context;
import android.util.TypedValue;

public class ThemeResolver {

	/**
	 * The colour the given theme attribute resolves to.
	 */
	public static int getAttributes(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
