package com.taiwanmobile.pt.adp.view;

/** Stand-in for the Taiwan Mobile ad SDK (an ad service, not rebuilt): an ad. */
public interface TWMAd {
}
