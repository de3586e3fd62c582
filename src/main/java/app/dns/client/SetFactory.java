package app.dns.client;

import aNAh.aNA_.aNAc.aNAk_2;

import java.util.LinkedHashSet;

/**
 * Each call makes a new LinkedHashSet of initial capacity 1, which grows when more addresses
 * arrive.
 */
public final class SetFactory extends aNAk_2 implements aNAh.aNA_.aNAb.aNA {
    public static final SetFactory INSTANCE = new SetFactory();

    public SetFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return new LinkedHashSet<>(1);
    }
}
