package org.cyvadex.ios.common;

public interface Listener extends BaseListener {
}
