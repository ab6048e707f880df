package com.mivorio.dev547329.app517555;

final class Audio88546$16 implements ItemCallback.Listener {
	final Audio88546 audio;
	final AudioItem item;

	Audio88546$16(Audio88546 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ExpandResult result) {
		// The result and the item go to the static helper unchanged.
		Audio88546.applyExpandResult(audio, this.item, result); 
	}
	@Override
	public final void onError(String message, int kind) {
		// Only kinds -3 and -1 store the message; every other kind is ignored.
		switch (kind) {
		  case -3:
		  case -1:
			audio.lastBadHtml = message;
			return;
		}
	}
}
