package io.selmelor.wovnkt.image2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DrawableLoader {

    void init(@Nullable Context context);

    void setCallback(@Nullable Function1<? super Drawable, Unit> onComplete);

    /**
     * The returned AsyncTask takes ImageRequest parameters, reports progress only as Unit, and
     * yields a Drawable.
     */
    @NotNull
    AsyncTask<ImageRequest, Unit, Drawable> startLoading(@NotNull ImageRequest... request);
}
