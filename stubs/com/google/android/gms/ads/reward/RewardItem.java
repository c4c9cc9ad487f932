/*
 * Stand-in for the Google Mobile Ads SDK's RewardItem: the reward handed to onRewarded.
 */
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount here, unlike the SDK's RewardItem.
 */
public interface RewardItem {
}
