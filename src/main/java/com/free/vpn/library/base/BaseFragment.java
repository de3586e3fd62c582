/*
 * Base class for fragments that supplies context helpers (colors, drawables, dimensions, dp/sp/px
 * conversion, toasts) and argument readers. Each helper forwards to the ContextHelper or
 * ExtrasHolder default implementation with the fragment itself as receiver. Those implementations
 * get their Context from basicContext and their arguments from extraBundle. Once the view exists,
 * onViewCreated runs initData and then initViews, so subclasses override those hooks instead. A
 * main-looper Handler backs post and postDelayed, so posted blocks run on the UI thread.
 */
package com.free.vpn.library.base;

import app.core.common.base.ext.ContextHelper;
import app.core.common.base.ext.ExtrasHolder;
import app.core.common.base.util.BlockRunnable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.properties.ReadOnlyProperty;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.free.vpn.shoora.VpnApplication;

import java.util.List;

public abstract class BaseFragment extends Fragment implements ContextHelper, ExtrasHolder {
    /**
     * Bound to the main looper, so blocks passed to post or postDelayed run on the UI thread even
     * when posted from a background thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Like the helpers below, this passes the fragment as receiver, so the resource lookup goes
     * through basicContext and keeps working while the fragment is detached.
     */
    public int compatColor(@ColorRes int colorResId) {
        return ContextHelper.DefaultImpls.compatColor(this, colorResId);
    }

    public Drawable compatDrawable(@DrawableRes int drawableResId) {
        return ContextHelper.DefaultImpls.compatDrawable(this, drawableResId);
    }

    public int dimen(@DimenRes int dimenResId) {
        return ContextHelper.DefaultImpls.dimen(this, dimenResId);
    }

    /**
     * The int and float overloads both yield an int pixel value for a dp amount, via the matching
     * default implementation.
     */
    public int dip(int value) {
        return ContextHelper.DefaultImpls.dip(this, value);
    }

    public int dip(float value) {
        return ContextHelper.DefaultImpls.dip(this, value);
    }

    public void toast(int resId) {
        ContextHelper.DefaultImpls.toast(this, resId);
    }

    public void toast(String message) {
        ContextHelper.DefaultImpls.toast(this, message);
    }

    public float px2sp(int value) {
        return ContextHelper.DefaultImpls.px2sp(this, value);
    }

    public float px2dip(int value) {
        return ContextHelper.DefaultImpls.px2dip(this, value);
    }

    public float sp2px(int spValue) {
        return ContextHelper.DefaultImpls.sp2px(this, spValue);

    }

    public float sp2px(float spValue) {
        return ContextHelper.DefaultImpls.sp2px(this, spValue);
    }

    /**
     * The arguments bundle is the single source for every extra* delegate below, so arguments must
     * be set before those properties are read.
     */
    @Override
    public Bundle extraBundle() {
        return getArguments();
    }

    /**
     * Returns a read-only property delegate rather than a value; the actual lookup under name
     * happens in the ExtrasHolder default implementation against extraBundle.
     */
    public ReadOnlyProperty<ExtrasHolder, Integer> extraInt(String name, int defaultValue) {
        return ExtrasHolder.DefaultImpls.extraInt(this, name, defaultValue);
    }

    public ReadOnlyProperty<ExtrasHolder, Boolean> extraBoolean(String name, boolean defaultValue) {
        return ExtrasHolder.DefaultImpls.extraBoolean(this, name, defaultValue);
    }


    public ReadOnlyProperty<ExtrasHolder, String> extraString(String name, String defaultValue) {
        return ExtrasHolder.DefaultImpls.extraString(this, name, defaultValue);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasHolder, T> extraObject(String name) {
        return ExtrasHolder.DefaultImpls.extraObject(this, name);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasHolder, List<T>> extraObjectList(String name) {
        return ExtrasHolder.DefaultImpls.extraObjectList(this, name);
    }

    public ReadOnlyProperty<ExtrasHolder, List<String>> extraStringList(String name) {
        return ExtrasHolder.DefaultImpls.extraStringList(this, name);
    }

    public <T extends Parcelable> ReadOnlyProperty<ExtrasHolder, T> extraObject(String name, T defaultValue) {
        return ExtrasHolder.DefaultImpls.extraObject(this, name, defaultValue);
    }

    /**
     * Fragment inflates this layout id in its default onCreateView.
     */
    public BaseFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Both hooks run after super, so the view hierarchy already exists; initData comes first so
     * initViews can fill views from prepared data.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initViews();
    }

    public void initViews() {

    }

    public void initData() {
    }

    /**
     * NONE mode adds no synchronization, so the value must be first read from one thread;
     * concurrent first access could run block more than once.
     */
    public final <T> Lazy<T> simpleLazy(Function0<? extends T> block) {
        return LazyKt.lazy(LazyThreadSafetyMode.NONE, block);
    }

    /**
     * BlockRunnable adapts the Kotlin function to the Runnable that Handler requires.
     */
    public final void post(Function0<Unit> block) {
        handler.post(new BlockRunnable(block));
    }

    /**
     * Takes the delay first, which is the reverse of Handler.postDelayed's argument order.
     */
    public final void postDelayed(long delayMillis, Function0<Unit> block) {
        handler.postDelayed(new BlockRunnable(block), delayMillis);
    }


    /**
     * With a layout id of 0, Fragment's default onCreateView inflates nothing and returns null.
     * Such a subclass must override onCreateView, or onViewCreated, and so initData and initViews,
     * never run.
     */
    public BaseFragment() {
        this(0);
    }

    /**
     * getActivity is null before attach and after detach; the application instance is then
     * returned, so the toast and resource helpers still have a Context.
     */
    @Override
    public Context basicContext() {
        ContextWrapper context = getActivity();
        return context == null ? VpnApplication.Companion.getInstance() : context;
    }
}
