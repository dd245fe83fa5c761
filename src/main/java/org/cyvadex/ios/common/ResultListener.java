package org.cyvadex.ios.common;

public interface ResultListener<L>
{
	void onResult(Ranking<L> result);
}
