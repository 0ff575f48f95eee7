(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* Text to speech through the host; onstart, onend and onerror are called as the host reports them. */
	WebLink.tts = {
		onstart: null,
		onend: null,
		onerror: null,
		speak: function (text) {
			WebLinkHostTTS.ttsSpeak(String(text));
		},
		cancel: function () {
			WebLinkHostTTS.ttsCancel();
		},
		pause: function () {
			WebLinkHostTTS.ttsPause();
		},
		resume: function () {
			WebLinkHostTTS.ttsResume();
		},
		onTTSEvent: function (name) {
			var handler = WebLink.tts[name];
			if (typeof handler === 'function') {
				handler.call(WebLink.tts, { type: name.substring(2) });
			}
		}
	};
})();
