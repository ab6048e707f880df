package com.mivorio.dev547329.app517555;

/**
 * Fills the activity's track info fields for one item and then shows dialog 2.
 */
final class Audio88548TrackInfoListener
implements
	TrackInfoListener
{
	final Audio88548 outer;
	final AudioItem item;
	
	Audio88548TrackInfoListener(Audio88548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		outer.showArtwork();
		
		outer.trackInfoTitle = item.title;
		
		// Null info clears artist, album and year so earlier values do not remain.
		if (trackInfo!=null) {						
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showAlbumButton();
		
		// All fields are set before showDialog so the dialog reads complete values.
		outer.showingTrackInfo = true;

		outer.enableForwardButton();
		outer.showDialog(2);
	}
}
