(function () {
	var WebLink = window.WebLink = window.WebLink || {};
	var callbacks = WebLink.callbackManager;

	function flag(value) {
		return value ? 'true' : 'false';
	}

	/* The phone's music and video library and its player. Set the on* handlers to hear from the player: */
	/* onprogress(seconds), oncompletion(), onseekcomplete(), onsongchanged(song), onstatechange(isPlaying, finished), */
	/* onerror({code, description}). */
	var player = WebLink.mediaPlayer = {
		onprogress: null,
		oncompletion: null,
		onseekcomplete: null,
		onsongchanged: null,
		onstatechange: null,
		onerror: null,
		init: function () {
			WebLinkHostMP.initMediaPlayer();
			WebLinkHostMP.setOnProgresCallback('WebLink.mediaPlayer._on.bind(null, "onprogress")');
			WebLinkHostMP.setOnCompltationCallback('WebLink.mediaPlayer._on.bind(null, "oncompletion")');
			WebLinkHostMP.setOnSeekCompleteCallback('WebLink.mediaPlayer._on.bind(null, "onseekcomplete")');
			WebLinkHostMP.setOnPlaySongChangedCallback('WebLink.mediaPlayer._on.bind(null, "onsongchanged")');
			WebLinkHostMP.setOnPlayerStateCallback('WebLink.mediaPlayer._on.bind(null, "onstatechange")');
			WebLinkHostMP.setOnPlaybackErrorCallback('WebLink.mediaPlayer._on.bind(null, "onerror")');
		},
		_on: function (name) {
			if (typeof player[name] === 'function') {
				player[name].apply(player, Array.prototype.slice.call(arguments, 1));
			}
		},
		/* Play or pause */
		startStop: function () {
			WebLinkHostMP.startStop();
		},
		setRepeat: function (value) {
			WebLinkHostMP.setRepeat(flag(value));
		},
		setLoop: function (value) {
			WebLinkHostMP.setLoop(flag(value));
		},
		setMute: function (value) {
			WebLinkHostMP.setMuteOnOFF(flag(value));
		},
		seekTo: function (seconds) {
			WebLinkHostMP.seekTo(Math.floor(seconds));
		},
		next: function () {
			return WebLinkHostMP.nextSong();
		},
		previous: function () {
			return WebLinkHostMP.prevSong();
		},
		/* Plays the song of that ID (itemType 'song'), optionally from a position in milliseconds */
		playSongs: function (songID, itemType, startItem, position) {
			if (position === undefined) {
				WebLinkHostMP.playSongs(String(songID), itemType, startItem || 0);
			} else {
				WebLinkHostMP.playSongsFromPosition(String(songID), itemType, startItem || 0, position);
			}
		},
		playAudio: function (fn) {
			WebLinkHostMP.playAudio(callbacks.register(fn));
		},
		/* fn(result): {maxCount, letters, items} */
		searchItems: function (keyword, itemTypes, count, fn) {
			WebLinkHostMP.searchItems(keyword, itemTypes, String(count), callbacks.register(fn));
		},
		getList: function (parentItemType, parentID, itemType, startItem, count, fn, options) {
			WebLinkHostMP.getList(parentItemType, String(parentID), itemType, startItem, count, callbacks.register(fn), JSON.stringify(options || {}));
		},
		getListItems: function (itemType, startItem, count, fn, options) {
			WebLinkHostMP.getListItems(itemType, startItem, count, callbacks.register(fn), JSON.stringify(options || {}));
		},
		searchVideoItems: function (keyword, count, fn, options) {
			WebLinkHostMP.searchVideoItems(keyword, String(count), callbacks.register(fn), JSON.stringify(options || {}));
		},
		getCameraVideos: function (startItem, count, fn, options) {
			WebLinkHostMP.getCameraVideos(startItem, count, callbacks.register(fn), JSON.stringify(options || {}));
		},
		getNonCameraVideos: function (startItem, count, fn, options) {
			WebLinkHostMP.getNonCameraVideos(startItem, count, callbacks.register(fn), JSON.stringify(options || {}));
		}
	};
})();
