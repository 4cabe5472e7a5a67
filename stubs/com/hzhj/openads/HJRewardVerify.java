// Stand-in for the ad SDK's reward verification, which no registry serves; the rewarded-video
// stand-in never rewards, so nothing creates one.
package com.hzhj.openads;

public class HJRewardVerify {
}
