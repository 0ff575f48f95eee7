(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* A native video player laid over the page. Set the on* handlers to hear from it: onprogress(ms), */
	/* onended(), onclick(), onplaying(), onpause(), onerror(code, text). */
	var video = WebLink.video = {
		onprogress: null,
		onended: null,
		onclick: null,
		onplaying: null,
		onpause: null,
		onerror: null,
		/* Zero bounds give a full-size player; belowWebview puts it under a transparent page */
		createPlayer: function (x, y, width, height, belowWebview) {
			WebLinkHostVideo.createPlayer(x, y, width, height, !!belowWebview);
		},
		setPlayerBounds: function (x, y, width, height) {
			WebLinkHostVideo.setPlayerBounds(x, y, width, height);
		},
		removePlayer: function () {
			WebLinkHostVideo.removePlayer();
		},
		showPlayer: function () {
			WebLinkHostVideo.showPlayer();
		},
		hidePlayer: function () {
			WebLinkHostVideo.hidePlayer();
		},
		/* A full-size player playing the source; false when the host cannot play it */
		playVideo: function (source, belowWebview) {
			return WebLinkHostVideo.playVideo(new URL(source, location.href).href, !!belowWebview);
		},
		startVideo: function (source) {
			WebLinkHostVideo.startVideo(new URL(source, location.href).href);
		},
		pause: function () {
			WebLinkHostVideo.pauseVideo();
		},
		resume: function () {
			WebLinkHostVideo.resumeVideo();
		},
		seekTo: function (milliseconds) {
			WebLinkHostVideo.seekTo(Math.floor(milliseconds));
		},
		getDuration: function () {
			return WebLinkHostVideo.getDuration();
		},
		isPaused: function () {
			return WebLinkHostVideo.isPaused();
		},
		_on: function (name, args) {
			if (typeof video[name] === 'function') {
				video[name].apply(video, args);
			}
		},
		_onProgressEvent: function (position) {
			video._on('onprogress', arguments);
		},
		_onVideoPlayerCompletedEvent: function () {
			video._on('onended', arguments);
		},
		_onVideoPlayerClickEvent: function () {
			video._on('onclick', arguments);
		},
		_onPlaybackStartedEvent: function () {
			video._on('onplaying', arguments);
		},
		_onPlaybackPausedEvent: function () {
			video._on('onpause', arguments);
		},
		_onPlayerErrorEvent: function (code, text) {
			video._on('onerror', arguments);
		}
	};
})();
