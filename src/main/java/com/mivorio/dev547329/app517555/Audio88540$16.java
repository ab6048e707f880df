package com.mivorio.dev547329.app517555;

final class Audio88540$16 implements ItemCallback.Listener {        
	final Audio88540 owner;
	final AudioItem item;
		
	Audio88540$16(Audio88540 o, AudioItem item) {
		owner = o;
		this.item = item;
	}

	@Override
	public void onResult(ExpandResult result) {
		// The item given at construction is passed along with the result.
		Audio88540.access$3100(owner, item, result);
	}
	
	@Override
	public void onError(String error, int errorCode) {
		// Only codes -3 and -1 record the message. Other codes leave lastBadHtml unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = error;
				break;
		}									
	}				
}
