package io.dcloud.feature.sdk;

/**
 * Stand-in of the DCloud uni-app host (not served): an entry of the capsule menu; the app passes
 * an empty list of them.
 */
public class MenuActionSheetItem {
}
