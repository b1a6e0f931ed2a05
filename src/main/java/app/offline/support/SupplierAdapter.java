package app.offline.support;

import com.google.android.exoplayer2.ExoPlayerImplInternal;
import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SupplierAdapter implements Supplier {
    public final int kind;
    public final Object source;

    public SupplierAdapter(ExoPlayerImplInternal player) {
        this.kind = 1;
        this.source = player;
    }

    public SupplierAdapter(AtomicBoolean flag) {
        this.kind = 0;
        this.source = flag;
    }

    @Override
    public final Object get() {
        // Kind 0 reads the flag's current value on every get, boxed as Boolean. Any other kind
        // delegates to ExoPlayerImplInternal.a.
        if (this.kind == 0) {
            return ((AtomicBoolean) this.source).get();
        }
        return ExoPlayerImplInternal.a((ExoPlayerImplInternal) this.source);
    }
}
