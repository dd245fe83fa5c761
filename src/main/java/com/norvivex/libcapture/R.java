package com.norvivex.libcapture;

public final class R {}
