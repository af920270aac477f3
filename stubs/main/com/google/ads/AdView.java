/*
 * Stand-in for the legacy AdMob SDK's banner (com.google.ads.AdView), which no package registry
 * serves. It is a plain Android View, so the admob layout inflates; it requests and shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		// Ignores the ads: layout attributes the real banner reads.
		super(context, attrs);
	}
}
