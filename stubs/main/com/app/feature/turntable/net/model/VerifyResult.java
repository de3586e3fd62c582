/* Stand-in for the turntable feature's spin result (outside SDK): the premium uses won. */
package com.app.feature.turntable.net.model;

public final class VerifyResult {
    public int reward;

    public int getReward() {
        return reward;
    }
}
