package io.selmelor.wovnkt.api;

import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each method suspends. Called from Java, it returns either the result or the coroutine suspension
 * marker, in which case the value arrives through $completion.
 */
public interface TranslationSource {

    @Nullable
    Object fetchSettings(@NotNull Continuation<? super ProjectSettings> $completion);

    @Nullable
    Object fetchTranslation(@NotNull String lang, @NotNull Continuation<? super PageData> $completion);

    @Nullable
    Object fetchLanguages(@NotNull Continuation<? super ScreenList> $completion);

    @Nullable
    Object uploadChanges(@NotNull Set<String> langs, @NotNull Set<String> queue, @NotNull String contentHash, @NotNull Continuation<? super Unit> $completion);
}
