package io.selmelor.wovnkt.image;

import android.graphics.drawable.Drawable;

import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageSource {

    @NotNull
    URL getImageUrl();

    /**
     * The Drawable is handed to callback rather than returned. density may be null.
     */
    void loadImage(@Nullable Integer density, @NotNull Function1<? super Drawable, Unit> callback);
}
