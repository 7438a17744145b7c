/*
 * Applies one property change (translation X or Y, scale X or Y) to a view with a shared
 * interpolator and a given duration, choosing the route by API level. Below HONEYCOMB it sets the
 * value through the NineOldAndroids AnimatorProxy wrapped around the view. Otherwise it starts a
 * ViewPropertyAnimator on the view. All four methods follow this same pattern.
 */
package com.melletec.lib.animation;

import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.nineoldandroids.view.animation.AnimatorProxy;

public class AnimationUtil {
	
	/**
	 * Evaluated once at class load; true only on API levels below HONEYCOMB, and it picks the
	 * branch in every method.
	 */
	public static final boolean NEEDS_PROXY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	/**
	 * Public and mutable, so reassigning it changes the easing of every later call in both
	 * branches.
	 */
	public static Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	
	/**
	 * translationY is an absolute target, not an offset: calling with 0 after an earlier call with
	 * 100 moves the view back to its layout position.
	 */
	public static void loadTranslationYAnimation(View v,long millis,final float translationY){
		if (NEEDS_PROXY) {
	         AnimatorProxy.wrap(v).setInterpolator(mInterpolator);
	         AnimatorProxy.wrap(v).setDuration(millis);
	         AnimatorProxy.wrap(v).setTranslationY(translationY);
	   } else {
	         v.animate().setInterpolator(mInterpolator).setDuration(millis).translationY(translationY);
	   }
	}

	public static void loadTranslationXAnimation(View v,long millis,final float translationX){
		if (NEEDS_PROXY) {
	         AnimatorProxy.wrap(v).setInterpolator(mInterpolator);
	         AnimatorProxy.wrap(v).setDuration(millis);
	         AnimatorProxy.wrap(v).setTranslationX(translationX);
	   } else {
	         v.animate().setInterpolator(mInterpolator).setDuration(millis).translationX(translationX);
	   }
	}

	public static void loadScaleXAnimation(View v,long millis,final float scaleX){
		if (NEEDS_PROXY) {
	         AnimatorProxy.wrap(v).setInterpolator(mInterpolator);
	         AnimatorProxy.wrap(v).setDuration(millis);
	         AnimatorProxy.wrap(v).setScaleX(scaleX);
	   } else {
	         v.animate().setInterpolator(mInterpolator).setDuration(millis).scaleX(scaleX);
	   }
	}

	
	public static void loadScaleYAnimation(View v,long millis,final float scaleY){
		if (NEEDS_PROXY) {
	         AnimatorProxy.wrap(v).setInterpolator(mInterpolator);
	         AnimatorProxy.wrap(v).setDuration(millis);
	         AnimatorProxy.wrap(v).setScaleY(scaleY);
	   } else {
	         v.animate().setInterpolator(mInterpolator).setDuration(millis).scaleY(scaleY);
	   }
	}
}
