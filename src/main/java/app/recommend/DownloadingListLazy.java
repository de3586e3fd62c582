/*
 * Supplies the empty mutable list that RecommendManager stores in a Kotlin lazy and uses to track
 * app names whose APK download is running. The single static instance is the initializer, and it
 * runs at most once, on first use.
 */
package app.recommend;

import kotlin.jvm.internal.Lambda;
import kotlin.collections.CollectionsKt;

import java.util.Collection;
import java.util.List;

public final class DownloadingListLazy extends Lambda<List<String>> implements kotlin.jvm.functions.Function0<List<String>> {
    public static final DownloadingListLazy instance;

    @Override
    public final List<String> invoke() {
        return CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList());
    }

    static {
        instance = new DownloadingListLazy();
    }

    public DownloadingListLazy() {
        super(0);
    }
}
