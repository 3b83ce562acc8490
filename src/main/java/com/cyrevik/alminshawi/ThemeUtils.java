package com.cyrevik.alminshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils
	{
	/** The resource id an attribute of the context's theme points to, or 0. */
	static int resolveAttr(Context context, int attr)
		{
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference is followed to the final resource; an attribute the
		// theme lacks gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
		}

	static Context createThemedContext(Context context, int themeRes)
		{
		return new ContextThemeWrapper(context, themeRes);
		}

	static int getPrimaryColor(Context context)
		{
		return getThemeColor(context, R.attr.colorPrimary);
		}

	/** The primary colour at half strength, for indicators that are off. */
	static int getSecondaryColor(Context context, int primaryColor)
		{
		// Keeps the RGB, sets alpha to 0x80 whatever it was: 0xFF2196F3 becomes 0x802196F3.
		return (primaryColor & 0x00FFFFFF) | 0x80000000;
		}

	static int getThemeColor(Context context, int attr)
		{
		TypedArray array = context.obtainStyledAttributes(new int[]{attr});
		// 0, transparent black, when the attribute is not set.
		int color = array.getColor(0, 0);
		// The array must not be read after recycle.
		array.recycle();
		return color;
		}
	}
