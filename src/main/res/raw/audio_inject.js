(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* An audio element that the host plays (one at a time: WebLink.currentAudio). Events: play, playing, */
	/* pause, ended, seeking, seeked, durationchange, timeupdate, error. */
	function HostAudio(src) {
		this.src = src || '';
		this.duration = NaN;
		this._currentTime = 0;
		this.paused = true;
		this.ended = false;
		this.error = null;
		this._listeners = {};
	}

	HostAudio.prototype = {
		play: function () {
			if (WebLink.currentAudio === this && this._loaded) {
				if (this.paused) {
					WebLinkHostAudio.audioPause();
				}
			} else {
				if (WebLink.currentAudio && WebLink.currentAudio !== this) {
					WebLink.currentAudio.paused = true;
				}
				WebLink.currentAudio = this;
				this._loaded = true;
				this.ended = false;
				WebLinkHostAudio.audioPlay(new URL(this.src, location.href).href);
			}
			return window.Promise ? Promise.resolve() : undefined;
		},
		pause: function () {
			if (WebLink.currentAudio === this && !this.paused) {
				WebLinkHostAudio.audioPause();
			}
		},
		stop: function () {
			if (WebLink.currentAudio === this) {
				WebLinkHostAudio.audioStop();
				this._loaded = false;
				this.paused = true;
			}
		},
		get currentTime() {
			return this._currentTime;
		},
		set currentTime(seconds) {
			if (WebLink.currentAudio === this) {
				WebLinkHostAudio.audioSeek(Math.floor(seconds));
			}
		},
		addEventListener: function (type, listener) {
			(this._listeners[type] = this._listeners[type] || []).push(listener);
		},
		removeEventListener: function (type, listener) {
			var list = this._listeners[type] || [];
			var index = list.indexOf(listener);
			if (index >= 0) {
				list.splice(index, 1);
			}
		},
		dispatchEvent: function (event) {
			var self = this;
			if (typeof this['on' + event.type] === 'function') {
				this['on' + event.type](event);
			}
			(this._listeners[event.type] || []).slice().forEach(function (listener) {
				listener.call(self, event);
			});
		}
	};

	WebLink.Audio = HostAudio;
	WebLink.currentAudio = null;

	/* Called by the host: the event of the playing audio, and for 'error' its code and text. */
	WebLink.onAudioEvent = function (type, code, text) {
		var audio = WebLink.currentAudio;
		if (!audio) {
			return;
		}
		if (type === 'play' || type === 'playing') {
			audio.paused = false;
		} else if (type === 'pause') {
			audio.paused = true;
		} else if (type === 'ended') {
			audio.paused = true;
			audio.ended = true;
			audio._loaded = false;
		} else if (type === 'error') {
			audio.paused = true;
			audio._loaded = false;
			audio.error = { code: code, message: text };
		}
		audio.dispatchEvent({ type: type, target: audio });
	};
})();
