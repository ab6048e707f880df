package com.mivorio.dev547329.app517555;

final class Audio88544_16 implements ItemCallback.Listener {
	
	final Audio88544 this$0;
	final AudioItem val$item;

	Audio88544_16(Audio88544 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onResult(ExpandResult result) {
		this$0.showTrackInfo(val$item, result);
	}

	/**
	 * Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
	 */
	@Override
	public final void onError(String msg, int errorCheck) {
		switch (errorCheck) {
		default:
			break;

		case -3:
		case -1:
			this$0.lastBadHtml = msg;
			break;
		}
	}

}
