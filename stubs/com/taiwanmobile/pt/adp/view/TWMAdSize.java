package com.taiwanmobile.pt.adp.view;

/** Stand-in for the Taiwan Mobile ad SDK: banner sizes. */
public enum TWMAdSize { SMART_BANNER, BANNER, IAB_BANNER, IAB_MRECT, IAB_LEADERBOARD }
