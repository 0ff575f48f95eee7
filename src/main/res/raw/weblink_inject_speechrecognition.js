(function () {
	var WebLink = window.WebLink = window.WebLink || {};

	/* SpeechRecognition through the host's recognizer: start() listens once, then onresult (or onerror) and onend. */
	function HostSpeechRecognition() {
		this.lang = '';
		this.continuous = false;
		this.interimResults = false;
		this.maxAlternatives = 1;
		this.onstart = null;
		this.onresult = null;
		this.onerror = null;
		this.onend = null;
	}

	function fire(recognition, name, event) {
		if (recognition && typeof recognition[name] === 'function') {
			recognition[name](event);
		}
	}

	HostSpeechRecognition.prototype = {
		start: function () {
			WebLink.speechrecognition.current = this;
			SpeechRecognitionPlugin.startSpeechRecognition(Math.max(1, this.maxAlternatives));
			fire(this, 'onstart', { type: 'start' });
		},
		stop: function () {
			SpeechRecognitionPlugin.stopSpeechRecognition();
			WebLink.speechrecognition._end();
		},
		abort: function () {
			this.stop();
		}
	};

	WebLink.speechrecognition = {
		current: null,
		_end: function () {
			var recognition = WebLink.speechrecognition.current;
			WebLink.speechrecognition.current = null;
			fire(recognition, 'onend', { type: 'end' });
		},
		/* The host's results as script text: { results: [{ transcript: "..." }, ...] }, best first */
		onResult: function (text) {
			var alternatives = new Function('return ' + text)().results;
			alternatives.isFinal = true;
			fire(WebLink.speechrecognition.current, 'onresult', { type: 'result', resultIndex: 0, results: [alternatives] });
			WebLink.speechrecognition._end();
		},
		onError: function (error, message) {
			fire(WebLink.speechrecognition.current, 'onerror', { type: 'error', error: error, message: message });
			WebLink.speechrecognition._end();
		}
	};

	window.SpeechRecognition = window.webkitSpeechRecognition = HostSpeechRecognition;
})();
