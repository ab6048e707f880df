package com.mivorio.dev547329.app517555;

/**
 * Gives the same result as the track info listener given null info: title and description only,
 * with the other fields blank.
 */
final class Audio88548BasicInfoTask
implements
	Runnable
{
	final Audio88548 outer;
	final AudioItem item;
	
	Audio88548BasicInfoTask(Audio88548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		outer.showArtwork();
		
		outer.enableForwardButton();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showAlbumButton();
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
