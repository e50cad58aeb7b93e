/*
 * Plain stand-in for AdMob's RewardItem (com.google.android.gms.ads.rewarded): what a rewarded
 * ad gives.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
