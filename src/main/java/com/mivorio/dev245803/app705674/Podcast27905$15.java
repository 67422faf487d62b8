package com.mivorio.dev245803.app705674;

/**
 * {@link MetadataFetchTask.ResultListener} that shows the fetched track info,
 * and keeps the returned text for some error responses.
 */
final class Podcast27905$15 implements MetadataFetchTask.ResultListener {
	final Podcast27905 this$0;
	final AudioItem item;

	Podcast27905$15(Podcast27905 podcast, AudioItem audioitem) {
		this$0 = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackInfoError(String message, int response) {
		switch(response) {
			case -1:
			case -3:
				this$0.lastBadHtml = message;
				return;
		}
	}
}
