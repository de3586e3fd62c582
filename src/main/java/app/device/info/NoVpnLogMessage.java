package app.device.info;

import aNAh.aNA_.aNAc.aNAk_2;

/**
 * The hostname is stored, and the text is built only when invoke runs.
 */
public final class NoVpnLogMessage extends aNAk_2 implements aNAh.aNA_.aNAb.aNA {

    public final String hostname;

    public NoVpnLogMessage(String s) {
        super(0);
        hostname = s;
    }

    @Override
    public Object invoke() {
        return hostname + " doesn't use vpn";
    }
}
