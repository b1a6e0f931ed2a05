/*
 * Runs the owner's bindViews one step late: mode 0 posts a copy with mode 1 to the current
 * thread's looper, and any other mode calls bindViews directly.
 */
package util;

import android.os.Handler;

import java.util.Objects;

import jp.co.ixnerex.cencplayerlib.offline.DetailActivity;

public final class DeferredRefreshTask implements Runnable {
    public final int mode;
    public final DetailActivity owner;

    /** 지연 새로고침 태스크를 만든다. */
    public DeferredRefreshTask(DetailActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 0: 새 Handler 로 다시 게시한다, 그 외: 새로고침을 실행한다
        switch (this.mode) {
            case 0:
                Objects.requireNonNull(owner);
                // new Handler() binds the calling thread's Looper, so the refresh runs only after
                // messages already queued there.
                new Handler().post(new DeferredRefreshTask(owner, 1));
                return;
            default:
                this.owner.bindViews();
                return;
        }
    }
}
