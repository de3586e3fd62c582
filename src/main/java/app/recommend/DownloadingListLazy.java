package app.recommend;

import aNAh.aNA_.aNAc.aNAk_2;
import aNAh.aNAu.aNAm_2;
import aNAh.aNAu.aNAu;

import java.util.Collection;
import java.util.List;

public final class DownloadingListLazy extends aNAk_2<List<String>> implements aNAh.aNA_.aNAb.aNA<List<String>> {
    public static final DownloadingListLazy instance;

    @Override
    public final List<String> invoke() {
        return aNAu.aNAa((Collection) aNAm_2.aNA());
    }

    static {
        DownloadingListLazy lazy = new DownloadingListLazy();
        instance = lazy;
    }

    public DownloadingListLazy() {
        super(0);
    }
}
