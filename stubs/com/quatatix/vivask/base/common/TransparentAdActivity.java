// Stand-in for the interstitial ad SDK base (com.quatatix.vivask), which no registry serves:
// the transparent ad screen, which is never opened.
package com.quatatix.vivask.base.common;

public class TransparentAdActivity extends AdActivity {
}
