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
     * The returned AsyncTask takes ImageRequest parameters, reports no progress, and yields a
     * Drawable.
     */
    @NotNull
    AsyncTask<ImageRequest, Void, Drawable> execute2(@NotNull ImageRequest... request);
}
