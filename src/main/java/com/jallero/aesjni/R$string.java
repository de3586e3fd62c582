/*
 * Exposes the SDK library's aesjni_app_name string resource id under this package.
 */
package com.jallero.aesjni;

public final class R$string {
    public static final int aesjni_app_name = com.miderex.sdk.R.string.aesjni_app_name;
}
