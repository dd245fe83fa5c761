package org.cyvadex.ios.common;

public interface Mapping<L, E>
{
}
