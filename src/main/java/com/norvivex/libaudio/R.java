package com.norvivex.libaudio;

public final class R {
}
