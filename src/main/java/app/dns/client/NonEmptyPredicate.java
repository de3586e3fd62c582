package app.dns.client;

import aNAh.aNA_.aNAc.aNAk_2;

public final class NonEmptyPredicate extends aNAk_2 implements aNAh.aNA_.aNAb.aNAk_2 {
    public static final NonEmptyPredicate INSTANCE = new NonEmptyPredicate();

    public NonEmptyPredicate() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        CharSequence str = (String) o;
        return str.length() > 0;
    }
}
